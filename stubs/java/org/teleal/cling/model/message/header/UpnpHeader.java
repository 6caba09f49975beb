/*
 * Small replacement for the Cling UPnP library (not served): a search target.
 */
package org.teleal.cling.model.message.header;

public abstract class UpnpHeader {

    public abstract String getString();
}
