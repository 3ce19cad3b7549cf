package org.jivesoftware.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URISyntaxException;

import org.junit.Test;

public class VirusScannerFactoryTest
{
    private static VirusScanException refused(String uri) throws URISyntaxException
    {
        try
        {
            VirusScannerFactory.createVirusScanner(uri);
        }
        catch (VirusScanException e)
        {
            return e;
        }
        fail("created a scanner for " + uri);
        return null;
    }

    @Test
    public void refusesWhatCannotBeServed() throws Exception
    {
        assertEquals("only ICAP or SAP protocols supported", refused("http://localhost:1344/avscan").getMessage());
        assertEquals("only ICAP or SAP protocols supported", refused("avscan").getMessage());
        assertEquals("application not recognized", refused("icap://localhost:1344/AVSCAN").getMessage());

        int freePort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            freePort = socket.getLocalPort();
        }
        VirusScanException unreachable = refused("icap://127.0.0.1:" + freePort + "/interscan");
        assertEquals("Factory creation failed", unreachable.getMessage());
        assertTrue(unreachable.getCause() instanceof ConnectException);
    }

    @Test(expected = URISyntaxException.class)
    public void malformedUriIsNotWrapped() throws Exception
    {
        VirusScannerFactory.createVirusScanner("icap://localhost:1344/av scan");
    }
}
