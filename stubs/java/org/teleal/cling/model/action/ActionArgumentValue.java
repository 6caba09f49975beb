/*
 * Small replacement for the Cling UPnP library (not served): an output value of an action.
 */
package org.teleal.cling.model.action;

public class ActionArgumentValue {

    private final String mValue;

    public ActionArgumentValue(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
