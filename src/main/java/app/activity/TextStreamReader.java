package app.activity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Reads text files such as playlists: the bytes decoded in the charset, without a leading byte order mark.
 */
public final class TextStreamReader extends Reader {
	private final InputStreamReader reader;
	private boolean started;

	public TextStreamReader(InputStream in, Charset charset) {
		reader = new InputStreamReader(in, charset);
	}

	@Override
	public int read(char[] buf, int off, int len) throws IOException {
		int n = reader.read(buf, off, len);
		if(!started && n > 0) {
			started = true;
			if(buf[off] == '\uFEFF') {
				System.arraycopy(buf, off + 1, buf, off, n - 1);
				n--;
				if(n == 0) return read(buf, off, len);
			}
		}
		return n;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
