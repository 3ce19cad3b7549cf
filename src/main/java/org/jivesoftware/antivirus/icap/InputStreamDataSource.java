/*
 * Wraps a caller-supplied stream as a data source whose length is unknown, reported as -1.
 */
package org.jivesoftware.antivirus.icap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputStreamDataSource implements DataSource{

	private InputStream in;
	
	protected InputStreamDataSource(InputStream in) {
		this.in = in;
	}
	
	public InputStream getInputStream() throws IOException {
		return in;
	}

	public int getLength() {
		return -1;
	}
	
	public void print(OutputStream out) throws IOException {
		// Writes only a label with the stream's class name, not its contents, so printing does not
		// consume the stream.
		out.write("InputStreamDataSource[".getBytes());
		out.write(in.getClass().getName().getBytes());
		out.write("]\r\n\r\n".getBytes());
	}
	
	/**
	 * Always refuses to clone.
	 */
	public Object clone() throws CloneNotSupportedException{
		throw new CloneNotSupportedException();
	}
}
