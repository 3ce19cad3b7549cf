/*
 * Pool of ICAP connections built by TrendMicroConnectionFactory, sized from the server's own
 * "Max-Connections" option; callers block when every connection is in use.
 */
package org.jivesoftware.antivirus.trendmicro;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.jivesoftware.antivirus.icap.ClientIcapConnection;

public class TrendMicroConnectionPool extends GenericObjectPool {
    
    protected ClientIcapConnection referenceConnection;
    
    public TrendMicroConnectionPool(String host, int port) throws Exception {
        super(new TrendMicroConnectionFactory(host, port));
        this.setTestOnReturn(true);
        
        // This must come before setDefaults, which reads this connection's options. The connection
        // is then returned, so scans can use it.
        referenceConnection = (ClientIcapConnection)borrowObject();
        setDefaults();
        returnObject(referenceConnection);
    }
    
    protected void setDefaults() throws Exception {
        setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
        setMinIdle(1);
        setMaxActive(Integer.parseInt(referenceConnection.getOption("Max-Connections")));
    }
}
