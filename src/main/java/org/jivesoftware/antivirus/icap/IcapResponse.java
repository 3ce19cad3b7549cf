/*
 * Represents an ICAP response whose status line splits into version, code and a message that may
 * contain spaces.
 */
package org.jivesoftware.antivirus.icap;

public class IcapResponse extends IcapMessage {

	private String code;
	private String codeMessage;
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return code;
	}
	
	public void setCodeMessage(String codeMessage) {
		this.codeMessage = codeMessage;
	}
	
	public String getCodeMessage() {
		return codeMessage;
	}
	
	public void setServerHeader(String value) {
		setHeader("Server", value);
	}
	
	public String getServerHeader() {
		return getHeader("Server");
	}
	
	public void setISTagHeader(String value) {
		setHeader("ISTag", value);
	}
	
	public String getISTagHeader() {
		return getHeader("ISTag");
	}
	
	/**
	 * The message is every part after the code, rejoined with spaces; e.g. "ICAP/1.0 204 No
	 * Content" gives code "204" and message "No Content". A line with no message throws.
	 */
	protected void parseFirstHeader(String line) {
		String[] parts = line.split(" ");
		version = parts[0];
		code = parts[1];
		StringBuffer sb = new StringBuffer();
		sb.append(parts[2]);
		for(int i = 3; i < parts.length; i++) {
			sb.append(' ').append(parts[i]);
		}
		codeMessage = sb.toString();
	}
	
	protected String getFirstHeader() {
		return new StringBuffer().append(version).append(' ').append(code).append(' ').append(codeMessage).toString();
	}
}
