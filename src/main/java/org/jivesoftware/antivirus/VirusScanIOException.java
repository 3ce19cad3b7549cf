/*
 * IOException that also carries a separate detailed message, set after construction and kept apart
 * from getMessage. It stays null until setDetailedMessage is called.
 */
package org.jivesoftware.antivirus;

import java.io.IOException;

/**
 * Subclass of IOException for virus scan exceptions where we have some detailed information.
 *
 */
public class VirusScanIOException extends IOException
{
    private String detailedMessage;

    public VirusScanIOException()
    {
    }

    public VirusScanIOException(String s)
    {
        super(s);
    }

    public String getDetailedMessage()
    {
        return detailedMessage;
    }

    public void setDetailedMessage(String detailedMessage)
    {
        this.detailedMessage = detailedMessage;
    }
}
