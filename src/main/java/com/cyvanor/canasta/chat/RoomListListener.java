package com.cyvanor.canasta.chat;

public interface RoomListListener {
    /**
     * Refresh callback for a room list: roomId is the room that changed; implementers may ignore it.
     */
    void onRefresh(int roomId);
}
