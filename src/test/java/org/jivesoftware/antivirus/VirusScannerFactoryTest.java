package org.jivesoftware.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import icapstub.IcapScanServer;
import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.util.Collections;

import org.junit.Test;

public class VirusScannerFactoryTest
{
    /**
     * Returns the VirusScanException that creating a scanner for uri throws, and fails the test if
     * a scanner is created instead.
     */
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
        // The application name is matched by case: "AVSCAN" is refused, while "avscan" is accepted
        // in the other tests.
        assertEquals("application not recognized", refused("icap://localhost:1344/AVSCAN").getMessage());
        VirusScanException noSlashes = refused("sap:Test_Scanner");
        assertEquals("Factory creation failed for SAP Scanner", noSlashes.getMessage());
        assertTrue(noSlashes.getCause().getMessage().endsWith("Must use 'sap://service_name'"));

        int freePort;
        // A socket is bound and closed at once to get a port that nothing is listening on, so the
        // connection is refused and that refusal becomes the cause.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            freePort = socket.getLocalPort();
        }
        VirusScanException unreachable = refused("icap://127.0.0.1:" + freePort + "/interscan");
        assertEquals("Factory creation failed", unreachable.getMessage());
        assertTrue(unreachable.getCause() instanceof ConnectException);
    }

    @Test
    public void sapConnectorIsLoadedByNameAndScans() throws Exception
    {
        VirusScanner scanner = VirusScannerFactory.createVirusScanner("sap://Test_Scanner");
        ScanResult infected = scanner.scan(IcapScannersTest.INFECTED);
        assertSame(DataState.BLOCKED, infected.getDataState());
        assertEquals(Collections.singletonList(IcapScanServer.THREAT), infected.getViolations());

        ScanResult clean = scanner.scan(new ByteArrayInputStream(IcapScannersTest.CLEAN));
        assertSame(DataState.UNMODIFIED, clean.getDataState());
        assertEquals(0, clean.getViolationCount());
    }

    @Test(expected = URISyntaxException.class)
    public void malformedUriIsNotWrapped() throws Exception
    {
        // The space in "av scan" makes the URI malformed.
        VirusScannerFactory.createVirusScanner("icap://localhost:1344/av scan");
    }
}
