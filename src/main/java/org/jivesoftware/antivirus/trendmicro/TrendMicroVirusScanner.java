/*
 * Scans streams, byte arrays and files by sending them as the body of an ICAP RESPMOD request over
 * a pooled connection; the request is dressed as the response to an HTTP GET. Every scan overload
 * builds its request through createRequest and hands it to processRequest. processRequest borrows
 * a connection, applies the read timeout and converts the reply into a TrendMicroScanResult.
 * initialize(host, port) must run before any scan, directly or through the two-argument
 * constructor, because it creates the pool.
 */
package org.jivesoftware.antivirus.trendmicro;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.jivesoftware.antivirus.ScanResult;
import org.jivesoftware.antivirus.VirusScanException;
import org.jivesoftware.antivirus.VirusScanIOException;
import org.jivesoftware.antivirus.VirusScanner;
import org.jivesoftware.antivirus.icap.ClientIcapConnection;
import org.jivesoftware.antivirus.icap.IcapBody;
import org.jivesoftware.antivirus.icap.IcapRequest;
import org.jivesoftware.antivirus.icap.IcapResponse;

/**
 * TrendMicro VirusScanner implementation. It pools connections so that
 * scan operations can be performed on multiple threads simultaneously.
 */
public class TrendMicroVirusScanner implements VirusScanner {

    private String host;
    private int port;
    private TrendMicroConnectionPool connectionPool;
    /**
     * Read timeout applied to each connection as it is borrowed; it is 0 until setTimeout is
     * called.
     */
    private int timeout;
    
    public TrendMicroVirusScanner() {
    }

    /**
     * Creates the pool of connections to the ICAP server
     * @param host The hostname or IP address of the server
     * @param port The port on which the server is listening
     * @exception Exception Errors creating connections
     */
    public TrendMicroVirusScanner(String host, int port) throws Exception {
        this.initialize(host, port);
    }



    /**
     * Initialize the scanner with the connection info needed
     * to create a connection with the ICAP server.
     * @param host The host name or IP address of the server
     * @param port The port number on which the server is listening
     * @exception Exception Errors creating connections
     */
    public void initialize(String host, int port) throws Exception {
        this.host = host;
        this.port = port;
        // Creating the pool opens a connection at once, so an unreachable server makes initialize
        // fail here.
        connectionPool = new TrendMicroConnectionPool(host, port);
    }
    
    /**
     * Not supported; use initialize(String host, int port) instead.
     * @exception UnsupportedOperationException always
     */
    public void initialize(String name) throws Exception {
        throw new UnsupportedOperationException("Use initialize(String host, int port) instead");
    }
    

    public ScanResult scan(InputStream in)
            throws VirusScanException, IOException {
        
        IcapRequest req = createRequest(new IcapBody(in));
        return processRequest(req);
    }

    public ScanResult scan(InputStream in, String name)
            throws VirusScanException, IOException {

        IcapRequest req = createRequest(name, new IcapBody(in));
        return processRequest(req);
    }

    public ScanResult scan(byte[] data) throws VirusScanException, IOException {

        IcapRequest req = createRequest(new IcapBody(data));
        return processRequest(req);
    }

    public ScanResult scan(byte[] data, String name)
            throws VirusScanException, IOException {

        IcapRequest req = createRequest(name, new IcapBody(data));
        return processRequest(req);
    }

    public ScanResult scan(File file)
            throws VirusScanException, IOException {

        IcapRequest req = createRequest(file.getName(), new IcapBody(file));
        return processRequest(req);
    }

   /**
	 * Set the read timeout on the socket
	 * @param timeout
	 */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    
    public int getTimeout() {
        return timeout;
    }
    
    protected IcapRequest createRequest(IcapBody body) throws IOException {
        return createRequest(generateName(), body);
    }
    
    /**
     * Builds a name from the current time in milliseconds, as in "<millis>.txt"; two scans in the
     * same millisecond get the same name.
     */
    protected String generateName() {
        StringBuffer buf = new StringBuffer();
        buf.append(String.valueOf(System.currentTimeMillis()));
        buf.append(".txt");
        return buf.toString();
    }
    
    protected IcapRequest createRequest(String name, IcapBody body) throws IOException {
        StringBuffer requestHeader = new StringBuffer();
        // With the name "a b.doc" this gives "GET /a%20b.doc HTTP/1.1"; the name is escaped, so
        // spaces and line breaks in it stay inside the path.
        requestHeader.append("GET /").append(URLEncoder.encode(name, "UTF-8").replace("+", "%20")).append(" HTTP/1.1");

        StringBuffer hostHeader = new StringBuffer();
        hostHeader.append("Host: www.").append(System.currentTimeMillis()).append(".com");
        
        IcapRequest req = new IcapRequest();
        req.setMethod("RESPMOD");
        // Allow: 204 lets the server answer with no modification, which TrendMicroScanResult
        // leaves as an unchanged result.
        req.setAllowHeader("204");
        req.setFromHeader("scanner@mail.example");
        req.setHostHeader(new StringBuffer().append(host).append(":").append(port).toString());
        req.setEncapsulatedRequestHeaders(new String[] { requestHeader.toString(), hostHeader.toString() });

        req.setEncapsulatedResponseHeaders(new String[]{"HTTP/1.1 200 OK", "Content-Type: application/octet-stream",
                "Tranfer-Encoding: chunked"});
        
        req.setEncapsulatedBody(body);
        return req;
    }
    
    protected ScanResult processRequest(IcapRequest req) throws VirusScanException {
        ClientIcapConnection conn = null;
        // Read in finally to decide whether the connection is discarded or returned to the pool.
        boolean exceptionOccurred = false;
        try {
            conn = (ClientIcapConnection)connectionPool.borrowObject();
            // Set on every borrow so that a timeout changed through setTimeout also reaches
            // connections already in the pool.
            conn.setTimeout(timeout);
            IcapResponse resp = conn.sendRequest(req);
            // Building the result happens inside the try. A failure while reading the response
            // body therefore also counts as an error and discards the connection.
            return new TrendMicroScanResult(resp);
        }
        catch (VirusScanIOException exception) {
            exceptionOccurred = true;
            throw new VirusScanException(exception);
        }
        catch (Exception exception) {
            exceptionOccurred = true;
            throw new VirusScanException(exception);
        }
        finally {
            if (conn != null) {
                // After any exception the connection is invalidated rather than returned, since
                // its protocol state is unknown. Failures from invalidateObject are ignored so
                // that the original VirusScanException still propagates.
                if (exceptionOccurred) {
                    try {
                        connectionPool.invalidateObject(conn);
                    }
                    catch (Exception ioe) {
                    }
                }
                else {
                    try {
                        // An exception here is thrown from finally, so it replaces the scan result
                        // already being returned.
                        connectionPool.returnObject(conn);
                    }
                    catch (Exception ioe) {
                        throw new VirusScanException("Could not return connection to pool");
                    }
                }
            }
        }
    }
}
