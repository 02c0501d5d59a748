// Stand-in for Firebase platform info: the user-agent publisher interface. Written from the
// first-commit files' callers; only the members they call.
package com.google.firebase.platforminfo;

public interface UserAgentPublisher {
    /** The user-agent string. */
    String getUserAgent();
}
