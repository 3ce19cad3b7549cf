/*
 * Stand-in for SAP's virus-scan connector, which can't be had here. VirusScannerFactory loads this
 * class by name for sap://Service_Name URIs. It scans the data itself, with the same detection as
 * the stand-in ICAP server: data holding the anti-virus test marker is blocked.
 */
package com.sap.netweaver.coll.forums.vsi;

import icapstub.IcapScanServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.jivesoftware.antivirus.DataState;
import org.jivesoftware.antivirus.ScanResult;
import org.jivesoftware.antivirus.VirusScanner;

public class VirusScannerConnector implements VirusScanner
{
    private String serviceName;
    private int timeout;

    public VirusScannerConnector()
    {
    }

    public void initialize(String host, int port) throws Exception
    {
        throw new UnsupportedOperationException("Use initialize(String serviceName) instead");
    }

    public void initialize(String serviceName) throws Exception
    {
        this.serviceName = serviceName;
    }

    public ScanResult scan(InputStream in) throws IOException
    {
        return scan(in.readAllBytes());
    }

    public ScanResult scan(InputStream in, String description) throws IOException
    {
        return scan(in);
    }

    public ScanResult scan(byte[] data)
    {
        return new ConnectorScanResult(IcapScanServer.isInfected(data));
    }

    public ScanResult scan(byte[] data, String description)
    {
        return scan(data);
    }

    public ScanResult scan(File file) throws IOException
    {
        return scan(Files.readAllBytes(file.toPath()));
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public int getTimeout()
    {
        return timeout;
    }

    private static class ConnectorScanResult extends ScanResult
    {
        ConnectorScanResult(boolean infected)
        {
            if (infected)
            {
                setDataState(DataState.BLOCKED);
                addViolation(IcapScanServer.THREAT);
            }
        }
    }
}
