/*
 * Checked exception for scan and factory failures. It can carry a VirusScanIOException so that the
 * server's detailed message stays available through getDetailedMessage.
 */
package org.jivesoftware.antivirus;

/**
 * Generic exception for virus scanning errors
 */
public class VirusScanException extends Exception
{
    VirusScanIOException ioEx;

    public VirusScanException()
    {
    }

    public VirusScanException(String msg)
    {
        super(msg);
    }

    public VirusScanException(String s, Throwable throwable)
    {
        super(s, throwable);
    }

    public VirusScanException(Throwable throwable)
    {
        super(throwable);
    }

    /**
     * Overloads are chosen at compile time, so a VirusScanIOException passed under the static type
     * Throwable uses the Throwable constructor instead, leaves ioEx null and loses the detailed
     * message.
     */
    public VirusScanException(VirusScanIOException e)
    {
        super(e);
        ioEx = e;
    }

    public String getDetailedMessage()
    {
        if (ioEx == null)
            return null;

        return ioEx.getDetailedMessage();
    }
}
