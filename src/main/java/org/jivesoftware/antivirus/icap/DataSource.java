package org.jivesoftware.antivirus.icap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The DataSource abstraction for providing access and storage of data in the system
 */
public interface DataSource extends Cloneable
{

    /**
     * Returns the InputStream to read from this data source
     *
     * @return The InputStream to read from this data source
     * @throws IOException
     */
    public InputStream getInputStream() throws IOException;

    /**
     * Returns the length of the data
     *
     * @return The length of the data or -1 if unknown
     */
    public int getLength();

    /**
     * Prints the data source to an output stream for logging or debugging
     *
     * @param out The output stream to write to
     * @throws IOException
     */
    public void print(OutputStream out) throws IOException;

    /**
     * Makes a copy of the DataSource
     */
    public Object clone() throws CloneNotSupportedException;
}
