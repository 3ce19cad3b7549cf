/*
 * Serves as a minimal ICAP server for the failure tests. One daemon thread accepts connections and
 * gives each its own daemon thread running serve. That loop reads lines until the client closes.
 * It answers an OPTIONS line with the scripted option headers, and answers a RESPMOD line with the
 * fixed reply before shutting its output. Every other line, including RESPMOD headers and body
 * chunks, is read and ignored. Closing the server socket ends the accept loop.
 */
package org.jivesoftware.antivirus;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A few lines of ICAP server on the loopback address for the tests: it answers and counts OPTIONS
 * requests with the given header lines, and answers any other request with a fixed text, then ends
 * its output; with no text, it never answers.
 */
public class ScriptedIcapServer implements Closeable
{
    /**
     * Counts OPTIONS requests across all connections. An AtomicInteger is used because each
     * connection runs on its own thread.
     */
    public final AtomicInteger optionsRequests = new AtomicInteger();
    /**
     * Port 0 picks a free port; the backlog is 50 and the socket is bound to the loopback address
     * only.
     */
    private final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final String options;
    private final String reply;

    public ScriptedIcapServer(String options, String reply) throws IOException
    {
        this.options = options;
        this.reply = reply;
        // Closing serverSocket makes accept throw an IOException, which ends this loop and its
        // thread.
        daemon(() -> {
            try
            {
                while (true)
                {
                    Socket socket = serverSocket.accept();
                    daemon(() -> serve(socket));
                }
            }
            catch (IOException e)
            {
                // closed
            }
        });
    }

    private static void daemon(Runnable task)
    {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException
    {
        serverSocket.close();
    }

    private void serve(Socket socket)
    {
        try (Socket s = socket)
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            String line;
            while ((line = in.readLine()) != null)
            {
                if (line.startsWith("OPTIONS "))
                {
                    while (!in.readLine().isEmpty())
                    {
                    }
                    optionsRequests.incrementAndGet();
                    // Each line in options must already end with CRLF, because it is inserted
                    // unchanged before the Encapsulated line and the blank line.
                    out.write(("ICAP/1.0 200 OK\r\n" + options + "Encapsulated: null-body=0\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                }
                else if (line.startsWith("RESPMOD ") && reply != null)
                {
                    // Shutting down the output right after the reply lets the client see end of
                    // stream, even when the scripted reply is cut off mid-line. With a null reply,
                    // RESPMOD gets no answer at all.
                    out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                    s.shutdownOutput();
                }
            }
        }
        catch (IOException e)
        {
            // the client went away
        }
    }
}
