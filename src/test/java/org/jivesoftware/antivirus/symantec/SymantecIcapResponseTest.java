/*
 * Feeds Symantec ICAP reply headers to SymantecIcapResponse and checks how they are parsed.
 * X-Violations-Found is followed by four lines per violation: file name, violation name, id and
 * disposition code. X-Infection-Found carries Type, Resolution and Threat fields. The tests check
 * the printed form, and the ScanResult and DataState that SymantecScanResult derives from these.
 */
package org.jivesoftware.antivirus.symantec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.antivirus.DataState;
import org.junit.Test;

public class SymantecIcapResponseTest
{
    /**
     * Puts a fixed status line in front of the given header lines and a blank line after them, so
     * the headers end where a real reply's would.
     */
    static SymantecIcapResponse read(String headers) throws IOException
    {
        SymantecIcapResponse resp = new SymantecIcapResponse();
        resp.readHeaders(new ByteArrayInputStream(("ICAP/1.0 200 OK\r\n" + headers + "\r\n")
            .getBytes(StandardCharsets.ISO_8859_1)));
        return resp;
    }

    /** The DataState of a reply with one violation per disposition and, if given, an infection. */
    private static DataState state(String infectionResolution, String... dispositions) throws IOException
    {
        // For example, state(null, "1") builds "X-Violations-Found: 1" followed by f.exe,
        // W32.Test, 1 and the disposition 1.
        StringBuilder headers = new StringBuilder("X-Violations-Found: " + dispositions.length + "\r\n");
        for (String disposition : dispositions)
        {
            headers.append("f.exe\r\nW32.Test\r\n1\r\n").append(disposition).append("\r\n");
        }
        if (infectionResolution != null)
        {
            headers.append("X-Infection-Found: Type=0; Resolution=" + infectionResolution + "; Threat=W32.Test\r\n");
        }
        return new SymantecScanResult(read(headers.toString())).getDataState();
    }

    @Test
    public void readsViolationLinesAndInfection() throws IOException
    {
        // The second violation has an empty id line and disposition 9, which matches no
        // disposition. The spaces around " GREP: <SAMPLE_RULE> " are trimmed.
        SymantecIcapResponse resp = read("X-Violations-Found: 2\r\n"
            + "C:\\a.exe\r\n GREP: <SAMPLE_RULE> \r\nSAMPLE_RULE\r\n1\r\n"
            + "b.exe\r\nW32.Test\r\n\r\n9\r\n"
            + "X-Infection-Found: Type=0;Resolution=2;Threat=W32.Nimda.A@mm\r\n"
            + "ISTag: \"engine-1\"\r\n");

        List violations = resp.getViolationDescriptors();
        assertEquals(2, violations.size());
        ViolationDescriptor first = (ViolationDescriptor) violations.get(0);
        assertEquals("C:\\a.exe", first.getFileName());
        assertEquals("GREP: <SAMPLE_RULE>", first.getViolationName());
        assertEquals("SAMPLE_RULE", first.getViolationId());
        assertSame(ViolationDisposition.FIXED, first.getDisposition());
        ViolationDescriptor second = (ViolationDescriptor) violations.get(1);
        assertEquals("", second.getViolationId());
        assertNull(second.getDisposition());
        // the lines after the eight violation lines are headers again
        assertEquals("\"engine-1\"", resp.getHeader("ISTag"));
        // The GREP line has a colon but is read as a violation name, so it never becomes a header.
        assertNull(resp.getHeader("GREP"));

        InfectionDescriptor infection = resp.getInfectionDescriptor();
        assertSame(InfectionType.VIRUS, infection.getType());
        // Fields separated by ";" without spaces are also accepted. Type 0 maps to VIRUS and
        // Resolution 2 to BLOCKED.
        assertSame(InfectionResolution.BLOCKED, infection.getResolution());
        assertEquals("W32.Nimda.A@mm", infection.getThreat());

        // The violation names come first, in order, followed by the infection's threat, so a name
        // can appear twice.
        assertEquals(Arrays.asList("GREP: <SAMPLE_RULE>", "W32.Test", "W32.Nimda.A@mm"),
            new SymantecScanResult(resp).getViolations());
    }

    @Test
    public void printWritesHeadersInfectionAndViolations() throws IOException
    {
        // Disposition 2 prints as Deleted and 0 as Not Fixed; the ids are 1 and 7.
        SymantecIcapResponse resp = read("X-Violations-Found: 2\r\na.com\r\nEICAR-Test-File\r\n1\r\n2\r\n"
            + "b.com\r\nW32.Test\r\n7\r\n0\r\nX-Infection-Found: Type=0; Resolution=2; Threat=EICAR-Test-File\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resp.print(out);
        // X-Infection-Found is printed before X-Violations-Found even though the input had them
        // the other way round. The violation lines are not repeated among the headers but printed
        // in the descriptor list after the blank line.
        assertEquals("ICAP/1.0 200 OK\r\nX-Infection-Found: Type=0; Resolution=2; Threat=EICAR-Test-File\r\n"
            + "X-Violations-Found: 2\r\n\r\n"
            + "InfectionDescriptor[Type=Virus; Resolution=Blocked; Threat=EICAR-Test-File]\r\n"
            + "Violations[ViolationDescriptor[fileName=a.com;violationName=EICAR-Test-File;violationId=1;disposition=Deleted]; "
            + "ViolationDescriptor[fileName=b.com;violationName=W32.Test;violationId=7;disposition=Not Fixed]]\r\n\r\n",
            out.toString(StandardCharsets.ISO_8859_1));
        assertEquals("ScanResult[DataState=Blocked; Violations Found=EICAR-Test-File,W32.Test,EICAR-Test-File; "
            + "modifiedData=null]", new SymantecScanResult(resp).toString());
    }

    @Test
    public void fixedItemsModifyAndAnyOtherBlocksForGood() throws IOException
    {
        // With no violations and no infection the data is UNMODIFIED. A single fixed item
        // (disposition 1 or resolution 1) gives MODIFIED. Any other code, such as disposition 0
        // among 1s, disposition 2 beside resolution 1, or resolution 0 beside a fixed violation,
        // gives BLOCKED.
        assertSame(DataState.UNMODIFIED, state(null));
        assertSame(DataState.MODIFIED, state(null, "1"));
        assertSame(DataState.MODIFIED, state("1"));
        assertSame(DataState.BLOCKED, state(null, "1", "0", "1"));
        assertSame(DataState.BLOCKED, state("1", "2"));
        assertSame(DataState.BLOCKED, state("0", "1"));
    }
}
