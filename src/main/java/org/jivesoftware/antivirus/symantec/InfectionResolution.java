/*
 * A fixed set of resolution values, each registered under its numeric code. getResolution turns
 * the Resolution field of an X-Infection-Found header into a shared instance, which callers
 * compare with ==.
 */
package org.jivesoftware.antivirus.symantec;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the action taken for an infected file.
 */
public class InfectionResolution {

    /**
     * This map must stay declared above the constants, because static fields initialise in textual
     * order and each constructor call puts an entry into it.
     */
    private static Map valueMap = new HashMap();

    public static final InfectionResolution NOT_FIXED = new InfectionResolution("Not Fixed", "0");
    public static final InfectionResolution FIXED = new InfectionResolution("Fixed", "1");
    public static final InfectionResolution BLOCKED = new InfectionResolution("Blocked", "2");

    private String name;

    private InfectionResolution(String name, String value) {
        this.name = name;
        valueMap.put(value, this);
    }

    public String toString() {
        return name;
    }
    
    /**
     * Exact string lookup: any code other than "0", "1" or "2" returns null.
     */
    public static InfectionResolution getResolution(String value) {
        return (InfectionResolution)valueMap.get(value);
    }
}
