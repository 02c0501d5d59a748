package com.cyvanor.canasta.chat;

public interface RoomListListener {
    /**
     * Refresh callback for a room list; implementers may ignore oldPos.
     */
    void onRefresh(int oldPos);
}
