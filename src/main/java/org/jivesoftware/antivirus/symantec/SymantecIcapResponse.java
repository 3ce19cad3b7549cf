/*
 * Reads the headers of a Symantec scan reply, collecting policy-violation entries as they stream
 * past and parsing the infection header on demand. readHeaders must run before the getters,
 * because it fills the header map and the violation list. getViolationDescriptors exposes that
 * list read-only for SymantecScanResult to walk. getInfectionDescriptor parses the stored
 * X-Infection-Found value once and caches it.
 */
package org.jivesoftware.antivirus.symantec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.antivirus.icap.IcapResponse;

/**
 * Specialization of IcapResponse for the Symantec scan engine.
 */
public class SymantecIcapResponse extends IcapResponse {

    /**
     * This list is created with the object and is private, and no code here sets it to null.
     * SymantecScanResult iterates it without a null check.
     */
    private List violations = new ArrayList();
    private InfectionDescriptor infectionDescriptor;

    public void readHeaders(InputStream in) throws IOException {
	String line = readLine(in);
	parseFirstHeader(line);

	// an empty line marks the end of the headers
	while (!(line = readLine(in)).equals("")) {
	    // The key is the text before the first ": ". The value is the rest of the line, any
	    // further ": " included. A line with no ": " gets an empty value.
	    String[] parts = line.split(": ", 2);
	    String key = parts[0];
	    String value = "";
	    if (parts.length > 1)
		value = parts[1];
	    setHeader(key, value);
	    // Violation entries are not headers. The count is followed by four bare lines per entry:
	    // file name, violation name, id and disposition code. They are read here so the header
	    // loop never sees them; a count of 2, for example, consumes eight lines.
	    if (key.equals(SymantecIcapHeader.X_VIOLATIONS_FOUND)) {
		// A non-numeric count throws NumberFormatException out of readHeaders.
		int numViolations = Integer.parseInt(value);
		for (int i = 0; i < numViolations; i++) {
		    ViolationDescriptor desc = new ViolationDescriptor();
		    desc.setFileName(readLine(in).trim());
		    desc.setViolationName(readLine(in).trim());
		    desc.setViolationId(readLine(in).trim());
		    // An unknown disposition code leaves the disposition null.
		    desc.setDisposition(ViolationDisposition.getDisposition(readLine(in).trim()));
		    addViolation(desc);
		}
	    }
	}
    }

    protected void addViolation(ViolationDescriptor desc) {
	if (violations == null) {
	    violations = new ArrayList();
	}
	violations.add(desc);
    }

    public List getViolationDescriptors() {
	if (violations == null) {
	    return null;
	}
	return Collections.unmodifiableList(violations);
    }

    /**
     * Returns the information about an infection found in the ICAP response, or null
     * if the ICAP response did not contain the X-Infection-Found header.
     */
    public InfectionDescriptor getInfectionDescriptor() {
	// When the header is missing the cache stays null, so every call looks the header up again.
	if (infectionDescriptor == null) {
	    String str = getHeader(SymantecIcapHeader.X_INFECTION_FOUND);
	    if (str != null) {
		infectionDescriptor = new InfectionDescriptor(str);
	    }
	}
	return infectionDescriptor;
    }

    public void print(OutputStream out) throws IOException {
	super.print(out);
	if (getInfectionDescriptor() != null) {
	    getInfectionDescriptor().print(out);
	}
	// The size check guards the first iter.next(). Printing the first entry outside the loop puts
	// "; " only between entries.
	if (violations.size() > 0) {
	    out.write("Violations[".getBytes());
	    Iterator iter = violations.iterator();
	    ((ViolationDescriptor)iter.next()).print(out);
	    while (iter.hasNext()) {
		out.write("; ".getBytes());
		((ViolationDescriptor)iter.next()).print(out);
	    }
	    out.write("]\r\n\r\n".getBytes());
	}
    }
}
