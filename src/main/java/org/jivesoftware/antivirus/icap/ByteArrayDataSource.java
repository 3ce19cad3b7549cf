/*
 * In-memory DataSource over a byte array. It hands out a single shared read stream, so successive
 * reads continue where the last one stopped. print writes the raw bytes, and clone gives a copy
 * that shares the array but reads from the start.
 */
package org.jivesoftware.antivirus.icap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DataSource implementation that stores the data in memory
 */
public class ByteArrayDataSource implements DataSource
{
    private byte[] data;
    private ByteArrayInputStream in;

    /**
     * This is constructed by the ByteArrayDataSourceBuilder only
     *
     * @param data
     * @see ByteArrayDataSourceBuilder#finish()
     */
    protected ByteArrayDataSource(byte[] data)
    {
        this.data = data;
    }

    /*
    * (non-Javadoc)
    * @see org.jivesoftware.antivirus.icap.DataSource#getInputStream()
    */
    public InputStream getInputStream() throws IOException
    {
        // The stream is created once and then reused, so IcapBody.writePreview and writeBody read
        // consecutive parts of the data instead of starting over.
        if (in == null)
        {
            in = new ByteArrayInputStream(data);
        }
        return in;
    }

    /*
    * (non-Javadoc)
    * @see org.jivesoftware.antivirus.icap.DataSource#getLength()
    */
    public int getLength()
    {
        return data.length;
    }

    /*
    * (non-Javadoc)
    * @see org.jivesoftware.antivirus.icap.DataSource#print(java.io.OutputStream)
    */
    public void print(OutputStream out) throws IOException
    {
        // Writes the whole payload followed by two CRLFs, so that the next output in a log starts
        // after a blank line.
        out.write(data);
        out.write("\r\n\r\n".getBytes());
    }

    public Object clone() throws CloneNotSupportedException
    {
        ByteArrayDataSource bads = (ByteArrayDataSource) super.clone();
        // The array is shared rather than copied, which is safe only while neither copy changes
        // it. Resetting the stream makes the clone read from byte 0 no matter how far the original
        // has read.
        bads.data = data;
        bads.in = null;
        return bads;
    }
}
