/*
 * Builds a ready-to-use VirusScanner from a URI string. The scheme selects the path: ICAP URIs are
 * resolved through a static table that maps the URI path to a scanner class, and the other
 * supported scheme loads a connector class by name and initializes it with a service name. Each
 * scanner is created reflectively with its no-argument constructor and then initialized, and all
 * creation failures are reported as VirusScanException. The class only has static members, and the
 * table is filled once when the class is initialized.
 */
package org.jivesoftware.antivirus;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.antivirus.symantec.SymantecVirusScanner;
import org.jivesoftware.antivirus.trendmicro.TrendMicroVirusScanner;

/**
 * Factory that creates VirusScanner instances
 */
public class VirusScannerFactory
{
    /**
     * Maps an ICAP application path such as "/avscan" to a scanner class. It must be declared
     * before the static block, because static initializers run in textual order and the block
     * would otherwise put into a null map.
     */
    private static Map appClassMap = new HashMap();

    static
    {
        appClassMap.put("/avscan", SymantecVirusScanner.class);
        appClassMap.put("/interscan", TrendMicroVirusScanner.class);
    }

    public static boolean debugMode = false;

    private VirusScannerFactory()
    {
    }

    /**
     * Creates a new instance of a VirusScanner from a URI.
     *
     * @param uri The URI describing the location of the virus service (eg. icap://myhost:1344/avscan  or
     *            sap://My_Virus_Scanner).  Currently two protocols are supported:
     *            <ol>
     *            <li>icap:// - an ICAP Client is returned and must point to an icap server.
     *            <li>sap:// - A SAP Virus scanner service is returned, must use the name of the SAP Virus Service
     *            as the URL (eg. sap://My_Virus_Scanner).
     *            </ol>
     * @return An instance of a VirusScanner for this service
     * @throws VirusScanException If a VirusScanner could not be created
     */
    public static VirusScanner createVirusScanner(String uri) throws VirusScanException, URISyntaxException
    {
        // A malformed string throws URISyntaxException to the caller without wrapping. A URI with
        // no scheme has a null getScheme, matches neither test and ends in the "only ICAP or SAP"
        // exception.
        URI u = new URI(uri);

        if ("sap".equals(u.getScheme()))
        {
            return loadSapScanner(u);
        }
        else if ("icap".equals(u.getScheme()))
        {
            return loadIcapScanner(u);
        }
        else
        {
            throw new VirusScanException("only ICAP or SAP protocols supported");
        }
    }

    private static VirusScanner loadIcapScanner(URI u) throws VirusScanException
    {
        String host = u.getHost();
        int port = u.getPort();
        if (port == -1)
            port = 1344;

        Class klazz = classForApp(u.getPath());
        try
        {
            VirusScanner scanner = (VirusScanner) klazz.newInstance();
            scanner.initialize(host, port);
            return scanner;
        }
        catch (VirusScanIOException e)
        {
            // Uses the dedicated constructor so that getDetailedMessage on the thrown exception
            // returns the server detail from the IOException.
            throw new VirusScanException(e);
        }
        catch (Exception e)
        {
            // Any other failure, including a failed newInstance, a failed cast or an initialize
            // error, is reported under one message and keeps the original as its cause.
            VirusScanException ex = new VirusScanException("Factory creation failed");
            ex.fillInStackTrace();
            ex.initCause(e);
            throw ex;
        }
    }

    private static VirusScanner loadSapScanner(URI u) throws VirusScanException
    {
        try
        {
            String serviceName = u.getSchemeSpecificPart();
            if (serviceName == null || !serviceName.startsWith("//"))
            {
                throw new VirusScanException("Factory creation failed for SAP Scanner.  Must use 'sap://service_name'");
            }
            else
            {
                // Strips the leading "//" so that the service name becomes "My_Virus_Scanner".
                serviceName = serviceName.substring(2);
            }

            // The connector is loaded by name, so its class is needed only when this scheme is
            // actually used.
            Class klazz = Class.forName("com.sap.netweaver.coll.forums.vsi.VirusScannerConnector");
            VirusScanner scanner = (VirusScanner) klazz.newInstance();
            scanner.initialize(serviceName);
            return scanner;
        }
        catch (Exception e)
        {
            VirusScanException ex = new VirusScanException("Factory creation failed for SAP Scanner");
            ex.fillInStackTrace();
            ex.initCause(e);
            throw ex;
        }
    }

    private static Class classForApp(String app) throws VirusScanException
    {
        // A null from the map means the path is not one of the registered application paths; the
        // lookup is exact and case-sensitive.
        Class klazz = (Class) appClassMap.get(app);
        if (klazz == null)
            throw new VirusScanException("application not recognized");
        else
            return klazz;
    }
}
