/*
 * Host stand-in: Robolectric has no ETC1 codec. This shadow of android.opengl.ETC1 reads the PKM header
 * that ETC1Util checks before it hands a compressed texture to GL (the decoding itself stays a no-op).
 */
package com.LorraLor.BlastZone2;

import android.opengl.ETC1;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@Implements(ETC1.class)
public class ShadowETC1 {

	// "PKM 10": magic and version
	@Implementation
	protected static boolean isValid(Buffer header) {
		byte[] magic = "PKM 10".getBytes();
		for(int i=0; i<magic.length; i++)
			if(((ByteBuffer) header).get(i) != magic[i])
				return false;
		return true;
	}

	@Implementation
	protected static int getWidth(Buffer header) {
		return ReadBigEndianShort(header, 12);
	}

	@Implementation
	protected static int getHeight(Buffer header) {
		return ReadBigEndianShort(header, 14);
	}

	// 8 bytes a 4x4 block
	@Implementation
	protected static int getEncodedDataSize(int width, int height) {
		return (((width + 3) & ~3) * ((height + 3) & ~3)) >> 1;
	}

	private static int ReadBigEndianShort(Buffer header, int offset) {
		ByteBuffer bytes = (ByteBuffer) header;
		return ((bytes.get(offset) & 0xff) << 8) | (bytes.get(offset + 1) & 0xff);
	}
}
