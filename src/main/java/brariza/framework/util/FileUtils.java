/*
 * Both methods turn any IOException into an unchecked RuntimeException. Both close their stream in
 * finally through a helper that ignores close failures, so callers never handle checked
 * exceptions.
 */
package brariza.framework.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes whole text files in a given encoding.
 */
public class FileUtils {

	public static String readFileAsString(String path, String encoding) {
		InputStream is = null;
		try {
			is = new FileInputStream(path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) > -1)
				bytes.write(buf, 0, len);
			// Bytes are decoded only once, after the whole file is read. A multi-byte character
			// split across two 4096-byte reads still decodes whole. An unknown encoding name
			// throws an IOException subclass, which is wrapped below.
			return bytes.toString(encoding);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			close(is);
		}
	}

	public static void writeFileWithString(String text, String path, String encoding, boolean append) {
		OutputStream os = null;
		try {
			// With append true, the text is added after the existing content. With false, the file
			// is truncated first.
			os = new FileOutputStream(path, append);
			os.write(text.getBytes(encoding));
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			close(os);
		}
	}

	/**
	 * A null argument means the stream never opened, and is skipped. A close failure is swallowed
	 * so it cannot replace an exception already thrown in the try block.
	 */
	private static void close(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException ignore) {
		}
	}
}
