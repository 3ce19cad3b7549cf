/*
 * Scans data with the Symantec scan engine over ICAP. Every scan overload wraps its input in an
 * IcapBody and builds a RESPMOD request through createRequest. processRequest then borrows a
 * pooled connection, sends the request and turns the reply into a SymantecScanResult. Only
 * initialize creates the pool, so after the no-argument constructor the scanner cannot scan until
 * initialize(host, port) is called.
 */
package org.jivesoftware.antivirus.symantec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.jivesoftware.antivirus.ScanResult;
import org.jivesoftware.antivirus.VirusScanException;
import org.jivesoftware.antivirus.VirusScanIOException;
import org.jivesoftware.antivirus.VirusScanner;
import org.jivesoftware.antivirus.icap.IcapBody;
import org.jivesoftware.antivirus.icap.IcapRequest;

/**
 * VirusScanner implementation that communicates with Symantec's Scan Engine.
 */
public class SymantecVirusScanner implements VirusScanner {

    private String host;
    private int port;
    private SymantecConnectionPool connectionPool;
    /**
     * Applied to each borrowed connection before every request, so a change takes effect from the
     * next scan; it defaults to 0.
     */
    private int timeout;

    public SymantecVirusScanner() {

    }

    public SymantecVirusScanner(String host, int port) throws Exception {
	initialize(host, port);
    }

    public void initialize(String name) throws Exception {
	// Always throws; only the host-and-port form sets up the pool.
	throw new UnsupportedOperationException("Use initialize(String host, int port) instead");
    }

    public void initialize(String host, int port) throws Exception {
	this.host = host;
	this.port = port;
	// Building the pool connects to the engine immediately, so an unreachable engine makes
	// initialize throw.
	this.connectionPool = new SymantecConnectionPool(host, port);
    }

    public ScanResult scan(InputStream in) throws VirusScanException, IOException {
	IcapRequest req = createRequest(new IcapBody(in));
	return processRequest(req);
    }

    public ScanResult scan(InputStream in, String name) throws VirusScanException, IOException {
	IcapRequest req = createRequest(name, new IcapBody(in));
	return processRequest(req);
    }

    public ScanResult scan(byte[] data) throws VirusScanException, IOException {
	IcapRequest req = createRequest(new IcapBody(data));
	return processRequest(req);
    }

    public ScanResult scan(byte[] data, String name) throws VirusScanException, IOException {
	IcapRequest req = createRequest(name, new IcapBody(data));
	return processRequest(req);
    }

    public ScanResult scan(File file) throws VirusScanException, IOException {
	// The file's own name, without its directory, becomes the path in the encapsulated GET line.
	IcapRequest req = createRequest(file.getName(), new IcapBody(file));
	return processRequest(req);
    }

    public void setTimeout(int timeout) {
	this.timeout = timeout;
    }

    public int getTimeout() {
	return timeout;
    }

    protected IcapRequest createRequest(IcapBody body) throws IOException {
	return createRequest(generateName(), body);
    }

    protected String generateName() {
	// Names unnamed content from the clock: a time of 1234 ms gives "1234.txt". Two scans in the
	// same millisecond get the same name.
	return new StringBuffer().append(String.valueOf(System.currentTimeMillis())).append(".txt").toString();
    }

    protected IcapRequest createRequest(String name, IcapBody body) throws IOException {
	StringBuffer requestHeader = new StringBuffer();
	// The name is escaped, so spaces and line breaks in it stay inside the path.
	requestHeader.append("GET /").append(URLEncoder.encode(name, "UTF-8").replace("+", "%20")).append(" HTTP/1.1");
	StringBuffer hostHeader = new StringBuffer();
	hostHeader.append("Host: www.").append(System.currentTimeMillis()).append(".com");

	IcapRequest req = new IcapRequest();
	// RESPMOD asks the engine to scan, and possibly modify, an encapsulated HTTP response body.
	req.setMethod("RESPMOD");
	// Allow: 204 lets the engine answer with 204 and no body when the content needs no change.
	req.setAllowHeader("204");
	req.setFromHeader("scanner@mail.example");
	// The ICAP Host header names the scan engine itself as host:port.
	req.setHostHeader(new StringBuffer().append(host).append(":").append(port).toString());
	req.setEncapsulatedRequestHeaders(new String[] {
	    requestHeader.toString(), hostHeader.toString()
	});
	// The encapsulated response declares a chunked octet-stream body, matching the content handed
	// over in the IcapBody.
	req.setEncapsulatedResponseHeaders(new String[] {
	    "HTTP/1.1 200 OK", "Content-Type: application/octet-stream",
	    "Transfer-Encoding: chunked"
	});
	req.setEncapsulatedBody(body);

	return req;
    }

    protected ScanResult processRequest(IcapRequest req) throws VirusScanException {
	SymantecClientIcapConnection conn = null;
	try {
	    conn = (SymantecClientIcapConnection)connectionPool.borrowObject();
	    // The timeout is set on every borrow because pooled connections are reused across requests
	    // and may carry an older value.
	    conn.setTimeout(timeout);
	    SymantecIcapResponse resp = (SymantecIcapResponse)conn.sendRequest(req);
	    connectionPool.returnObject(conn);
	    conn = null;
	    return new SymantecScanResult(resp);
	}
	catch (VirusScanIOException e) {
	    // An I/O failure keeps its cause. Any other exception, including pool errors and a failed
	    // cast, keeps only its message.
	    throw new VirusScanException(e);
	}
	catch (Exception e) {
	    throw new VirusScanException(e.getMessage());
	}
	finally {
	    // A connection still held here failed its request; it is invalidated, and a failure of
	    // the invalidation is ignored so that the scan's own exception goes out.
	    if (conn != null) {
		try {
		    connectionPool.invalidateObject(conn);
		}
		catch (Exception ignored) {
		}
	    }
	}
    }
}
