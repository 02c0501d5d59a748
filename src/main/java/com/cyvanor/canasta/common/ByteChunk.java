package com.cyvanor.canasta.common;

/**
 * An asset's bytes and the width of the size folder they were read from.
 */
public class ByteChunk {
    public byte[] data;

    public int sourceWidth;

    public ByteChunk(byte[] data, int sourceWidth) {
        this.data = data;
        this.sourceWidth = sourceWidth;
    }
}
