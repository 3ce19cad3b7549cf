/*
 * Turns an ICAP response into a scan result. A 200 response is examined through the status line of
 * its first encapsulated HTTP header: a 403 status marks the data as blocked, and the virus name
 * is taken from the returned page. Any encapsulated body becomes the modified data. A 204 response
 * leaves the result as constructed.
 */
package org.jivesoftware.antivirus.trendmicro;

import java.io.DataInputStream;
import java.io.IOException;

import org.jivesoftware.antivirus.DataState;
import org.jivesoftware.antivirus.ScanResult;
import org.jivesoftware.antivirus.icap.DataSource;
import org.jivesoftware.antivirus.icap.IcapBody;
import org.jivesoftware.antivirus.icap.IcapResponse;

public class TrendMicroScanResult extends ScanResult {
    
    public TrendMicroScanResult(IcapResponse resp) throws IOException {

        if (resp.getCode().equals("200")) {
            String firstHeader = resp.getEncapsulatedResponseHeaders()[0];
            String[] statusParts = firstHeader.split(" ");
            // For a status line such as "HTTP/1.1 403 Forbidden", the second space-separated token
            // is "403".
            String code = statusParts[1];
            
            IcapBody body = resp.getEncapsulatedBody();
            if (code.equals("403")) {
                setDataState(DataState.BLOCKED);

                // the returned html page names the virus in a "<!-- (virus=...)" comment
                if (body != null) {
                    try {
                        // Reads from a clone, leaving the body's own data source for
                        // setModifiedData below.
                        DataSource source = (DataSource)body.getDataSource().clone();
                        int length = source.getLength();
                        byte[] buf = new byte[length];
                        DataInputStream dis = new DataInputStream(source.getInputStream());
                        dis.readFully(buf);
                        String text = new String(buf);
                        
                        int ind = text.indexOf("<!-- (virus=");
                        if (ind >= 0) {
                            // 12 is the length of "<!-- (virus=", so ind now points at the name's
                            // first character; "<!-- (virus=Foo)" yields "Foo".
                            ind = ind + 12;
                            int ind2 = text.indexOf(")",ind);
                            String virus = text.substring(ind,ind2);
                            addViolation(virus);
                        }
                    }
                    catch (CloneNotSupportedException exception) {
                    }
                }
            }
            
            if (body != null) {
                this.setModifiedData(body.getDataSource().getInputStream());
            }
        }
        else if (resp.getCode().equals("204")) {
        }

    }
    
}
