// Stand-in for Firebase heartbeat: the marker type of heartbeat consumers. Written from the
// first-commit files' callers, which use only the type.
package com.google.firebase.heartbeatinfo;

public interface HeartBeatConsumer {
}
