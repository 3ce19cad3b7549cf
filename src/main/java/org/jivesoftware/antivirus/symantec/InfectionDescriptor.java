/*
 * Parses the value of an X-Infection-Found header into a type, a resolution and a threat name, and
 * prints them in readable form. The constructor is the only parser.
 * SymantecIcapResponse.getInfectionDescriptor calls it once per response and caches the result,
 * and SymantecScanResult reads the resolution and threat. Numeric codes become shared objects
 * through the lookup tables of InfectionType and InfectionResolution.
 */
package org.jivesoftware.antivirus.symantec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Describes Symantec-specific information about a detected virus infection.<p>
 *
 * Symantec's software returns infection information in an HTTP-formatted ICAP
 * response header.  The format for the header is as follows:
 *
 * <p class="story"><blockquote>X-Infection-Found: Type=x; Resolution=y; Threat=z<br>
 * Type (numeric value)<br>
 * &nbsp; &nbsp; &nbsp; 0 - Virus, Trojan Horse etc.<br>
 * &nbsp; &nbsp; &nbsp; 1 - Mail Policy<br>
 * &nbsp; &nbsp; &nbsp; 2 - Container<br>
 * Resolution (numeric value)<br>
 * &nbsp; &nbsp; &nbsp; 0 - Not-fixed<br>
 * &nbsp; &nbsp; &nbsp; 1 - Repaired<br>
 * &nbsp; &nbsp; &nbsp; 2 - Deleted<br>
 * Threat (string)<br>
 * &nbsp; &nbsp; &nbsp; The threat name.<br>
 * The following shows an example of\r\n<br>
 * X-Infection-Found: Type=0;Resolution=0;Threat=W32.Nimda.A&#064;mm<br>
 */
public class InfectionDescriptor {

    /**
     * Stays null when the header has no Type pair, or when its code is not "0", "1" or "2".
     */
    private InfectionType type;
    private InfectionResolution resolution;
    private String threat;

    public InfectionDescriptor(String value) {
	// Each pair is trimmed after splitting, so "Type=0;Resolution=0" and "Type=0; Resolution=0"
	// parse alike. Unknown keys are skipped, and an empty pair matches nothing.
	String[] pairs = value.split(";");
	for (int i = 0; i < pairs.length; i++) {
	    // Only kv[1] is kept, so "Threat=a=b" gives the threat "a". A matching key with no '=' has
	    // no kv[1] and throws ArrayIndexOutOfBoundsException.
	    String[] kv = pairs[i].trim().split("=");
	    if (kv[0].equals("Type")) {
		 type = InfectionType.getType(kv[1]);
	    }
	    else if (kv[0].equals("Resolution")) {
		 resolution = InfectionResolution.getResolution(kv[1]);
	    }
	    else if (kv[0].equals("Threat")) {
		 threat = kv[1];
	    }
	}
    }

    /**
     * Type indicates the type of the detected infection.  Possible values include Virus, Trojan Horse, and Mail Policy.
     */
    public void setType(InfectionType type) {
	this.type = type;
    }

    /**
     * Type indicates the type of the detected infection.  Possible values include Virus, Trojan Horse, and Mail Policy.
     */
    public InfectionType getType() {
	return type;
    }

    /**
     * Resolution indicates the action taken for the infected file.  Possible values include Not fixed, Repaired, and Deleted.
     */
    public void setResolution(InfectionResolution resolution) {
	this.resolution = resolution;
    }

    /**
     * Resolution indicates the action taken for the infected file.  Possible values include Not fixed, Repaired, and Deleted.
     */
    public InfectionResolution getResolution() {
	return resolution;
    }

    /**
     * The name of the infection.
     */
    public void setThreat(String threat) {
	this.threat = threat;
    }

    /**
     * The name of the infection.
     */
    public String getThreat() {
	return threat;
    }

    /**
     * Writes the toString form followed by CRLF, using the platform default charset.
     */
    public void print(OutputStream out) throws IOException {
	out.write(toString().getBytes());
	out.write("\r\n".getBytes());
    }

    /**
     * Uses the toString names of the lookup objects, for example "InfectionDescriptor[Type=Virus;
     * Resolution=Not Fixed; Threat=x]". Fields that were never set print as null.
     */
    public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append("InfectionDescriptor[Type=").append(type);
	sb.append("; Resolution=").append(resolution);
	sb.append("; Threat=").append(threat).append(']');

	return sb.toString();
    }
}
