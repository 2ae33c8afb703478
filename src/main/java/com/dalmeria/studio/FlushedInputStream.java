package com.dalmeria.studio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose skip() skips all the bytes asked for unless the stream ends.
 * BitmapFactory.decodeStream fails on streams (e.g. from the network) whose skip() skips fewer.
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = 0L;

		while(skipped < n) {
			long step = in.skip(n - skipped);

			if(step == 0L) {
				// skip() may return 0 before the end; one read tells which
				if(read() < 0) {
					break;
				}
				step = 1L;
			}
			skipped += step;
		}

		return skipped;
	}
}
