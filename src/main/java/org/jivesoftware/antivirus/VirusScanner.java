package org.jivesoftware.antivirus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Interface for a VirusScanner
 */
public interface VirusScanner
{
    /**
     * Initializes the connection to the AntiVirus server
     *
     * @param host The hostname or IP address of the AntiVirus server
     * @param port The port
     * @throws Exception If the scanner could not be initialized
     */
    public void initialize(String host, int port) throws Exception;

    /**
     * Initializes the connection to the AntiVirus server
     *
     * @param serviceName The name of the service
     * @throws Exception If the scanner could not be initialized
     */
    public void initialize(String serviceName) throws Exception;


    /**
     * Scans the data referenced by the InputStream for viruses
     *
     * @param in The InputStream to scan
     * @return ScanResult describing the results of the scan
     * @throws IOException       If there was an error accessing the InputStream
     * @throws VirusScanException If there was a general error while scanning
     */
    public ScanResult scan(InputStream in) throws VirusScanException, IOException;

    /**
     * Scans the data referenced by the InputStream for viruses
     *
     * @param in          The InputStream to scan
     * @param description Textual description of the data
     * @return ScanResult describing the results of the scan
     * @throws IOException       If there was an error accessing the InputStream
     * @throws VirusScanException If there was an error while scanning
     */
    public ScanResult scan(InputStream in, String description) throws VirusScanException, IOException;


    /**
     * Scans the data passed for viruses
     *
     * @param data The byte array to scan
     * @return ScanResult describing the results of the scan
     * @throws IOException       If there was an error accessing the InputStream
     * @throws VirusScanException If there was an error while scanning
     */
    public ScanResult scan(byte[] data) throws VirusScanException, IOException;

    /**
     * Scans the data passed for viruses
     *
     * @param data        The byte array to scan
     * @param description Textual description of the data
     * @return ScanResult describing the results of the scan
     * @throws IOException       If there was an error accessing the InputStream
     * @throws VirusScanException If there was a general error while scanning
     */
    public ScanResult scan(byte[] data, String description) throws VirusScanException, IOException;

    /**
     * Scans the contents of the file
     *
     * @param file The file to scan
     * @return ScanResult describing the results of the scan
     * @throws IOException       If there was an error accessing the InputStream
     * @throws VirusScanException If there was a general error while scanning
     */
    public ScanResult scan(File file) throws VirusScanException, IOException;

    /**
     * Sets the timeout (in milliseconds) of the socket connection
     */
    public void setTimeout(int timeout);

    /**
     * Returns the socket connection timeout
     *
     * @return The timeout (in milliseconds) of the socket connection
     */
    public int getTimeout();

}
