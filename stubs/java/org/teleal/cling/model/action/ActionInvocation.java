/*
 * Small replacement for the Cling UPnP library (not served): an action with its input and output values.
 */
package org.teleal.cling.model.action;

import org.teleal.cling.model.meta.Action;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores inputs and outputs under any name without checking them against the action's arguments,
 * unlike Cling, which rejects an argument name the action does not declare.
 */
public class ActionInvocation {

    private final Action mAction;
    private final Map<String, Object> mInputs = new LinkedHashMap<String, Object>();
    private final Map<String, ActionArgumentValue> mOutputs = new LinkedHashMap<String, ActionArgumentValue>();

    public ActionInvocation(Action action) {
        mAction = action;
    }

    public Action getAction() {
        return mAction;
    }

    public void setInput(String name, Object value) {
        mInputs.put(name, value);
    }

    public Map<String, Object> getInputMap() {
        return mInputs;
    }

    public void setOutput(String name, String value) {
        mOutputs.put(name, new ActionArgumentValue(value));
    }

    public ActionArgumentValue getOutput(String name) {
        return mOutputs.get(name);
    }

    public Map<String, ActionArgumentValue> getOutputMap() {
        return mOutputs;
    }
}
