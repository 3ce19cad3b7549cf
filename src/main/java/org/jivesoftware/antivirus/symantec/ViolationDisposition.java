/*
 * A fixed set of disposition values, each registered under its numeric code. SymantecIcapResponse
 * maps a disposition line to a shared instance, which SymantecScanResult compares with ==.
 */
package org.jivesoftware.antivirus.symantec;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a type of action taken by a scan engine to handle a policy violation.
 */
public class ViolationDisposition {

    /**
     * Declared before the constants because their constructors add to it during static
     * initialisation, which runs in textual order.
     */
    private static Map valueMap = new HashMap();

    public static final ViolationDisposition NOT_FIXED = new ViolationDisposition("Not Fixed", "0");
    public static final ViolationDisposition FIXED = new ViolationDisposition("Fixed", "1");
    public static final ViolationDisposition DELETED = new ViolationDisposition("Deleted", "2");

    private String name;

    private ViolationDisposition(String name, String value) {
        this.name = name;
        valueMap.put(value, this);
    }

    public String toString() {
        return name;
    }
    
    /**
     * Exact match, so callers trim the line first; unknown codes give null.
     */
    public static ViolationDisposition getDisposition(String value) {
        return (ViolationDisposition)valueMap.get(value);
    }
}
