// Stand-in for Firebase heartbeat: which heartbeat is due (HeartBeatInfo). Written from the
// first-commit files' callers; only the members they call.
package com.google.firebase.l;

public interface f {
    enum a { NONE, SDK, GLOBAL, COMBINED }

    /** The heartbeat due for a tag. */
    a a(String heartBeatTag);
}
