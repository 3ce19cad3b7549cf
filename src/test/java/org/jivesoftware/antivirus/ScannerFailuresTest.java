/*
 * Checks how scanners fail against ScriptedIcapServer. That server answers OPTIONS normally and
 * then cuts a reply short, never replies, or answers 204. Every scanner gets a 500 ms timeout, so
 * a silent server ends the scan with an exception instead of hanging the test. failedScan scans
 * clean data, expects a VirusScanException and returns it so its messages can be checked.
 */
package org.jivesoftware.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Scanners against scripted servers: some answer OPTIONS and then misbehave. */
public class ScannerFailuresTest
{
    /**
     * The limit of 2 connections is what lets a connection that stays open after a failed scan
     * stall the third scan in timeoutEndsEachScanThatGetsNoReply.
     */
    public static final String OPTIONS = "Max-Connections: 2\r\nOptions-TTL: 3600\r\n";

    private static VirusScanner scanner(ScriptedIcapServer server, String application) throws Exception
    {
        VirusScanner scanner = VirusScannerFactory.createVirusScanner("icap://127.0.0.1:" + server.getPort() + "/" + application);
        scanner.setTimeout(500);
        return scanner;
    }

    private static VirusScanException failedScan(VirusScanner scanner) throws Exception
    {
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
        // debugMode is a static flag seen by every scanner, so the finally block resets it to keep
        // the other tests unaffected.
        VirusScannerFactory.debugMode = true;
        try (ScriptedIcapServer server = new ScriptedIcapServer(OPTIONS, "ICAP/1.0 200 OK\r\nISTag: \"cut\"\r\nX-Infec"))
        {
            // The reply stops in the middle of a header. The detailed message holds the lines read
            // up to that point, joined by \n rather than CRLF.
            assertEquals("ICAP/1.0 200 OK\nISTag: \"cut\"\nX-Infec", failedScan(scanner(server, "avscan")).getDetailedMessage());
        }
        finally
        {
            VirusScannerFactory.debugMode = false;
        }
    }

    /** The server allows two connections, so connections kept after two failed scans make the third one wait for good. */
    @Test(timeout = 10000)
    public void timeoutEndsEachScanThatGetsNoReply() throws Exception
    {
        try (ScriptedIcapServer server = new ScriptedIcapServer(OPTIONS, null))
        {
            for (String application : new String[] {"interscan", "avscan"})
            {
                VirusScanner scanner = scanner(server, application);
                for (int scan = 0; scan < 3; scan++)
                {
                    long start = System.currentTimeMillis();
                    String message = failedScan(scanner).getMessage();
                    assertTrue(message, message.contains("timed out"));
                    // Each failed scan must end within 3000 ms. That bound is well above the 500
                    // ms timeout but below the 10 s limit on the whole test.
                    assertTrue(System.currentTimeMillis() - start < 3000);
                }
            }
        }
    }

    /** Max-Connections is optional in OPTIONS; without it the engine sets no limit. */
    @Test(timeout = 10000)
    public void symantecScansWhenTheEngineAdvertisesNoConnectionLimit() throws Exception
    {
        try (ScriptedIcapServer server = new ScriptedIcapServer("Options-TTL: 3600\r\n",
            "ICAP/1.0 204 No Content\r\nEncapsulated: null-body=0\r\n\r\n"))
        {
            // The OPTIONS reply here has no Max-Connections line, yet a scan that gets 204 must
            // still give UNMODIFIED.
            assertSame(DataState.UNMODIFIED, scanner(server, "avscan").scan(IcapScannersTest.CLEAN).getDataState());
        }
    }
}
