/*
 * Example for callers of the library: creates the scanner that a URI names and scans each file
 * given after it, printing the file name with the ScanResult.
 *
 * Usage: ScanFiles <scanner-uri> <file>...   e.g. ScanFiles icap://localhost:1344/avscan a.txt
 */
import java.io.File;

import org.jivesoftware.antivirus.VirusScanException;
import org.jivesoftware.antivirus.VirusScanner;
import org.jivesoftware.antivirus.VirusScannerFactory;

public class ScanFiles
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("Usage: ScanFiles <scanner-uri> <file>...");
            System.exit(2);
        }
        try
        {
            VirusScanner scanner = VirusScannerFactory.createVirusScanner(args[0]);
            for (int i = 1; i < args.length; i++)
            {
                File file = new File(args[i]);
                System.out.println(file.getName() + ": " + scanner.scan(file));
            }
        }
        catch (VirusScanException e)
        {
            System.err.println(e.getMessage());
            System.err.println("Detail: " + e.getDetailedMessage());
            System.exit(1);
        }
    }
}
