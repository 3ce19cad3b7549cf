/*
 * Tells a commons-pool object pool how to create, check and dispose of Symantec ICAP connections
 * to one host and port. Activation and passivation do nothing, so connections are handed out as
 * they are.
 */
package org.jivesoftware.antivirus.symantec;

import org.apache.commons.pool.PoolableObjectFactory;

/**
 * Implementation of Jakarta Commons PoolableObjectFactory for creating and managing
 * pool of connections to the Symantec Scan Engine.
 */
public class SymantecConnectionFactory implements PoolableObjectFactory {

    protected String host;
    protected int port;

    public SymantecConnectionFactory(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void activateObject(Object obj) throws Exception {

    }

    public void destroyObject(Object obj) throws Exception {
        SymantecClientIcapConnection conn = (SymantecClientIcapConnection) obj;
        conn.close();
    }

    /**
     * Each new connection is opened and has its OPTIONS headers loaded before the pool hands it
     * out. That is why getMaxConnections and the TTL check work on it at once.
     */
    public Object makeObject() throws Exception {
        SymantecClientIcapConnection conn = new SymantecClientIcapConnection(host, port);
        conn.connect();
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

    }

    /**
     * A connection that reports inactive fails validation, and the pool then disposes of it
     * through destroyObject, which closes it.
     */
    public boolean validateObject(Object obj) {
        SymantecClientIcapConnection conn = (SymantecClientIcapConnection) obj;
        return conn.isActive();
    }
}
