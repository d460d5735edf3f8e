package app.activity;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads a text stream for searching. A block is the rest of the stream, so no marker that a search looks for is
 * split between blocks.
 */
public final class StreamScanner implements Closeable {
	private final Reader reader;
	private final char[] buffer;
	private final StringBuilder debugLog;
	private final StringBuilder block = new StringBuilder();

	public StreamScanner(Reader reader, char[] buffer, StringBuilder debugLog) {
		this.reader = reader;
		this.buffer = buffer;
		this.debugLog = debugLog;
	}

	/** The next block, or null at the end of the stream. */
	public StringBuilder nextBlock() throws IOException {
		block.setLength(0);
		for(int n; (n = reader.read(buffer)) > 0; ) {
			block.append(buffer, 0, n);
		}
		if(debugLog != null) debugLog.append("read=").append(block.length()).append('\n');
		return block.length() > 0 ? block : null;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
