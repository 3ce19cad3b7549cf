package org.jivesoftware.antivirus.icap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface for building <code>DataSource</code> instances.
 */
public interface DataSourceBuilder
{

    /**
     * Returns an OutputStream which will build a DataSource
     *
     * @return An OutputStream to write to
     * @throws IOException If there is an error returning the stream
     */
    public OutputStream getOutputStream() throws IOException;

    /**
     * Returns a DataSource
     *
     * @return The Datasource
     */
    public DataSource finish();
}
