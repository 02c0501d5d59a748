/*
 * Holds a MediaPlayer together with its sound value, either a string with an id or a bare int.
 */
package com.cyvanor.canasta.common;

import android.media.MediaPlayer;

public class SoundHandle {
    public Object value;
    public MediaPlayer player;
    public int id;

    public SoundHandle(int id, String value, MediaPlayer player) {
        this.value = value;
        this.id = id;
        this.player = player;
    }

    public SoundHandle(int value, MediaPlayer player) {
        this.value = value;
        this.player = player;
    }
}
