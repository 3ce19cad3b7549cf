/*
 * A fixed set of infection types keyed by numeric code. InfectionDescriptor uses getType to map
 * the Type field of an X-Infection-Found header to one of the three shared instances, and toString
 * prints that instance's name.
 */
package org.jivesoftware.antivirus.symantec;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes a type of infection.<p>
 *
 * The following types are supported:<p>
 *
 * <ul><li>virus -- typical virus, Trojan Horse, or other type of malicious content.
 * <li>mail policy -- an attachment type that violates an administrator's mail policy,
 *      for example, an attachment of a certain type might not be allowed.
 * <li>container -- an container that holds multiple attachments and the number or
 *      allowable nested levels of attachments is exceeded.</ul>
 */
public class InfectionType {

    /**
     * This map must be declared before the constants, because static initialisation runs in
     * textual order and each constructor adds its code here.
     */
    private static Map valueMap = new HashMap();

    public static final InfectionType VIRUS = new InfectionType("Virus", "0");
    public static final InfectionType MAIL_POLICY = new InfectionType("Mail Policy", "1");
    public static final InfectionType CONTAINER = new InfectionType("Container", "2");

    private String name;

    private InfectionType(String name, String value) {
        this.name = name;
        valueMap.put(value, this);
    }

    public String toString() {
        return name;
    }
    
    /**
     * An unmatched code, such as " 0" with a leading space (the value after '=' is not trimmed) or
     * "3", gives null and leaves the descriptor's type null.
     */
    public static InfectionType getType(String value) {
        return (InfectionType)valueMap.get(value);
    }
}
