/*
 * Creates, checks and closes ICAP connections for a commons-pool object pool. Each new connection
 * is opened to the fixed host and port, set to the "interscan" application, and has its options
 * loaded before the pool hands it out. Destruction closes the connection.
 */
package org.jivesoftware.antivirus.trendmicro;

import org.apache.commons.pool.PoolableObjectFactory;
import org.jivesoftware.antivirus.icap.ClientIcapConnection;

public class TrendMicroConnectionFactory implements PoolableObjectFactory {
    
    private String host;
    private int port;
    
    public TrendMicroConnectionFactory(String host, int port) {
        this.host = host;
        this.port = port;
    }
    
    public void activateObject(Object obj) throws Exception {
        // nothing to do
    }

    public void destroyObject(Object obj) throws Exception {
        ((ClientIcapConnection)obj).close();
    }

    public Object makeObject() throws Exception {
        ClientIcapConnection conn = new ClientIcapConnection(host, port);
        conn.connect();
        conn.setApplication("interscan");
        try {
            conn.initOptions();
        }
        catch (Exception e) {
            // The connection is closed, so a failed OPTIONS request leaves no socket open.
            conn.close();
            throw e;
        }
        return conn;
    }

    public void passivateObject(Object obj) throws Exception {
        // nothing to do
    }

    public boolean validateObject(Object obj) {
        // The pool calls this when a connection is returned, because it enables testOnReturn; a
        // false result makes the pool drop the connection.
        return ((ClientIcapConnection)obj).isActive();
    }

    
}
