/*
 * Names the Symantec-specific ICAP header fields as string constants, added to those in
 * IcapHeader. Some come from the engine's OPTIONS reply: SymantecClientIcapConnection reads
 * Max-Connections and Options-TTL from it. Others arrive on scan replies.
 * SymantecIcapResponse.readHeaders takes each header key as the text before the first ": " and
 * compares it with String.equals, so X-Violations-Found must keep its exact case and spelling.
 * When that key matches, the count is followed by four bare lines per violation. X-Infection-Found
 * is looked up by name after the headers are read and parsed by InfectionDescriptor.
 */
package org.jivesoftware.antivirus.symantec;

import org.jivesoftware.antivirus.icap.IcapHeader;

/**
 * Symantec-specific ICAP headers.
 */
public class SymantecIcapHeader extends IcapHeader {

    public static final String METHODS = "Methods";

    public static final String TRANSFER_PREVIEW = "Transfer-Preview";

    public static final String TRANSFER_COMPLETE = "Transfer-Complete";

    /**
     * SymantecClientIcapConnection.getMaxConnections looks up the OPTIONS header of this name.
     */
    public static final String MAX_CONNECTIONS = "Max-Connections";

    /**
     * initOptions uses this as the key into optionsHeaders. Its value is parsed as a long number
     * of seconds and added to the current time to give the refresh deadline.
     */
    public static final String OPTIONS_TTL = "Options-TTL";

    public static final String X_AV_LICENSE = "X-AV-License";

    public static final String X_ALLOW_OUT = "X-Allow-Out";

    public static final String X_DEFINITION_INFO = "X-Definition-Info";

    public static final String SERVICE = "Service";

    public static final String SERVICE_ID = "Service-ID";

    public static final String X_OUTER_CONTAINER_IS_MIME = "X-Outer-Container-Is-Mime";

    /**
     * The ICAP header used to report infection information back to the ICAP
     * client. If an infection is discovered, the virus insertion engine must
     * add this header to the modified HTTP header section as well as to the
     * ICAP response header. The scan engine will use this information to
     * construct a virus violation descriptor. Once the information is recorded
     * in the violation descriptor it will be written to the access log. The
     * format of the header is as follows:
     * <pre>
     *     X-Infection-Found: Type=x; Resolution=y; Threat=z
     *
     *  Type (numeric value)
     *              0 - Virus, Trojan Horse etc.
     *              1 - Mail Policy
     *              2 - Container
     *  Resolution (numeric value)
     *              0 - Not-fixed
     *              1 - Repaired
     *              2 - Deleted
     *  Threat (string)
     *              The threat name.
     *
     *  The following is an example of a properly formatted infection
     *  report:
     *
     *  X-Infection-Found: Type=0;Resolution=0;Threat=W32.Nimda.A&#064;mm
     * </pre>
     */
    public static final String X_INFECTION_FOUND = "X-Infection-Found";

    /**
     * A header used to report policy violations back to the ICAP client.
     * When a policy violation is discovered, the virus insertion engine must
     * add this header to the modified HTTP header section as well as to the
     * ICAP response header.  The scan engine will use this information to
     * construct a policy violation descriptor. Once the information is recorded
     * in the violation descriptor it will be written to the access log. The
     * format of the header is as follows:
     * <pre>
     *     X-Violations-Found: n
     *
     *     Where n is a numeric value indicating the number of policy violations
     *     found. Each violation found should be listed immediately after the
     *     X-Violations-Found header. The following is an example of a properly
     *     formatted violation report:
     *
     *     X-Violations-Found: 1
     *     C:\mommy.exe
     *     GREP: &lt;SAMPLE_RULE&gt;
     *     SAMPLE_RULE
     *     0
     *
     *     Each violation entry (starting with the "X-Violations-Found:" header) should
     *     explain a single violation that was discovered while scanning the file. In the
     *     example above, the file "C:\mommy.exe" violated a policy because it contained
     *     some disallowed text.
     *     The sub-header entries for a violation should be provided as follows:
     *
     *     • Line X+1: Should contain the filename of the offending file.
     *     • Line X+2: Should describe the specific violation that was found. In general,
     *       this is a human-readable string.
     *     • Line X+3: Should describe the location or identifier for the specific policy
     *       violation that was found.
     *     • Line X+4: A numeric disposition value used to describe the action taken to
     *       remedy the violation. The following table describes the valid values:
     *       Disposition   Definition
     *             0       Not-fixed, the violation was not removed.
     *             1       Fixed, the violation was removed from the file.
     *             2       Deleted, the file containing the violation was deleted.
     * </pre>
     */
    public static final String X_VIOLATIONS_FOUND = "X-Violations-Found";
}
