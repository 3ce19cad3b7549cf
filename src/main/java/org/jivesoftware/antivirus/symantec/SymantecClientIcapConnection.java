/*
 * An ICAP client connection for the Symantec scan engine. It makes replies parse as
 * SymantecIcapResponse, exposes the engine's Max-Connections option, and refreshes the OPTIONS
 * headers once their time-to-live has passed. initOptions records an expiry time;
 * getOptionsHeaders compares the clock with it on every call and runs initOptions again when it
 * has passed.
 */
package org.jivesoftware.antivirus.symantec;

import java.io.IOException;
import java.util.Map;

import org.jivesoftware.antivirus.icap.ClientIcapConnection;
import org.jivesoftware.antivirus.icap.IcapResponse;

/**
 * Specialization of ClientIcapConnection used for the Symantec Scan Engine.<p>
 *
 * The Symantec version has several additional ICAP headers above and
 * beyond the basic ICAP spec. This class provides access to these
 * additional headers.
 */
public class SymantecClientIcapConnection extends ClientIcapConnection {

    /**
     * The value -1 makes any getOptionsHeaders call before initOptions refresh, since the clock is
     * never below it.
     */
    private long optionsExpire = -1;

    public SymantecClientIcapConnection(String host) {
	// 1344 is the standard ICAP port.
	this(host, 1344);
    }

    public SymantecClientIcapConnection(String host, int port) {
	super(host, port);
	setApplication("avscan");
    }

    /**
     * Responses read on this connection are SymantecIcapResponse, which
     * SymantecVirusScanner.processRequest relies on when it casts the result of sendRequest.
     */
    protected IcapResponse newResponse() {
	return new SymantecIcapResponse();
    }

    /**
     * Returns the max number of connections.  This will be fetched from the
     * scan engine from the Max-Connections field returned with with a valid
     * response to the OPTIONS ICAP command.
     */
    public int getMaxConnections() {
	// Returns 0 when the option is absent; a non-numeric value throws NumberFormatException.
	String str = getOption(SymantecIcapHeader.MAX_CONNECTIONS);
	if (str == null) {
	    return 0;
	}
	return Integer.parseInt(str);
    }

    /**
     * Symantec implementation of initOptions to support Options-TTL. Adds TTL calculation
     * for Options headers so that refreshed can be triggered eventually.
     */
    public void initOptions() throws IOException {
        // The base call must run first so that optionsHeaders holds the fresh values. A missing
        // Options-TTL then makes Long.parseLong throw NumberFormatException.
        super.initOptions();
        // Determine the future time for options expiration
        long duration = Long.parseLong((String)optionsHeaders.get(SymantecIcapHeader.OPTIONS_TTL));
        // The TTL is in seconds (RFC 3507), so a value of 3600 read at time T expires at
        // T + 3600000 on the millisecond clock.
        optionsExpire = System.currentTimeMillis() + duration * 1000;
    }

    /**
     * Symantec implementation of getOptionsHeaders to support Options-TTL. Checks for TTL time
     * and updates Options if it has expired.
     */
    public Map getOptionsHeaders() {
        // If initOptions throws, optionsExpire keeps its old value, so the next call tries the
        // refresh again.
        if (System.currentTimeMillis() >= optionsExpire) {
            try {
                initOptions();
            }
            catch (IOException e) {
                // A failed refresh is ignored; the previous headers are returned.
            }
        }
        return super.getOptionsHeaders();
    }
}
