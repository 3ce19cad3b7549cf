/*
 * Body of an ICAP message, held in a DataSource chosen by the constructor. Outgoing data is
 * written in HTTP chunked encoding, either as a limited preview or in full, both from the same
 * source stream so the two calls send consecutive bytes. read parses an incoming chunked body into
 * a builder from DataSourceBuilderFactory and then replaces the DataSource with the result.
 */
package org.jivesoftware.antivirus.icap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility for handling the body of an ICAP request and response.  The body can be constructed from various
 * DataSource implementations.
 */
public class IcapBody
{

    private DataSource dataSource;

    /**
     * Creates a new IcapBody instance.
     */
    public IcapBody()
    {
    }

    /**
     * Creates a new IcapBody instance from an InputStream
     *
     * @param in The InputStream to use as the body data
     */
    public IcapBody(InputStream in)
    {
        setDataSource(new InputStreamDataSource(in));
    }

    /**
     * Creates a new IcapBody instance from an array of bytes
     *
     * @param data The array of bytes to use as the body data
     */
    public IcapBody(byte[] data)
    {
        setDataSource(new ByteArrayDataSource(data));
    }

    /**
     * Creates a new IcapBody instance from a File
     *
     * @param file The File to be used for the body data
     * @throws IOException If the file could not be opened for reading
     */
    public IcapBody(File file) throws IOException
    {
        // The constructor declares IOException, but the file is opened only when its stream is
        // first read.
        setDataSource(new FileDataSource(file));
    }

    /**
     * Sets the DataSource for this body
     *
     */
    protected void setDataSource(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    /**
     * Gets the DataSource for this body
     *
     * @return the DataSource for this body
     */
    public DataSource getDataSource()
    {
        return this.dataSource;
    }

    /**
     * Returns the length of this body by proxying through to the DataSource
     *
     * @return the length of this body.
     */
    public int getLength()
    {
        // Returns whatever the source reports, so -1 means the length is unknown.
        return dataSource.getLength();
    }

    /**
     * Writes a preview of the body to an OutputStream
     *
     * @param out     An OutputStream to write to
     * @param preview The length of the preview to send through the Stream
     * @throws IOException
     */
    protected void writePreview(OutputStream out, int preview) throws IOException
    {
        byte buf[] = new byte[1024];
        int count = 0;
        int len;
        while (count < preview)
        {
            // A read can return fewer bytes than asked, so count tracks what has been sent; each
            // pass asks for at most the remaining preview or 1024 bytes.
            len = dataSource.getInputStream().read(buf, 0, Math.min(preview - count, buf.length));
            if (len == -1)
            {
                // The source ran out before the preview was full, so the "ieof" extension on the
                // zero chunk tells the server that no more data follows.
                out.write("0; ieof\r\n\r\n".getBytes());
                out.flush();
                return;
            }
            // Each chunk is its length in hex, CRLF, the data and CRLF. A preview of 1500 gives
            // "400" with 1024 bytes, then "1dc" with 476 bytes, then the zero chunk.
            out.write(Integer.toHexString(len).getBytes());
            out.write("\r\n".getBytes());
            out.write(buf, 0, len);
            out.write("\r\n".getBytes());
            count += len;
        }
        // A plain zero chunk ends the preview without ieof, so the server may answer 100 and ask
        // for the rest.
        out.write("0\r\n\r\n".getBytes());
        out.flush();
    }

    /**
     * Writes the entire body to an OutputStream
     *
     * @param out An OutputStream to write to
     * @throws IOException
     */
    protected void writeBody(OutputStream out) throws IOException
    {
        byte buf[] = new byte[1024];
        int len;
        // Continues from the stream's current position, so after a preview only the unsent bytes
        // go out. Unlike writePreview, this method does not flush.
        while ((len = dataSource.getInputStream().read(buf)) != -1)
        {
            out.write(Integer.toHexString(len).getBytes());
            out.write("\r\n".getBytes());
            out.write(buf, 0, len);
            out.write("\r\n".getBytes());
        }
        out.write("0\r\n\r\n".getBytes());
    }


    /**
     * Reads an IcapBody from an InputStream.
     *
     * @param in the InputStream to read the body from
     * @throws IOException
     */
    protected void read(InputStream in) throws IOException
    {
        // DataInputStream adds no buffering, so readLine on in and dis.read share one stream
        // position.
        DataInputStream dis = new DataInputStream(in);

        // The builder decides whether the body is stored in memory or in a temporary file.
        DataSourceBuilder builder = DataSourceBuilderFactory.createBuilder();
        OutputStream out = builder.getOutputStream();
        byte[] buf = new byte[1024];

        try
        {
            while (true)
            {
                String hex = readLine(in);
                String chunkHead = hex;
                // A chunk size may carry extensions after ";", for example "1a; ext", so only the
                // part before the first ";" is parsed, giving 26.
                if (chunkHead.indexOf(";") >= 0)
                {
                    chunkHead = chunkHead.split(";")[0];
                }
                // Non-hex text makes parseInt throw NumberFormatException, which stops the read.
                int len = Integer.parseInt(chunkHead, 16);
                if (len < 0)
                    throw new IOException("Invalid chunk size: " + hex);
                // The zero-size chunk ends the body, and the line read below consumes the blank
                // line after it.
                if (len == 0)
                {
                    // last chunk
                    readLine(in);
                    break;
                }
                int remaining = len;
                // Copies exactly len bytes in blocks of at most 1024, and stops with EOFException
                // if the stream ends inside a chunk.
                while (remaining > 0)
                {
                    int n = dis.read(buf, 0, Math.min(remaining, buf.length));
                    if (n == -1)
                        throw new EOFException();
                    out.write(buf, 0, n);
                    remaining -= n;
                }
                // skip the CRLF after the chunk data
                in.read();
                in.read();
            }
            out.flush();
        }
        finally
        {
            // The builder's stream is closed before finish so that all written bytes are in place
            // when the DataSource is built, and also when the read fails, so no stream stays open.
            out.close();
        }
        // Replaces any DataSource this body held before, so the body now reads the received data.
        dataSource = builder.finish();
    }

    /**
     * Utility method for printing the body to an OutputStream
     *
     * @param out
     * @throws IOException
     */
    public void print(OutputStream out) throws IOException
    {
        dataSource.print(out);
    }

    private String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        int prev = -1;
        while (true)
        {
            // End of stream before CRLF throws EOFException instead of returning a partial line.
            c = in.read();
            if (c == -1)
                throw new EOFException();
            if (c == '\n' && prev == '\r')
                break;
            buf.write(c);
            prev = c;
        }
        byte[] bytes = buf.toByteArray();
        // A line ends only at CRLF, so a lone LF stays in the text. The CR was written into buf
        // before the LF was seen, which means buf always ends in CR; dropping the last byte
        // removes it, and an empty line gives "".
        return new String(bytes, 0, bytes.length - 1);
    }


}
