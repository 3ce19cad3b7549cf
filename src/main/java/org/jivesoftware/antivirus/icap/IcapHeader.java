/*
 * Base class for the classes that name ICAP header fields as string constants, such as
 * SymantecIcapHeader for the fields a Symantec scan engine adds.
 */
package org.jivesoftware.antivirus.icap;

/**
 * Standard ICAP headers.
 */
public class IcapHeader {
}
