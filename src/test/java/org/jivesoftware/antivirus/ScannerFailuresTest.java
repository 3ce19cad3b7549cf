package org.jivesoftware.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.SocketTimeoutException;

import org.junit.Test;

/** Scanners against servers that answer OPTIONS and then misbehave. */
public class ScannerFailuresTest
{
    private static VirusScanException failedScan(ScriptedIcapServer server, String application) throws Exception
    {
        VirusScanner scanner = VirusScannerFactory.createVirusScanner("icap://127.0.0.1:" + server.getPort() + "/" + application);
        scanner.setTimeout(500);
        try
        {
            scanner.scan(IcapScannersTest.CLEAN);
        }
        catch (VirusScanException e)
        {
            return e;
        }
        fail("the scan did not fail");
        return null;
    }

    @Test
    public void debugModeKeepsTheReplyLinesReadBeforeItsUnexpectedEnd() throws Exception
    {
        VirusScannerFactory.debugMode = true;
        try (ScriptedIcapServer server = new ScriptedIcapServer("3600", "ICAP/1.0 200 OK\r\nISTag: \"cut\"\r\nX-Infec"))
        {
            assertEquals("ICAP/1.0 200 OK\nISTag: \"cut\"\nX-Infec", failedScan(server, "avscan").getDetailedMessage());
        }
        finally
        {
            VirusScannerFactory.debugMode = false;
        }
    }

    @Test(timeout = 10000)
    public void timeoutEndsAScanThatGetsNoReply() throws Exception
    {
        try (ScriptedIcapServer server = new ScriptedIcapServer("3600", null))
        {
            long start = System.currentTimeMillis();
            VirusScanException e = failedScan(server, "interscan");
            assertTrue(e.getCause() instanceof SocketTimeoutException);
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }
}
