/*
 * Holds one policy-violation entry from a Symantec reply. SymantecIcapResponse.readHeaders fills
 * it from four consecutive trimmed lines, in the order file name, violation name, id and
 * disposition. SymantecScanResult later reads the violation name and disposition. print gives a
 * one-line form used when a whole response is printed.
 */
package org.jivesoftware.antivirus.symantec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Describes a single policy violation returned by the scan engine.<p>
 */
public class ViolationDescriptor {

    private String fileName;
    private String violationName;
    private String violationId;
    /**
     * Null when the disposition line was not "0", "1" or "2"; SymantecScanResult then treats the
     * violation as not fixed and blocks the data.
     */
    private ViolationDisposition disposition;

    /**
     * Sets the filename of the offending file.
     */
    public void setFileName(String fileName) {
	this.fileName = fileName;
    }

    /**
     * Gets the filename of the offending file.
     */
    public String getFileName() {
	return fileName;
    }

    /**
     * Sets a human-readable string describing the specific violation that was found.
     */
    public void setViolationName(String violationName) {
	this.violationName = violationName;
    }

    /**
     * Gets a human-readable string describing the specific violation that was found.
     */
    public String getViolationName() {
	return violationName;
    }

    /**
     * Sets a string that describes the location or identifier for the specific policy violation
     * that was found. Can be empty.
     */
    public void setViolationId(String violationId) {
	this.violationId = violationId;
    }

    /**
     * Gets a string that describes the location or identifier for the specific policy violation
     * that was found. Can be empty.
     */
    public String getViolationId() {
	return violationId;
    }

    /**
     * The action taken to remedy the violation.
     */
    public void setDisposition(ViolationDisposition disposition) {
	this.disposition = disposition;
    }

    /**
     * The action taken to remedy the violation.
     */
    public ViolationDisposition getDisposition() {
	return disposition;
    }

    /**
     * Writes no line end; SymantecIcapResponse.print puts "; " between entries and closes the
     * list. Unset fields print as "null", and the bytes use the platform default charset.
     */
    public void print(OutputStream out) throws IOException {
	StringBuffer sb = new StringBuffer();
	sb.append("ViolationDescriptor[fileName=").append(fileName);
	sb.append(";violationName=").append(violationName);
	sb.append(";violationId=").append(violationId);
	sb.append(";disposition=").append(disposition).append(']');
	out.write(sb.toString().getBytes());
    }
}
