/*
 * Pools Symantec connections and sizes itself from the engine. The constructor borrows one
 * connection, uses its OPTIONS reply to set the pool limits and returns it for scans.
 */
package org.jivesoftware.antivirus.symantec;

import org.apache.commons.pool.impl.GenericObjectPool;

public class SymantecConnectionPool extends GenericObjectPool {

    protected SymantecClientIcapConnection referenceConnection;

    public SymantecConnectionPool(String host, int port) throws Exception {
        super(new SymantecConnectionFactory(host, port));
        // This borrow must come before setDefaults, which reads referenceConnection. Borrowing
        // makes the factory connect and load OPTIONS, so an unreachable engine makes the
        // constructor fail.
        referenceConnection = (SymantecClientIcapConnection) borrowObject();
        setDefaults();
        returnObject(referenceConnection);
    }

    protected void setDefaults() throws Exception {
        setWhenExhaustedAction(WHEN_EXHAUSTED_BLOCK);
        setMinIdle(1);
        // An absent Max-Connections option gives 0 here, which leaves the pool without a limit
        // (a negative maxActive).
        int maxConnections = referenceConnection.getMaxConnections();
        setMaxActive(maxConnections > 0 ? maxConnections : -1);
    }
}
