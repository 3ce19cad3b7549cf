/*
 * Type-safe enumeration of the three outcomes a scan can report for the data. The private
 * constructor makes UNMODIFIED, MODIFIED and BLOCKED the only instances, so callers can compare
 * them with == instead of equals.
 */
package org.jivesoftware.antivirus;

/**
 * The state of the data after scanning
 */
public class DataState
{
    /**
     * The data was not modified
     */
    public static final DataState UNMODIFIED = new DataState("Unmodified");

    /**
     * The data was modified
     */
    public static final DataState MODIFIED = new DataState("Modified");

    /**
     * The file was blocked
     */
    public static final DataState BLOCKED = new DataState("Blocked");

    private String name;

    private DataState(String name)
    {
        this.name = name;
    }

    /**
     * Returns the name of this status type.
     *
     * @return the name of the status type.
     */
    public String toString()
    {
        // Gives the label passed to the constructor; ScanResult.toString prints it through this
        // method.
        return name;
    }
}
