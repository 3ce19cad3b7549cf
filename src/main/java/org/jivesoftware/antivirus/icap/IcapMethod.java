/*
 * Holds the ICAP method names that IcapMessage compares against when building headers.
 */
package org.jivesoftware.antivirus.icap;

public class IcapMethod {

	public static final String REQMOD = "REQMOD";
	public static final String RESPMOD = "RESPMOD";
	public static final String OPTIONS = "OPTIONS";
	
	// Can't be instantiated.
	private IcapMethod () {}
}
