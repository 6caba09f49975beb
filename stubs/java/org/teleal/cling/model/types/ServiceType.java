/*
 * Small replacement for the Cling UPnP library (not served): a service type, urn:NAMESPACE:service:TYPE:VERSION.
 */
package org.teleal.cling.model.types;

/**
 * Parses and compares service types; unlike Cling, valueOf does not validate its text, so a
 * malformed string throws ArrayIndexOutOfBoundsException or NumberFormatException.
 */
public class ServiceType {

    private final String mNamespace;
    private final String mType;
    private final int mVersion;

    public ServiceType(String namespace, String type) {
        this(namespace, type, 1);
    }

    public ServiceType(String namespace, String type, int version) {
        mNamespace = namespace;
        mType = type;
        mVersion = version;
    }

    /** Reads urn:NAMESPACE:service:TYPE:VERSION. */
    public static ServiceType valueOf(String text) {
        String[] parts = text.split(":");
        return new ServiceType(parts[1], parts[3], Integer.parseInt(parts[4]));
    }

    @Override
    public String toString() {
        return "urn:" + mNamespace + ":service:" + mType + ":" + mVersion;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceType && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
