// Stand-in for Firebase heartbeat: which heartbeat is due. Written from the
// first-commit files' callers; only the members they call.
package com.google.firebase.heartbeatinfo;

public interface HeartBeatInfo {
    enum HeartBeat { NONE, SDK, GLOBAL, COMBINED }

    /** The heartbeat due for a tag. */
    HeartBeat getHeartBeatCode(String heartBeatTag);
}
