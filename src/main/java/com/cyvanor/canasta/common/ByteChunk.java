package com.cyvanor.canasta.common;

/**
 * length is stored separately from data, so data may hold more bytes than length says.
 */
public class ByteChunk {
    public byte[] data;

    public int length;

    public ByteChunk(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }
}
