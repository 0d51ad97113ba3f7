/*
 * Reads a stream to its end into memory in 8192-byte chunks and decodes it once at the end. The
 * stream is closed in finally, even when reading or decoding throws.
 */
package com.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

	/** Reads the whole stream as text in the given charset and closes it. */
	public static String readString(InputStream in, String charset) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString(charset);
		} finally {
			in.close();
		}
	}
}
