/*
 * Stand-in for the ICAP anti-virus servers that the library talks to and that can't be had here:
 * a Symantec Scan Engine (service "avscan") and a Trend Micro InterScan server (service
 * "interscan"). It answers OPTIONS and RESPMOD in the two dialects that the scanners read, one
 * thread per connection, and finds the anti-virus test marker in the scanned data. With repair on,
 * it removes the marker and sends the data back instead of blocking it.
 *
 * Usage: IcapScanServer [port] [--repair]   (port 1344 by default, bound to the loopback address)
 */
package icapstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class IcapScanServer implements Runnable
{
    public static final String MARKER = "EICAR-STANDARD-ANTIVIRUS-TEST-FILE";
    public static final String THREAT = "EICAR-Test-File";

    private final ServerSocket serverSocket;
    private final boolean repair;

    public IcapScanServer(int port, boolean repair) throws IOException
    {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.repair = repair;
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : 1344;
        IcapScanServer server = new IcapScanServer(port, Arrays.asList(args).contains("--repair"));
        System.out.println("Stand-in ICAP server on " + server.serverSocket.getLocalSocketAddress()
            + (server.repair ? ", repairing" : ", blocking"));
        server.run();
    }

    /** True when the data holds the test marker. */
    public static boolean isInfected(byte[] data)
    {
        return new String(data, StandardCharsets.ISO_8859_1).contains(MARKER);
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    /** Accepts connections on a background thread. */
    public void start()
    {
        Thread thread = new Thread(this, "icap-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() throws IOException
    {
        serverSocket.close();
    }

    public void run()
    {
        while (!serverSocket.isClosed())
        {
            try
            {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket), "icap-stand-in-connection");
                thread.setDaemon(true);
                thread.start();
            }
            catch (IOException e)
            {
                // closed
            }
        }
    }

    private void serve(Socket socket)
    {
        try (Socket s = socket)
        {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String requestLine;
            while ((requestLine = readLine(in)) != null)
            {
                String[] parts = requestLine.split(" ");
                String service = parts[1].substring(parts[1].lastIndexOf('/') + 1);
                Map<String, String> headers = readHeaders(in);
                if (!service.equals("avscan") && !service.equals("interscan"))
                {
                    write(out, "ICAP/1.0 404 Service Not Found\r\nEncapsulated: null-body=0\r\n\r\n");
                    return;
                }
                if (parts[0].equals("OPTIONS"))
                {
                    // Every OPTIONS reply here carries the same fixed values: Preview 1024,
                    // Max-Connections 10, Options-TTL 3600 and one ISTag. An ICAP server as RFC
                    // 3507 describes it reports its own settings instead, and changes its ISTag
                    // when they change.
                    write(out, "ICAP/1.0 200 OK\r\nMethods: RESPMOD\r\nService: ICAP stand-in\r\n"
                        + "ISTag: \"stand-in-1\"\r\nPreview: 1024\r\nMax-Connections: 10\r\n"
                        + "Options-TTL: 3600\r\nAllow: 204\r\nEncapsulated: null-body=0\r\n\r\n");
                }
                else
                {
                    respmod(service, headers, in, out);
                }
            }
        }
        catch (IOException e)
        {
            // the client went away
        }
    }

    private void respmod(String service, Map<String, String> headers, InputStream in, OutputStream out)
        throws IOException
    {
        // "req-hdr=0, res-hdr=47, res-body=130": the body's offset is the length of the HTTP headers.
        int bodyOffset = 0;
        boolean hasBody = false;
        for (String part : headers.getOrDefault("encapsulated", "").split(","))
        {
            String[] kv = part.trim().split("=");
            if (kv[0].endsWith("-body"))
            {
                bodyOffset = Integer.parseInt(kv[1]);
                hasBody = !kv[0].equals("null-body");
            }
        }
        String httpHeaders = new String(in.readNBytes(bodyOffset), StandardCharsets.ISO_8859_1);
        String fileName = httpHeaders.startsWith("GET /") ? httpHeaders.substring(5, httpHeaders.indexOf(' ', 5)) : "unknown";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (hasBody && !readChunks(in, body) && headers.containsKey("preview"))
        {
            write(out, "ICAP/1.0 100 Continue\r\n\r\n");
            readChunks(in, body);
        }
        byte[] data = body.toByteArray();
        if (!isInfected(data))
        {
            // Clean data always gets 204 here, even when the request carried no "Allow: 204"
            // header. RFC 3507 lets a server answer 204 only when the client sent that header.
            write(out, "ICAP/1.0 204 No Content\r\nISTag: \"stand-in-1\"\r\nEncapsulated: null-body=0\r\n\r\n");
            return;
        }
        StringBuilder reply = new StringBuilder("ICAP/1.0 200 OK\r\nISTag: \"stand-in-1\"\r\n");
        if (service.equals("avscan"))
        {
            String code = repair ? "1" : "2";
            reply.append("X-Infection-Found: Type=0; Resolution=").append(code).append("; Threat=")
                .append(THREAT).append("\r\nX-Violations-Found: 1\r\n").append(fileName).append("\r\n")
                .append(THREAT).append("\r\n1\r\n").append(code).append("\r\n");
        }
        String resHeaders;
        String resBody;
        if (repair)
        {
            resHeaders = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n";
            resBody = new String(data, StandardCharsets.ISO_8859_1).replace(MARKER, "");
        }
        else
        {
            resHeaders = "HTTP/1.1 403 Forbidden\r\nContent-Type: text/html\r\n\r\n";
            resBody = "<html><body><h1>Blocked</h1><p>" + THREAT + " was found in " + fileName
                + ".</p><!-- (virus=" + THREAT + ") --></body></html>";
        }
        reply.append("Encapsulated: res-hdr=0, res-body=").append(resHeaders.length()).append("\r\n\r\n")
            .append(resHeaders);
        if (!resBody.isEmpty())
        {
            reply.append(Integer.toHexString(resBody.length())).append("\r\n").append(resBody).append("\r\n");
        }
        write(out, reply.append("0\r\n\r\n").toString());
    }

    /** Reads chunks up to the zero chunk; returns whether that chunk carried "ieof". */
    private static boolean readChunks(InputStream in, OutputStream body) throws IOException
    {
        while (true)
        {
            String sizeLine = readLine(in);
            if (sizeLine == null)
            {
                throw new IOException("end of stream inside the body");
            }
            int size = Integer.parseInt(sizeLine.split(";")[0].trim(), 16);
            if (size == 0)
            {
                readLine(in);
                return sizeLine.contains("ieof");
            }
            body.write(in.readNBytes(size));
            readLine(in);
        }
    }

    /** Reads "Name: value" lines up to the blank line, keyed by lower-case name. */
    private static Map<String, String> readHeaders(InputStream in) throws IOException
    {
        Map<String, String> headers = new HashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty())
        {
            int colon = line.indexOf(':');
            if (colon > 0)
            {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    /** Reads one CRLF-ended line without its end, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1)
        {
            if (b == '\n')
            {
                String text = line.toString(StandardCharsets.ISO_8859_1);
                return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
            }
            line.write(b);
        }
        return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream out, String text) throws IOException
    {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
