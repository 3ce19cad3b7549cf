package org.jivesoftware.antivirus.icap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import icapstub.IcapScanServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.antivirus.IcapScannersTest;
import org.jivesoftware.antivirus.ScannerFailuresTest;
import org.jivesoftware.antivirus.ScriptedIcapServer;
import org.junit.After;
import org.junit.Test;

public class ClientIcapConnectionTest
{
    private final List<IcapScanServer> servers = new ArrayList<>();

    /**
     * The GET header lines take 25 + 15 + 2 = 42 bytes with their CRLFs and blank line, so
     * whatever follows them starts at offset 42. The response headers add 17 + 26 + 2 = 45 bytes,
     * which puts a RESPMOD body at 87.
     */
    private static IcapRequest request(String method, IcapBody body)
    {
        IcapRequest req = new IcapRequest();
        req.setMethod(method);
        req.setAllowHeader("204");
        req.setEncapsulatedRequestHeaders(new String[] {"GET /eicar.com HTTP/1.1", "Host: example"});
        if (method.equals(IcapMethod.RESPMOD))
        {
            req.setEncapsulatedResponseHeaders(new String[] {"HTTP/1.1 200 OK", "Content-Type: text/plain"});
        }
        req.setEncapsulatedBody(body);
        return req;
    }

    /** Starts a stand-in server, stopped after the test, and connects to it. */
    private ClientIcapConnection connect(boolean repair, String application) throws Exception
    {
        IcapScanServer server = new IcapScanServer(0, repair);
        server.start();
        servers.add(server);
        ClientIcapConnection conn = new ClientIcapConnection("127.0.0.1", server.getPort());
        conn.setApplication(application);
        conn.connect();
        conn.initOptions();
        return conn;
    }

    @After
    public void stopServers() throws Exception
    {
        for (IcapScanServer server : servers)
        {
            server.close();
        }
    }

    @Test
    public void respmodRepliesCarryTheirEncapsulatedHeadersAndBody() throws Exception
    {
        ClientIcapConnection conn = connect(false, "interscan");
        assertEquals("10", conn.getOption("Max-Connections"));

        // The blocking interscan service answers marked data with 200 and an encapsulated 403
        // block page, not with 204.
        IcapResponse resp = conn.sendRequest(request(IcapMethod.RESPMOD, new IcapBody(IcapScannersTest.INFECTED)));
        assertEquals("200", resp.getCode());
        assertEquals("HTTP/1.1 403 Forbidden", resp.getEncapsulatedResponseHeaders()[0]);
        String page = new String(resp.getEncapsulatedBody().getDataSource().getInputStream().readAllBytes(),
            StandardCharsets.US_ASCII);
        assertTrue(page, page.contains("EICAR-Test-File was found in eicar.com"));
        // the reply was read to its end: the connection serves the next request
        assertEquals("204", conn.sendRequest(request(IcapMethod.RESPMOD, new IcapBody(IcapScannersTest.CLEAN))).getCode());

        assertTrue(conn.isActive());
        conn.close();
        assertFalse(conn.isActive());
    }

    @Test
    public void encapsulatedHeadersBeforeANullBodyAreRead() throws Exception
    {
        try (ScriptedIcapServer server = new ScriptedIcapServer(ScannerFailuresTest.OPTIONS,
            "ICAP/1.0 200 OK\r\nEncapsulated: res-hdr=0, null-body=26\r\n\r\nHTTP/1.1 403 Forbidden\r\n\r\n"))
        {
            ClientIcapConnection conn = new ClientIcapConnection("127.0.0.1", server.getPort());
            conn.connect();
            conn.initOptions();
            IcapResponse resp = conn.sendRequest(request(IcapMethod.RESPMOD, new IcapBody(IcapScannersTest.CLEAN)));
            conn.close();
            assertEquals("HTTP/1.1 403 Forbidden", resp.getEncapsulatedResponseHeaders()[0]);
            assertNull(resp.getEncapsulatedBody());
        }
    }

    @Test
    public void replyBodiesAreKeptInATemporaryFileByDefault() throws Exception
    {
        // The repairing avscan service sends the data back without the marker, as a body to be
        // stored.
        ClientIcapConnection conn = connect(true, "avscan");
        IcapResponse resp = conn.sendRequest(request(IcapMethod.RESPMOD, new IcapBody(IcapScannersTest.INFECTED)));
        conn.close();

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Printing a body backed by a file writes "File[" followed by the path and "]". The
        // substring from index 5 up to the ']' is that path.
        resp.getEncapsulatedBody().print(printed);
        String text = printed.toString(StandardCharsets.US_ASCII);
        assertTrue(text, text.startsWith("File["));
        File file = new File(text.substring(5, text.indexOf(']')));
        // Both sides are compared in canonical form, so a temporary directory path that contains
        // links still matches.
        assertEquals(new File(System.getProperty("java.io.tmpdir")).getCanonicalFile(), file.getParentFile());
        assertArrayEquals("abcdef".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void printShowsTheEncapsulatedPartsAndTheBodySource() throws Exception
    {
        // A body read from a stream is printed as InputStreamDataSource with the stream's class
        // name, rather than as its bytes.
        IcapRequest respmod = request(IcapMethod.RESPMOD, new IcapBody(new ByteArrayInputStream(new byte[1])));
        respmod.setHost("scanner");
        respmod.setApplication("avscan");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        respmod.print(out);
        // The offsets are the worked values: req-hdr=0, res-hdr=42 after the GET headers, and
        // res-body=87 after the response headers as well.
        assertEquals("RESPMOD icap://scanner/avscan ICAP/1.0\r\nAllow: 204\r\n"
            + "Encapsulated: req-hdr=0, res-hdr=42, res-body=87\r\n\r\n"
            + "GET /eicar.com HTTP/1.1\r\nHost: example\r\n\r\nHTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\n"
            + "InputStreamDataSource[java.io.ByteArrayInputStream]\r\n\r\n", out.toString(StandardCharsets.US_ASCII));

        // REQMOD has no response headers, so the body is a req-body at 42. A byte-array body is
        // printed as its text "a=1".
        IcapRequest reqmod = request(IcapMethod.REQMOD, new IcapBody("a=1".getBytes(StandardCharsets.US_ASCII)));
        out.reset();
        reqmod.print(out);
        String text = out.toString(StandardCharsets.US_ASCII);
        assertTrue(text, text.contains("\r\nEncapsulated: req-hdr=0, req-body=42\r\n"));
        assertTrue(text, text.endsWith("Host: example\r\n\r\na=1\r\n\r\n"));
    }
}
