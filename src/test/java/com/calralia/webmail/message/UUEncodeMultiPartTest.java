/*
 * Checks that uuencoded data inside plain text is found, decoded with its file name and size, and
 * cut out of the text, using a local encoder to build the input.
 */
package com.calralia.webmail.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class UUEncodeMultiPartTest {

	/** uuencodes data as lines of up to 45 bytes, with "`" for zero. */
	private static String uuencode(String name, byte[] data) {
		StringBuilder sb = new StringBuilder("begin 644 " + name + "\n");
		// Each line holds up to 45 bytes: 100 bytes give lines of 45, 45 and 10, and the last
		// line's final group is padded with zero bytes.
		for (int off = 0; off < data.length; off += 45) {
			int n = Math.min(45, data.length - off);
			sb.append(enc(n));
			for (int i = 0; i < n; i += 3) {
				int b1 = data[off + i] & 0xff;
				int b2 = i + 1 < n ? data[off + i + 1] & 0xff : 0;
				int b3 = i + 2 < n ? data[off + i + 2] & 0xff : 0;
				// Three bytes split into four 6-bit values, each shifted into the printable range
				// by enc.
				sb.append(enc(b1 >> 2)).append(enc(((b1 << 4) | (b2 >> 4)) & 0x3f))
						.append(enc(((b2 << 2) | (b3 >> 6)) & 0x3f)).append(enc(b3 & 0x3f));
			}
			sb.append('\n');
		}
		return sb.append("`\nend\n").toString();
	}

	private static char enc(int c) {
		// Zero becomes a backtick rather than a space.
		return c == 0 ? '`' : (char) (c + 32);
	}

	@Test
	void decodesFileAndRemovesItFromText() throws Exception {
		byte[] data = new byte[100];
		// Multiples of 7 wrapped into a byte, starting with 0, so the backtick for zero is
		// exercised.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		UUEncodeMultiPart mp = new UUEncodeMultiPart();
		mp.setContent(new StringBuffer("Hello,\n" + uuencode("dir/a.bin", data) + "Bye\n"));

		assertEquals(1, mp.getCount());
		UUEncodePart part = mp.getBodyPart(0);
		assertEquals("dir/a.bin", part.getFileName());
		assertEquals(100, part.getFileSize());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = part.getInputStream()) {
			in.transferTo(out);
		}
		assertArrayEquals(data, out.toByteArray());
		assertEquals("Hello,\nBye\n", mp.getCleanText().toString());
	}
}
