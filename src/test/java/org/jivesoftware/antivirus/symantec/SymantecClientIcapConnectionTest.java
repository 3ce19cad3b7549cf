/*
 * Checks that SymantecClientIcapConnection reads Max-Connections from OPTIONS and fetches OPTIONS
 * again once Options-TTL, given in seconds, has run out. The scripted server never answers
 * RESPMOD, so its optionsRequests count shows how many OPTIONS requests went out.
 */
package org.jivesoftware.antivirus.symantec;

import static org.junit.Assert.assertEquals;

import org.jivesoftware.antivirus.ScriptedIcapServer;
import org.junit.Test;

public class SymantecClientIcapConnectionTest
{
    /** Connects, loads OPTIONS, waits a little and reads an option: how many OPTIONS went out. */
    private static int optionsRequestsAfterAPause(String optionsTtl) throws Exception
    {
        try (ScriptedIcapServer server = new ScriptedIcapServer("Max-Connections: 2\r\nOptions-TTL: " + optionsTtl + "\r\n", null))
        {
            SymantecClientIcapConnection conn = new SymantecClientIcapConnection("127.0.0.1", server.getPort());
            conn.connect();
            conn.initOptions();
            // The 50 ms pause happens before getMaxConnections is read, so a TTL of 0 has run out
            // by then while a TTL of 1 second has not.
            Thread.sleep(50);
            assertEquals(2, conn.getMaxConnections());
            conn.close();
            return server.optionsRequests.get();
        }
    }

    @Test
    public void optionsAreFetchedAgainOnceTheirTtlInSecondsHasPassed() throws Exception
    {
        // A TTL of 1 means one OPTIONS request within the 50 ms. A TTL of 0 has expired by the
        // read, which adds a second request.
        assertEquals(1, optionsRequestsAfterAPause("1"));
        assertEquals(2, optionsRequestsAfterAPause("0"));
    }
}
