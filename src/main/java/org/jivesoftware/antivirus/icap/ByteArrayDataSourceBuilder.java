/*
 * Collects written bytes in memory and turns them into a ByteArrayDataSource. getOutputStream must
 * be called before finish, because out is created only there.
 */
package org.jivesoftware.antivirus.icap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * DataSourceBuilder implementation that builds a byte array in memory
 */
public class ByteArrayDataSourceBuilder implements DataSourceBuilder
{
    ByteArrayOutputStream out;

    /*
    * (non-Javadoc)
    * @see org.jivesoftware.antivirus.icap.DataSourceBuilder#getOutputStream()
    */
    public OutputStream getOutputStream() throws IOException
    {
        if (out == null)
        {
            out = new ByteArrayOutputStream();
        }
        return out;
    }

    /*
    * (non-Javadoc)
    * @see org.jivesoftware.antivirus.icap.DataSourceBuilder#finish()
    */
    public DataSource finish()
    {
        // toByteArray copies the buffer, so bytes written after finish do not reach the returned
        // DataSource.
        return new ByteArrayDataSource(out.toByteArray());
    }

}
