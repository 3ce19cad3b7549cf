/*
 * Holds the outcome of one scan: a DataState, the names of the violations found and an optional
 * stream of replacement data. Subclasses fill it in through the protected setters and
 * addViolation, and callers read it through the public getters. The three parts are independent,
 * so hasModifiedData looks only at whether a stream was set and not at the DataState.
 */
package org.jivesoftware.antivirus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Result of a virus scan
 */
public abstract class ScanResult
{

    /**
     * Starts as UNMODIFIED, so a result that a subclass never updates reports untouched data.
     */
    private DataState dataState = DataState.UNMODIFIED;
    /**
     * Raw list that only addViolation fills, with Strings; it starts empty, so getViolationCount
     * is 0 until a violation is added.
     */
    private List violations = new ArrayList();
    private InputStream modifiedData;

    public ScanResult()
    {
    }

    /**
     * The state of the scanned data
     *
     * @return A DataState representing the status of the data after scanning
     */
    public DataState getDataState()
    {
        return dataState;
    }

    /**
     * Sets the state of the scanned data
     */
    protected void setDataState(DataState dataState)
    {
        this.dataState = dataState;
    }


    /**
     * @return True if the virus scanner modified the data
     */
    public boolean hasModifiedData()
    {
        // A result can be MODIFIED without data, or carry data under another state, because this
        // check looks only at the stream.
        return modifiedData != null;
    }

    /**
     * Returns an InputStream for the modified data
     *
     * @return an InputStream for the modified data.
     */
    public InputStream getModifiedData()
    {
        return modifiedData;
    }

    /**
     * Sets the modified data.
     */
    protected void setModifiedData(InputStream modifiedData)
    {
        this.modifiedData = modifiedData;
    }

    /**
     * Returns the number of viruses found
     *
     * @return The number of viruses found
     */
    public int getViolationCount()
    {
        return violations.size();
    }

    /**
     * Returns a List of names of violations and viruses found
     */
    public List getViolations()
    {
        // Callers get a read-only view backed by the live list: they cannot add to it, but they
        // see violations that a subclass adds later.
        return Collections.unmodifiableList(violations);
    }

    /**
     * Adds a violation to the result
     *
     * @param violation The name of the violation or virus
     */
    protected void addViolation(String violation)
    {
        violations.add(violation);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("ScanResult[DataState=").append(dataState);
        sb.append("; Violations Found=");
        // Example: with violations "A" and "B", a MODIFIED state and a stream set, this builds
        // "ScanResult[DataState=Modified; Violations Found=A,B; modifiedData=not null]". The first
        // name goes in without a comma so that commas appear only between names.
        if (violations.size() > 0)
        {
            sb.append(violations.get(0));
            for (int i = 1; i < violations.size(); i++)
            {
                sb.append(',').append(violations.get(i));
            }
        }
        else
        {
            sb.append("none");
        }
        sb.append("; modifiedData=");
        sb.append(modifiedData == null ? "null" : "not null");
        sb.append(']');
        return sb.toString();
    }
}
