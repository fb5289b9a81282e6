package org.obvodex.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class StreamUtils {
	
	/**
	 * Creates a {@link String} from the contents of the given {@link InputStream}, converting bytes to characters with the default character set
	 * 
	 * @param is
	 * An {@link InputStream}
	 * @return
	 * The string containing the data readed from the stream
	 * @throws IOException
	 */
	public static String readToString(final InputStream is) throws IOException {
		// Bytes are decoded with the platform default charset, so non-ASCII text depends on the
		// device setting.
		return new String(readBytes(is));
	}
	
	private static byte[] readBytes(final InputStream is) throws IOException {
	    // The 10 KB values are only starting sizes. The output grows as needed, so larger streams
	    // are read whole.
	    final ByteArrayOutputStream baos = new ByteArrayOutputStream(10 * 1024);
	    final byte[] buffer = new byte[10 * 1024];
	    
	    // Reads until end of stream. The stream is not closed here, so closing it is left to the
	    // caller.
	    for (int read; (read = is.read(buffer, 0, buffer.length)) != -1; ) {
		    baos.write(buffer, 0, read);		    
	    }
	    baos.flush();
	    
	    return baos.toByteArray();
	}

}
