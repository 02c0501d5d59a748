package com.cyvanor.canasta.chat;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ExifOrientationReader
{
	// When littleEndian is set, the bytes are read from the last one backwards
	private static int readUnsignedInt(byte[] buf, int start, int size, boolean littleEndian)
	{
		// Reads up to 4 bytes into an int. For example, bytes 01 12 give 0x0112 big-endian and
		// 0x1201 little-endian.
		int value = 0;
		int index = start + (littleEndian ? size - 1 : 0);
		int step = (littleEndian ? -1 : 1);
		while (size-- > 0)
		{
			value <<= 8;
			value |= buf[index] & 0xff;
			index += step;
		}
		return value;
	}

	private static boolean readFully(InputStream input, byte[] buf, int bytesToRead)
	{
		try
		{
			// A pipe or network stream may hand over fewer bytes per read than asked for
			int done = 0, n = 0;
			while (done < bytesToRead && (n = input.read(buf, done, bytesToRead - done)) > 0)
				done += n;
			return (done == bytesToRead);
		} catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Returns the rotation in degrees (0, 90, 180 or 270) taken from the JPEG's Exif orientation
	 * tag. It returns 0 for null input, unreadable or invalid data, or when there is no tag.
	 */
	public static int getExifOrientation(InputStream input)
	{
		if (input == null)
			return 0;

		final int EXIF_HEADER = 0x45786966; // Exif
		final int TIFF_HEADER_INTEL = 0x49492A00; // II
		final int TIFF_HEADER_MOTOROLA = 0x4D4D002A; // MM
		final int TAG_ORIENTATION = 0x0112; // 274
		final int SOI = 0xFFD8; // SOI, start of image
		final int EOI = 0xFFD9; // EOI, end of image
		final int SOS = 0xFFDA; // SOS, start of stream
		final int APP1 = 0xFFE1; // APP1, segment holding the Exif data
		final int EXT_CODE = 0xFF;
		byte[] buf = new byte[8];
		int size = 0;
		for (; ; )
		{
			if (!readFully(input, buf, 2))
				break;

			if ((buf[0] & 0xff) != EXT_CODE)
				break;

			int code = (int) buf[1] & 0xff;
			if (code == EXT_CODE || code == (SOI & 0xff) || code == 0x01)
				continue; // Markers without a length field
			if (code == (EOI & 0xff) || code == (SOS & 0xff))
				return 0;

			if (!readFully(input, buf, 2))
				return 0;

			// The big-endian length includes its own two bytes, so 0x0010 leaves 14 bytes of
			// payload.
			int ssize = readUnsignedInt(buf, 0, 2, false);
			if (ssize < 2)
			{
				Log.e("Exif", "Invalid length");
				return 0;
			}
			ssize -= 2;

			if (code == (APP1 & 0xff) && ssize >= 6)
			{
				if (!readFully(input, buf, 6))
					return 0;
				// "Exif" and two zero bytes come before the TIFF block. What remains of the
				// segment is the TIFF data.
				ssize -= 6;
				int headerExif = readUnsignedInt(buf, 0, 4, false);
				int zero = readUnsignedInt(buf, 4, 2, false);
				if (headerExif == EXIF_HEADER && zero == 0)
				{
					// Got Exif section!
					size = ssize;
					break;
				}
			}

			try
			{
				// skip may also move fewer bytes than asked for; 0 means the end of the data
				for (long skipped; ssize > 0; ssize -= skipped)
					if ((skipped = input.skip(ssize)) <= 0)
						return 0;
			} catch (IOException e)
			{
				return 0;
			}
		}

		// Quick check for MAGIC and the offset
		if (size <= 8)
		{
			Log.i("Exif", "Orientation not found");
			return 0;
		}

		byte[] exif = new byte[size];
		if (!readFully(input, exif, size))
			return 0;

		// TIFF header
		final int magic = readUnsignedInt(exif, 0, 4, false);
		if (magic != TIFF_HEADER_INTEL && magic != TIFF_HEADER_MOTOROLA)
		{
			Log.e("Exif", "Invalid byte order");
			return 0;
		}

		boolean littleEndian = (magic == TIFF_HEADER_INTEL);
		// The IFD offset counts from the start of the TIFF header. Adding 2 steps past the 2-byte
		// entry count, which is then read at pos - 2. For example, offset 8 gives pos 10.
		int offset = 2 + readUnsignedInt(exif, 4, 4, littleEndian);
		if (offset < 10 || offset > size)
		{
			Log.e("Exif", "Invalid offset");
			return 0;
		}

		final int TAG_SIZE = 12;
		int pos = offset + 0;
		size -= offset;

		// Now we're ready to read the Exif tags
		int counter = readUnsignedInt(exif, pos - 2, 2, littleEndian);
		while (counter-- > 0 && size >= TAG_SIZE)
		{
			int tag = readUnsignedInt(exif, pos, 2, littleEndian);
			if (tag == TAG_ORIENTATION)
			{
				// Each entry is 12 bytes: tag, type, count, then the value. The orientation is a
				// 2-byte value at the start of the value field.
				int value = readUnsignedInt(exif, pos + 8, 2, littleEndian);
				switch (value)
				{
					case 1:	return 0;
					case 3:	return 180;
					case 6:	return 90;
					case 8:	return 270;
					default:
						Log.i("Exif", "Unsupported orientation");
						return 0;
				}
			}
			pos += TAG_SIZE;
			size -= TAG_SIZE;
		}
		Log.i("Exif", "Orientation not found");
		return 0;
	}
}
