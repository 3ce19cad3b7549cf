package org.jivesoftware.antivirus.icap;

public class IcapRequest extends IcapMessage {

	private String uri;
	private String host;
	private String application;
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public String getHost() {
		return host;
	}
	
	public void setApplication(String application) {
		this.application = application;
		uri = new StringBuffer().append("icap://").append(this.host).append('/').append(application).toString();
	}
	
	public String getApplication() {
		return application;
	}
	
	public void setAuthorizationHeader(String value) {
		setHeader("Authorization", value);
	}
	
	public String getAuthorizationHeader() {
		return getHeader("Authorization");
	}
	
	public void setAllowHeader(String value) {
		setHeader("Allow", value);
	}
	
	public String getAllowHeader() {
		return getHeader("Allow");
	}
	
	public void setFromHeader(String value) {
		setHeader("From", value);
	}
	
	public String getFromHeader() {
		return getHeader("From");
	}
	
	public void setHostHeader(String value) {
		setHeader("Host", value);
	}
	
	public String getHostHeader() {
		return getHeader("Host");
	}
	
	public void setRefererHeader(String value) {
		setHeader("Referer", value);
	}
	
	public String getRefererHeader() {
		return getHeader("Referer");
	}
	
	public void setUserAgentHeader(String value) {
		setHeader("User-Agent", value);
	}
	
	public String getUserAgentHeader() {
		return getHeader("User-Agent");
	}
	
	public void setPreviewHeader(String value) {
		setHeader("Preview", value);
	}
	
	public String getPreviewHeader() {
		return getHeader("Preview");
	}

	protected void parseFirstHeader(String line) {
		String[] parts = line.split(" ");
		method = parts[0];
		uri = parts[1];
		version = parts[2];
	}
	
	protected String getFirstHeader() {
		return new StringBuffer().append(method).append(' ').append(uri).append(' ').append(version).toString();
	}	
}
