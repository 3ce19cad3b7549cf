package org.jivesoftware.antivirus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import icapstub.IcapScanServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The two ICAP scanners, created by the factory, against the stand-in ICAP server. */
public class IcapScannersTest
{
    public static final byte[] CLEAN = "nothing to see here".getBytes(StandardCharsets.US_ASCII);
    /**
     * The marker sits between "abc" and "def", so a repairing server, which deletes the marker,
     * sends back exactly "abcdef".
     */
    public static final byte[] INFECTED = ("abc" + IcapScanServer.MARKER + "def").getBytes(StandardCharsets.US_ASCII);

    static IcapScanServer blocking;
    static IcapScanServer repairing;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServers() throws Exception
    {
        // Port 0 lets the system choose a free port, which getPort then reports for building the
        // scanner URI.
        blocking = new IcapScanServer(0, false);
        blocking.start();
        repairing = new IcapScanServer(0, true);
        repairing.start();
    }

    @AfterClass
    public static void stopServers() throws Exception
    {
        blocking.close();
        repairing.close();
    }

    static VirusScanner scanner(IcapScanServer server, String application) throws Exception
    {
        return VirusScannerFactory.createVirusScanner("icap://127.0.0.1:" + server.getPort() + "/" + application);
    }

    @Test
    public void symantecLeavesCleanDataBlocksInfectedAndRepairs() throws Exception
    {
        VirusScanner scanner = scanner(blocking, "avscan");
        ScanResult clean = scanner.scan(CLEAN, "clean.txt");
        assertSame(DataState.UNMODIFIED, clean.getDataState());
        assertEquals(0, clean.getViolationCount());
        assertFalse(clean.hasModifiedData());

        File file = folder.newFile("eicar.com");
        Files.write(file.toPath(), INFECTED);
        ScanResult blocked = scanner.scan(file);
        assertSame(DataState.BLOCKED, blocked.getDataState());
        assertTrue(blocked.getViolations().contains(IcapScanServer.THREAT));

        // This is a new scanner on the repairing server. The same marked bytes come back as
        // MODIFIED data with the marker removed, instead of BLOCKED.
        ScanResult repaired = scanner(repairing, "avscan").scan(INFECTED);
        assertSame(DataState.MODIFIED, repaired.getDataState());
        assertArrayEquals("abcdef".getBytes(StandardCharsets.US_ASCII), repaired.getModifiedData().readAllBytes());
    }

    @Test
    public void trendMicroNamesTheVirusFromTheBlockPage() throws Exception
    {
        VirusScanner scanner = scanner(blocking, "interscan");
        ScanResult clean = scanner.scan(new ByteArrayInputStream(CLEAN));
        assertSame(DataState.UNMODIFIED, clean.getDataState());
        assertFalse(clean.hasModifiedData());

        ScanResult blocked = scanner.scan(new ByteArrayInputStream(INFECTED), "eicar.com");
        assertSame(DataState.BLOCKED, blocked.getDataState());
        assertEquals(Collections.singletonList(IcapScanServer.THREAT), blocked.getViolations());
        String page = new String(blocked.getModifiedData().readAllBytes(), StandardCharsets.US_ASCII);
        assertTrue(page, page.startsWith("<html>") && page.contains("<!-- (virus=EICAR-Test-File) -->"));

        // the name goes into the encapsulated request line as one escaped path
        page = new String(scanner.scan(INFECTED, "my eicar.com").getModifiedData().readAllBytes(), StandardCharsets.US_ASCII);
        // The space in the description reaches the server as %20, and the block page repeats it
        // from the encapsulated GET line.
        assertTrue(page, page.contains("was found in my%20eicar.com."));
    }

    @Test
    public void dataPastThePreviewIsSentAfterContinue() throws Exception
    {
        VirusScanner scanner = scanner(blocking, "avscan");
        byte[] large = new byte[3000];
        Arrays.fill(large, (byte) 'a');
        System.arraycopy(INFECTED, 0, large, 2000, INFECTED.length);
        assertSame(DataState.BLOCKED, scanner.scan(large).getDataState());
        // The same 3000 bytes are given as a stream, so the scanner does not know their length in
        // advance.
        assertSame(DataState.BLOCKED, scanner.scan(new ByteArrayInputStream(large)).getDataState());
        // a stream that ends inside its 4-byte preview is answered at once, here with 204
        assertSame(DataState.UNMODIFIED, scanner.scan(new ByteArrayInputStream(new byte[] {'o', 'k'})).getDataState());
    }
}
