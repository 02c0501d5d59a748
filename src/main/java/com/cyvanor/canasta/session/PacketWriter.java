/*
 * Builds a binary message in memory by writing values through a DataOutputStream over a byte
 * buffer. toBytes returns everything written so far and may be called again after more writes.
 */
package com.cyvanor.canasta.session;

import com.cyvanor.canasta.GameStorage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PacketWriter {
	private ByteArrayOutputStream stream;
	private DataOutputStream out;

	public PacketWriter() {
		stream = new ByteArrayOutputStream();
		out = new DataOutputStream(stream);
	}

	public byte[] toBytes() {
		return stream.toByteArray();
	}

	public void writeIntArray(int[] values) {
		try {
			GameStorage.writeByteArray(out, values);
		} catch (Exception e) {
		}
	}

	/**
	 * Only the low 8 bits are written. writeShort writes the low 16 bits, high byte first.
	 */
	public void writeByte(int value) {
		try {
			out.writeByte(value);
		} catch (IOException e) {
		}
	}

	public void writeShort(int value) {
		try {
			out.writeShort(value);
		} catch (IOException e) {
		}
	}

}
