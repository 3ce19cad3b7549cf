/*
 * Models an ICAP message as a first line, a case-insensitive header map, optional encapsulated
 * HTTP request and response header lines, and an optional body. Subclasses decide how the first
 * line is parsed and written. readHeaders fills a message from a stream, while writeHeaders and
 * print serialise it. When a body is present and no Encapsulated header was set, that header is
 * derived from the lengths of the encapsulated header lines. In debug mode every line read is also
 * kept, and that record is attached to end-of-stream errors.
 */
package org.jivesoftware.antivirus.icap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.jivesoftware.antivirus.VirusScanIOException;
import org.jivesoftware.antivirus.VirusScannerFactory;

public abstract class IcapMessage {

	public static final String CRLF = "\r\n";

	public static final String VERSION_1_0 = "ICAP/1.0";
	
	/**
	 * Keyed case-insensitively, so "host" and "Host" name one entry; iteration, and so the written
	 * order, is alphabetical ignoring case.
	 */
	protected Map headers;
	protected String method;
	protected String version;
	protected String[] encapsulatedRequestHeaders;
	protected String[] encapsulatedResponseHeaders;
	protected IcapBody encapsulatedBody;

	/**
	 * Reused by every readLine call and doubled whenever a line outgrows it; it never shrinks.
	 */
	private byte[] linebuf = new byte[1024];

    /**
     * Only created in debug mode; it collects every line read so far so that an end-of-stream
     * error can show what came before it.
     */
    private StringBuffer debugBuffer;
	
	protected IcapMessage() {
		headers = new TreeMap(new CaseInsensitiveStringComparator());
		version = VERSION_1_0;
        if (VirusScannerFactory.debugMode) {
            debugBuffer = new StringBuffer(1024);
        }
	}
	
	public void setMethod(String method) {
		this.method = method;
	}
	
	public String getMethod() {
		return method;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}
	
	public String getHeader(String name) {
		return (String)headers.get(name);
	}
	
	public Map getHeaders() {
		// A read-only view that still reflects later setHeader calls.
		return Collections.unmodifiableMap(headers);
	}
	
	public void setCacheControlHeader(String value) {
		setHeader("Cache-Control", value);
	}
	
	public String getCacheControlHeader() {
		return getHeader("Cache-Control");
	}
	
	public void setConnectionHeader(String value) {
		setHeader("Connection", value);
	}
	
	public String getConnectionHeader() {
		return getHeader("Connection");
	}
	
	public void setDateHeader(String value) {
		setHeader("Date", value);
	}
	
	public String getDateHeader() {
		return getHeader("Date");
	}
	
	public void setExpiresHeader(String value) {
		setHeader("Expires", value);
	}
	
	public String getExpiresHeader() {
		return getHeader("Expires");
	}
	
	public void setPragmaHeader(String value) {
		setHeader("Pragma", value);
	}
	
	public String getPragmaHeader() {
		return getHeader("Pragma");
	}
	
	public void setTrailerHeader(String value) {
		setHeader("Trailer", value);
	}
	
	public String getTrailerHeader() {
		return getHeader("Trailer");
	}
	
	public void setUpgradeHeader(String value) {
		setHeader("Upgrade", value);
	}
	
	public String getUpgradeHeader() {
		return getHeader("Upgrade");
	}
	
	public void setEncapsulatedHeader(String value) {
		setHeader("Encapsulated", value);
	}
	
	public String getEncapsulatedHeader() {
		return getHeader("Encapsulated");
	}
	
	public void setEncapsulatedRequestHeaders(String[] headers) {
		this.encapsulatedRequestHeaders = headers;
	}
	
	public String[] getEncapsulatedRequestHeaders() {
		return encapsulatedRequestHeaders;
	}
	
	public void setEncapsulatedResponseHeaders(String[] headers) {
		this.encapsulatedResponseHeaders = headers;
	}
	
	public String[] getEncapsulatedResponseHeaders() {
		return encapsulatedResponseHeaders;
	}
	
	public void setEncapsulatedBody(IcapBody body) {
		this.encapsulatedBody = body;
	}
	
	public IcapBody getEncapsulatedBody() {
		return encapsulatedBody;
	}
	
	/**
	 * Counts each header line plus its CRLF and one closing blank line, matching what writeHeaders
	 * emits; e.g. {"GET / HTTP/1.1", "Host: a"} gives 16 + 9 + 2 = 27. Null gives 0, so no
	 * request-header section is announced.
	 */
	protected int getEncapsulatedRequestHeadersLength() {
		int ret = 0;
		if (encapsulatedRequestHeaders == null) {
			return ret;
		}
		for(int i = 0; i < encapsulatedRequestHeaders.length; i++) {
			ret += encapsulatedRequestHeaders[i].length() + IcapMessage.CRLF.length();
		}
		ret += IcapMessage.CRLF.length();
		return ret;
	}
	
	protected int getEncapsulatedResponseHeadersLength() {
		int ret = 0;
		if (encapsulatedResponseHeaders == null) {
			return ret;
		}
		for(int i = 0; i < encapsulatedResponseHeaders.length; i++) {
			ret += encapsulatedResponseHeaders[i].length() + IcapMessage.CRLF.length();
		}
		ret += IcapMessage.CRLF.length();
		return ret;
	}
	
	/**
	 * Builds offsets into the encapsulated section: request headers start at 0, and the response
	 * headers or body follow them. For RESPMOD with reqlen 27 and resplen 40 the value is
	 * "req-hdr=0, res-hdr=27, res-body=67". For REQMOD with no request headers it is just
	 * "req-body=0". Any other method leaves the value empty. The method must be set before this
	 * runs.
	 */
	protected void setEncapsulationHeader() {
		int reqlen = getEncapsulatedRequestHeadersLength();
		int resplen = getEncapsulatedResponseHeadersLength();
		StringBuffer sb = new StringBuffer();
		if (method.equals(IcapMethod.REQMOD)) {
			if (reqlen > 0) {
				sb.append("req-hdr=0, ");
			}
			sb.append("req-body=").append(reqlen);
		} else if (method.equals(IcapMethod.RESPMOD)) {
			if (reqlen > 0) {
				sb.append("req-hdr=0, ");
			}
			if (resplen > 0) {
				sb.append("res-hdr=").append(reqlen).append(", ");
			}
			sb.append("res-body=").append(reqlen + resplen);
		}
		setHeader("Encapsulated", sb.toString());
	}
	
	protected abstract void parseFirstHeader(String line);
	
	/**
	 * Passes the first line to the subclass, then reads "Name: value" lines until the empty line
	 * that ends the ICAP header block; encapsulated headers and the body are left unread in the
	 * stream.
	 */
	public void readHeaders(InputStream in) throws IOException {
		String line = readLine(in);
		parseFirstHeader(line);
		while(! (line = readLine(in)).equals("")) {
			// A line without ": " is stored with an empty value, and a repeated name replaces the
			// earlier value. Only the first ": " splits, so the value keeps any later one.
			String[] parts = line.split(": ", 2);
			String key = parts[0];
			String value = "";
			
			if (parts.length > 1) {
				value = parts[1];
			}
			setHeader(key, value);
		}
	}
	
	// Reads one CRLF-terminated line and returns it without the terminator.
	protected String readLine(InputStream in) throws IOException {
		for(int i = 0; ; i++) {
			int b = in.read();
			// End of stream before a CRLF always fails, even when part of a line was read.
			if (b == -1) {
                VirusScanIOException ex = new VirusScanIOException("Got Unexpected EOF");
                if (VirusScannerFactory.debugMode) {
                    debugBuffer.append(new String(linebuf, 0, i));
                    ex.setDetailedMessage(debugBuffer.toString());
                }
                throw ex;
            }
            // The buffer grows before the write, so index i is always in bounds; e.g. the 1025th
            // byte doubles the buffer to 2048.
            if (i == linebuf.length) {
                byte[] newbuf = new byte[linebuf.length * 2];
                System.arraycopy(linebuf, 0, newbuf, 0, linebuf.length);
                linebuf = newbuf;
            }
            linebuf[i] = (byte)b;
            // Only a CR directly followed by LF ends the line, and a lone LF is kept as data. The
            // bytes are decoded with the platform default charset.
            if (i > 0 && linebuf[i] == 0x0A && linebuf[i-1] == 0x0D) {
                if (VirusScannerFactory.debugMode) {
                    debugBuffer.append(new String(linebuf, 0, i-1)).append("\n");
                }
                return new String(linebuf, 0, i-1);
            }
		}
	}
	
	protected abstract String getFirstHeader();
	
	public void writeHeaders(OutputStream out) throws IOException {
		Writer writer = new OutputStreamWriter(out);
		// The header is computed only once. After this it exists, so later writes reuse it even if
		// the encapsulated headers change.
		if (encapsulatedBody != null && headers.get("Encapsulated") == null) {
			setEncapsulationHeader();
		}
		writer.write(getFirstHeader());
		writer.write(CRLF);
		Iterator iter = headers.keySet().iterator();
		while(iter.hasNext()) {
			String name = (String)iter.next();
			String value = (String)headers.get(name);
			writer.write(name);
			writer.write(": ");
			writer.write(value);
			writer.write(CRLF);
		}
		// This blank line ends the ICAP headers. Each encapsulated section then ends with its own
		// blank line, which is what the length methods count.
		writer.write(CRLF);
		if (encapsulatedRequestHeaders != null) {
			for(int i = 0; i < encapsulatedRequestHeaders.length; i++) {
				writer.write(encapsulatedRequestHeaders[i]);
				writer.write(CRLF);
			}
			writer.write(CRLF);
		}
		if (encapsulatedResponseHeaders != null) {
			for(int i = 0; i < encapsulatedResponseHeaders.length; i++) {
				writer.write(encapsulatedResponseHeaders[i]);
				writer.write(CRLF);
			}
			writer.write(CRLF);
		}
		// Flushed rather than closed, because closing the writer would also close the caller's
		// stream before print writes the body.
		writer.flush();
	}
	
	/**
	 * Writes the headers first, then the body, if any, to the same stream.
	 */
	public void print(OutputStream out) throws IOException {
		writeHeaders(out);
		if (encapsulatedBody != null) {
			encapsulatedBody.print(out);
		}
	}
	
	/**
	 * Orders null before any name and compares the rest after lower-casing, which gives the header
	 * map its case-insensitive keys.
	 */
	private class CaseInsensitiveStringComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			String s1 = (String)o1;
			String s2 = (String)o2;
			if (s1 == null && s2 == null) {
				return 0;
			}
			if (s1 == null) {
				return -1;
			}
			if (s2 == null) {
				return 1;
			}
			return s1.toLowerCase().compareTo(s2.toLowerCase());
		}
		
		public boolean equals(Object o) {
			return (o instanceof CaseInsensitiveStringComparator);
		}
		
		public int hashCode() {
			return "CaseInsensitiveStringComparator".hashCode();
		}
	}
}
