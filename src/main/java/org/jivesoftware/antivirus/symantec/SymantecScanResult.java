/*
 * Turns a parsed Symantec response into a generic ScanResult. Every violation name and infection
 * threat is recorded, the data state is derived from how each one was resolved, and any returned
 * body becomes the modified data.
 */
package org.jivesoftware.antivirus.symantec;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.antivirus.DataState;
import org.jivesoftware.antivirus.ScanResult;
import org.jivesoftware.antivirus.icap.IcapBody;

public class SymantecScanResult extends ScanResult {

    public SymantecScanResult(SymantecIcapResponse resp) throws IOException {
	IcapBody body = resp.getEncapsulatedBody();
	List violations = resp.getViolationDescriptors();
	// Once anything is left unfixed the state stays BLOCKED; a fixed item sets MODIFIED only while
	// nothing is blocked. For dispositions FIXED, NOT_FIXED, FIXED, the state goes MODIFIED, then
	// BLOCKED, and stays BLOCKED.
	boolean blocked = false;
	Iterator iter = violations.iterator();
	while (iter.hasNext()) {
	    ViolationDescriptor desc = (ViolationDescriptor)iter.next();
	    addViolation(desc.getViolationName());
	    // A null disposition from an unknown code is not FIXED, so it counts as blocking.
	    if (desc.getDisposition() == ViolationDisposition.FIXED) {
		if (!blocked) {
		    setDataState(DataState.MODIFIED);
		}
	    }
	    else {
		blocked = true;
		setDataState(DataState.BLOCKED);
	    }
	}
	InfectionDescriptor infection = resp.getInfectionDescriptor();
	if (infection != null) {
	    if (infection.getThreat() != null) {
		addViolation(infection.getThreat());
	    }
	    // An infection applies the same rule: only resolution code "1" counts as fixed, and
	    // anything else, including null, blocks.
	    if (infection.getResolution() == InfectionResolution.FIXED) {
		if (!blocked) {
		    setDataState(DataState.MODIFIED);
		}
	    }
	    else {
		blocked = true;
		setDataState(DataState.BLOCKED);
	    }
	}
	// With no violations, no infection and no body, the data state is left at whatever ScanResult
	// starts with.
	if (body != null) {
	    setModifiedData(body.getDataSource().getInputStream());
	}
    }
}
