/*
 * Collects written data in a temporary file and, once finished, exposes that file as a data
 * source.
 */
package org.jivesoftware.antivirus.icap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TmpFileDataSourceBuilder implements DataSourceBuilder {

	FileOutputStream out;
	File file;
	
	public OutputStream getOutputStream() throws IOException {
		// The file and the stream are created on first use, and later calls return the same
		// stream.
		if (file == null) {
			file = File.createTempFile("icap", ".dat");
		}
		if (out == null) {
			out = new FileOutputStream(file);
		}
		return out;
	}

	public DataSource finish() {
		try{
			// Errors while flushing or closing are ignored, and the file is still returned.
			out.flush();
			out.close();
		}catch(Exception ex) {}
		return new FileDataSource(file);
	}
	
}
