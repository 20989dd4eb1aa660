package com.torlatro.commons.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

/**
 * Detects a Unicode byte order mark at the start of a stream. The mark stays in the stream until
 * skipBOM() is called.
 */
public class UnicodeBOMInputStream extends InputStream {

	/**
	 * The byte order marks, longest first so that UTF-32 LE is not taken for UTF-16 LE.
	 */
	public enum BOM {
		UTF_32_LE(0xFF, 0xFE, 0x00, 0x00), UTF_32_BE(0x00, 0x00, 0xFE, 0xFF), UTF_8(0xEF, 0xBB, 0xBF),
		UTF_16_LE(0xFF, 0xFE), UTF_16_BE(0xFE, 0xFF), NONE;

		final byte[] bytes;

		BOM(int... bytes) {
			this.bytes = new byte[bytes.length];
			for (int i = 0; i < bytes.length; i++) {
				this.bytes[i] = (byte) bytes[i];
			}
		}
	}

	private final PushbackInputStream in;
	private final BOM bom;
	private boolean skipped = false;

	public UnicodeBOMInputStream(InputStream inputStream) throws IOException {
		in = new PushbackInputStream(inputStream, 4);
		byte[] head = new byte[4];
		int read = 0;
		for (int n; read < head.length && (n = in.read(head, read, head.length - read)) > 0;) {
			read += n;
		}
		BOM found = BOM.NONE;
		for (BOM candidate : BOM.values()) {
			int length = candidate.bytes.length;
			if (candidate != BOM.NONE && read >= length && Arrays.equals(candidate.bytes, Arrays.copyOf(head, length))) {
				found = candidate;
				break;
			}
		}
		bom = found;
		if (read > 0) {
			in.unread(head, 0, read);
		}
	}

	public BOM getBOM() {
		return bom;
	}

	public synchronized UnicodeBOMInputStream skipBOM() throws IOException {
		if (!skipped) {
			in.skip(bom.bytes.length);
			skipped = true;
		}
		return this;
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

}
