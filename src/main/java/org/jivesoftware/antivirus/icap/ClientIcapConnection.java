/*
 * ICAP client over one socket that sends requests and parses responses. Callers must call connect,
 * then initOptions, before any other request: connect opens the streams, and initOptions stores
 * the server's OPTIONS headers, which sendRequest then reads to decide whether to send a preview.
 * sendRequest writes the headers and then the chunked body, as a preview followed by the remainder
 * after a 100 response, or in one pass. It then reads any encapsulated headers and body that the
 * response declares. The socket timeout can be set before or after connecting.
 */
package org.jivesoftware.antivirus.icap;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Map;

/**
 * ICAP Client.
 */
public class ClientIcapConnection
{
    /**
     * The Socket connection to the server
     */
    protected Socket socket;

    /**
     * The InputStream for reading data from the server
     */
    protected InputStream in;

    /**
     * The OutputStream for writing data to the server
     */
    protected OutputStream out;

    /**
     * The host of the server
     */
    protected String host;

    /**
     * The port of the host
     */
    protected int port;

    /**
     * The name of the application to use on the server (e.g. "/avscan")
     */
    protected String application;

    /**
     * Headers parsed from the server OPTIONS command
     */
    protected Map optionsHeaders;

    /**
     * The socket timeout in milliseconds
     */
    protected int timeout;


    /**
     * Creates a new ClientIcapConnection pointing to the default port (1344)
     *
     * @param host The host name or IP address
     */
    public ClientIcapConnection(String host)
    {
        // 1344 is the standard ICAP port, the same default that VirusScannerFactory applies.
        this(host, 1344);
    }

    /**
     * Creates a new ClientIcapConnection
     *
     * @param host The host name or IP address
     * @param port The port number
     */
    public ClientIcapConnection(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    /**
     * Sets the application name
     *
     * @param application The application name (e.g. "/avscan")
     */
    public void setApplication(String application)
    {
        this.application = application;
    }

    /**
     * Connects to the ICAP server
     *
     * @throws IOException If a socket could not be created
     */
    public void connect() throws IOException
    {
        socket = new Socket(host, port);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        // Only a positive timeout is applied here; with 0, the socket keeps its default of
        // blocking without limit.
        if (timeout > 0)
            socket.setSoTimeout(timeout);
    }

    /**
     * Returns whether the ICAP server is active
     *
     * @return whether the ICAP server is active
     */
    public boolean isActive()
    {
        // True only after connect and before close, because close nulls all three fields.
        return (socket != null && !socket.isClosed() && in != null && out != null);
    }

    /**
     * Closes the connection to the ICAP server
     */
    public void close()
    {
        // Each resource is closed in its own try, so a failure on one still lets the others close.
        // Nulling the fields makes a second close call do nothing.
        try
        {
            if (in != null)
            {
                in.close();
                in = null;
            }
        }
        catch (Exception e)
        {
        }

        try
        {
            if (out != null)
            {
                out.close();
                out = null;
            }
        }
        catch (Exception e)
        {
        }

        try
        {
            if (socket != null)
            {
                socket.close();
                socket = null;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sets the socket connection timeout (in milliseconds)
     * @param timeout The socket timeout (in milliseconds)
     * @throws SocketException If there was an error setting the timeout
     */
    public void setTimeout(int timeout) throws SocketException
    {
        // Stored so that connect can apply it later, and applied at once if a socket already
        // exists. A value of 0 means no timeout for the socket.
        this.timeout = timeout;
        if (socket != null)
            socket.setSoTimeout(timeout);
    }

    /**
     * Returns the socket timeout in milliseconds
     *
     * @return the socket timeout in milliseconds
     */
    public int getTimeout()
    {
        return timeout;
    }

    /**
     * Initializes the options headers by sending an OPTIONS request to the server
     *
     * @throws IOException If there is a problem sending the request to the server
     */
    public void initOptions() throws IOException
    {
        // The connection must already be open, since sendRequest writes to out and reads from in.
        IcapRequest req = newRequest();
        req.setMethod("OPTIONS");
        req.setHeader("Connection", "Keep-Alive");
        req.setHeader("Host", host);
        IcapResponse resp = sendRequest(req);
        // Replaces any earlier options; getOption and every non-OPTIONS sendRequest depend on this
        // having been called.
        optionsHeaders = resp.getHeaders();
    }

    /**
     * Returns the headers gotten from the OPTIONS request
     *
     * @return a Map of OPTIONS headers (header_name->header_value)
     * @see #initOptions()
     */
    public Map getOptionsHeaders()
    {
        return optionsHeaders;
    }

    /**
     * Returns the value of an OPTIONS header parameter
     *
     * @param name the parameter name
     * @return The value of the passed parameter
     */
    public String getOption(String name)
    {
        // Throws a NullPointerException if initOptions has not run, because optionsHeaders is
        // still null.
        return (String) getOptionsHeaders().get(name);
    }

    /**
     * Sends an ICAP request to the server
     *
     * @param req The ICAP request to send
     * @return The response to the request
     * @throws IOException If there is a problem sending the request to the server
     */
    public IcapResponse sendRequest(IcapRequest req) throws IOException
    {
        // Host and application are set again on every request, so a request object always carries
        // this connection's values.
        req.setHost(host);
        req.setApplication(application);

        IcapBody body = req.getEncapsulatedBody();

        IcapResponse resp = newResponse();

        // OPTIONS carries no body, so the body is not touched on this branch and may be null.
        if (req.getMethod().equals("OPTIONS"))
        {
            req.writeHeaders(out);
            resp.readHeaders(in);
        }
        else
        {
            // Example: the server advertises Preview 1024. A 500-byte body is below it, so preview
            // becomes null and the whole body is sent at once. A 5000-byte body sends "Preview:
            // 1024" with its first 1024 bytes. A body of unknown length (-1) always gets a 4-byte
            // preview.
            String preview = getOption("Preview");
            if (preview != null)
            {
                if (body.getLength() == -1)
                {
                    req.setHeader("Preview", "4");
                    preview = "4";
                }
                else if (body.getLength() < Integer.parseInt(preview))
                {
                    // The body is smaller than the advertised preview size, so no Preview header
                    // is sent and the else branch further down writes it in full.
                    preview = null;
                }
                else
                {
                    req.setHeader("Preview", preview);
                }
            }

            req.writeHeaders(out);

            // The preview and the rest of the body come from the same DataSource stream, so
            // writeBody continues after the preview bytes instead of sending them again.
            if (preview != null)
            {
                int previewLen = Integer.parseInt(preview);
                body.writePreview(out, previewLen);

                resp.readHeaders(in);
                // 100 tells the client to send the remainder. The interim response is discarded,
                // and the final one is read into a fresh object.
                if (resp.getCode().equals("100"))
                {
                    body.writeBody(out);
                    resp = newResponse();
                    resp.readHeaders(in);
                }
                else if (resp.getCode().equals("204"))
                {
                    // 204 means the server has no changes to send back, so no encapsulated section
                    // is parsed. Any other code falls through and is parsed as the final response.
                    return resp;
                }
            }
            else
            {
                body.writeBody(out);
                resp.readHeaders(in);
            }
        }

        String encap = resp.getHeader("Encapsulated");
        if (encap != null)
        {
            // For "res-hdr=0, res-body=137", indexOf finds the "body=" inside "res-body=", and the
            // number after it, 137, is the byte length of the encapsulated headers; the same holds
            // for "null-body=". parseInt takes everything to the end of the header, so "body=" must
            // be the last item.
            int ind = encap.indexOf("body=") + 5;
            int bodyIndex = Integer.parseInt(encap.substring(ind));
            if (bodyIndex < 0)
                throw new IOException("Invalid Encapsulated header: " + encap);

            // readBytes stops early at end of stream, so the array may be shorter than bodyIndex.
            byte[] encHeaderBuf = readBytes(in, bodyIndex);
            String[] hdrs = parseHeader(encHeaderBuf);

            // The encapsulated header lines go to the request or the response headers depending on
            // which kind the Encapsulated value names. If it names neither, they are dropped, but
            // any body is still read.
            if (encap.indexOf("req-hdr") >= 0)
                resp.setEncapsulatedRequestHeaders(hdrs);
            else if (encap.indexOf("res-hdr") >= 0)
                resp.setEncapsulatedResponseHeaders(hdrs);

            // A fresh IcapBody reads the chunked body into a builder from
            // DataSourceBuilderFactory, so the response body is held separately from the request
            // body. A null-body reply has no body to read.
            if (encap.indexOf("null-body") == -1)
            {
                body = newBody();
                body.read(in);
                resp.setEncapsulatedBody(body);
            }
        }

        return resp;
    }

    /**
     * Creates a new IcapRequest instance
     *
     * @return A new IcapRequest instance
     */
    protected IcapRequest newRequest()
    {
        // Protected factory methods so that a subclass can supply its own request, response or
        // body types to sendRequest.
        return new IcapRequest();
    }

    /**
     * Creates a new IcapResponse instance
     *
     * @return A new IcapResponse instance
     */
    protected IcapResponse newResponse()
    {
        return new IcapResponse();
    }

    /**
     * Creates a new IcapBody instance
     *
     * @return A new IcapBody instance
     */
    protected IcapBody newBody()
    {
        return new IcapBody();
    }

    /**
     * Reads up to len bytes in blocks of at most 1024. A short result means the stream ended
     * first; a len of 0 or less returns an empty array.
     */
    private byte[] readBytes(InputStream in, int len) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int remaining = len;
        while (remaining > 0)
        {
            int n = in.read(buf, 0, Math.min(remaining, buf.length));
            // End of stream ends the loop instead of throwing, so callers get what arrived.
            if (n == -1)
                break;
            bytes.write(buf, 0, n);
            remaining -= n;
        }
        return bytes.toByteArray();
    }

    private String[] parseHeader(byte[] buf) throws IOException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        BufferedReader br = new BufferedReader(new InputStreamReader(bais));
        ArrayList list = new ArrayList();
        String line;
        // BufferedReader splits on CR, LF or CRLF using the platform default charset. A header
        // block ending in "\r\n\r\n" gives a trailing empty string for the blank line.
        while ((line = br.readLine()) != null)
        {
            list.add(line);
        }
        return (String[]) list.toArray(new String[0]);
    }

}
