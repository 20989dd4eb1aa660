package com.torlatro.commons.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Detects a Unicode byte order mark at the start of a stream, through commons-io's BOMInputStream.
 * The mark stays in the stream until skipBOM() is called.
 */
public class UnicodeBOMInputStream extends FilterInputStream {

	public enum BOM {
		UTF_32_LE(ByteOrderMark.UTF_32LE), UTF_32_BE(ByteOrderMark.UTF_32BE), UTF_8(ByteOrderMark.UTF_8),
		UTF_16_LE(ByteOrderMark.UTF_16LE), UTF_16_BE(ByteOrderMark.UTF_16BE), NONE(null);

		final ByteOrderMark mark;

		BOM(ByteOrderMark mark) {
			this.mark = mark;
		}
	}

	private final BOM bom;
	private boolean skipped = false;

	public UnicodeBOMInputStream(InputStream inputStream) throws IOException {
		super(BOMInputStream.builder().setInputStream(inputStream).setInclude(true).setByteOrderMarks(ByteOrderMark.UTF_32LE,
				ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_16BE).get());
		ByteOrderMark found = ((BOMInputStream) in).getBOM();
		BOM detected = BOM.NONE;
		for (BOM candidate : BOM.values()) {
			if (candidate.mark != null && candidate.mark.equals(found)) {
				detected = candidate;
			}
		}
		bom = detected;
	}

	public BOM getBOM() {
		return bom;
	}

	public synchronized UnicodeBOMInputStream skipBOM() throws IOException {
		if (!skipped) {
			if (bom != BOM.NONE) {
				in.skip(bom.mark.length());
			}
			skipped = true;
		}
		return this;
	}

}
