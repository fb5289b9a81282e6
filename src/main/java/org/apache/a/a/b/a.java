package org.apache.a.a.b;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public final class a extends BufferedReader {

	public a(final Reader reader) {
		super(reader);
	}
	
	/**
	 * Reads a line terminated by CR LF only; a lone LF or CR stays in the returned line.
	 */
	@Override
	public final String readLine() throws IOException {
		boolean cr = false;
		final StringBuilder sb = new StringBuilder();
		int c;
		
		synchronized (lock) {
			while(true) {
				c = read();
				if (c == -1) {
					break;
				}
				
				// A CR followed by LF ends the line. The CR was already appended, so trimming one
				// character drops it and keeps only the text.
				if (cr && (c == '\n')) {
					return sb.substring(0, sb.length() - 1);
				}
				else {
					// Only the last character counts: a CR not directly followed by LF stays in
					// the line as plain text.
					cr = (c == '\r');
					sb.append((char) c);
				}
			}
			final String s = sb.toString();
			// Reaching end of stream with nothing buffered gives null. A CR LF pair with no text
			// before it returns an empty string instead.
			return (s.length() == 0) ? null : s;
		}
	}
}
