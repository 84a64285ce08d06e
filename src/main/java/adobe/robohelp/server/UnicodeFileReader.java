package adobe.robohelp.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

/** Reads text whose encoding is told by its byte order mark (UTF-8, UTF-16LE or UTF-16BE), UTF-8 when it has none; the mark is skipped. */
public class UnicodeFileReader extends Reader {
	private final Reader reader;

	public UnicodeFileReader(InputStream in) throws IOException {
		// Only these three marks are recognised; any other leading bytes are read as UTF-8 text.
		BOMInputStream bomIn = BOMInputStream.builder().setInputStream(in)
				.setByteOrderMarks(ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_16BE).get();
		// The stream has already consumed the mark, so the reader never returns it as a character.
		String strCharset = bomIn.hasBOM() ? bomIn.getBOMCharsetName() : "UTF-8";
		reader = new InputStreamReader(bomIn, strCharset);
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
		return reader.read(cbuf, off, len);
	}

	public void close() throws IOException {
		reader.close();
	}
}
