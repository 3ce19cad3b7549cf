/*
 * DataSource backed by a file on disk. It opens one shared FileInputStream lazily on first use, so
 * reads continue across calls. print writes only the file's path, and clone gives a copy that
 * reopens the file from the start.
 */
package org.jivesoftware.antivirus.icap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DataSource implementation backed by a file
 */
public class FileDataSource implements DataSource
{

    private File file;
    private FileInputStream in;

    /**
     * Creates a File DataSource that points to the passed file
     */
    protected FileDataSource(File file)
    {
        // Only the reference is stored; the file is not opened or checked until getInputStream.
        this.file = file;
    }

    /*
    * (non-Javadoc)
    * @see org.jivesoftware.antivirus.icap.DataSource#getInputStream()
    */
    public InputStream getInputStream() throws IOException
    {
        // The open-file errors surface here, on first use, and not when the object is constructed.
        if (in == null)
        {
            in = new FileInputStream(file);
        }
        return in;
    }

    /*
    * (non-Javadoc)
    * @see org.jivesoftware.antivirus.icap.DataSource#getLength()
    */
    public int getLength()
    {
        // File.length returns 0 for a missing file, so sendRequest then treats the body as smaller
        // than any preview size.
        return (int) file.length();
    }

    /*
    * (non-Javadoc)
    * @see org.jivesoftware.antivirus.icap.DataSource#print(java.io.OutputStream)
    */
    public void print(OutputStream out) throws IOException
    {
        // Logs the canonical path instead of the contents, to keep file data out of debug output.
        out.write("File[".getBytes());
        out.write(file.getCanonicalPath().getBytes());
        out.write("]\r\n\r\n".getBytes());
    }

    public Object clone() throws CloneNotSupportedException
    {
        FileDataSource fds = (FileDataSource) super.clone();
        fds.file = file;
        // The File is shared, and the stream is reset so that the clone opens its own stream from
        // the start.
        fds.in = null;
        return fds;
    }
}
