/*
 * Wraps a decoded MessagePack map and reads its entries by string key as typed Java values. Each
 * lookup turns the key into a raw MessagePack value, fetches the entry, and compares its type tag
 * with exactly one expected type. The get methods throw IOException when the key is missing or the
 * type differs. The opt methods instead return a fixed default: false, zero, the empty string, a
 * new empty array or map, or null for URLs. Dict's own methods only read the wrapped map.
 */
package com.velnemex.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.msgpack.type.ArrayValue;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;
import org.msgpack.type.ValueType;

public class Dict {
    // -- fields -----------------------------------------------------
    private MapValue value;
    
    // -- lifecycle --------------------------------------------------
    public Dict(MapValue value) {
        // Precondition: value must be non-null, because every method dereferences it without a
        // check.
        this.value = value;
    }
    
    // -- public methods ---------------------------------------------
    public boolean getBoolean(String key) throws IOException {
        
        ValueType vt = ValueType.BOOLEAN;
        // Keys are matched as raw byte-string values, so the map's keys must be raw values for any
        // lookup to succeed; a missing key gives null here.
        Value temp = value.get(ValueFactory.createRawValue(key));
        
        if (temp == null) {
            // The message embeds the string form of the whole map, so it can grow large for big
            // maps.
            throw new IOException("Key: " + key + " not found in value:" + value);
        }
        
        // The check is exact: a nil entry counts as present, but it fails here with a type error
        // rather than a not-found error.
        if (temp.getType() != vt) {
            throw new IOException(key + ": type : expected = " + vt + " obtained : " + temp.getType());
        }
        return temp.asBooleanValue().getBoolean();
    }

    public double getDouble(String key) throws IOException {

        // Only FLOAT entries are accepted, so an entry stored as an integer, such as 3, is
        // rejected with IOException rather than widened to 3.0.
        ValueType vt = ValueType.FLOAT;
        Value temp = value.get(ValueFactory.createRawValue(key));
        
        // Check if the key is present.
        if (temp == null) {
            throw new IOException("Key: " + key + " not found in value:" + value);
        }
        
        if (temp.getType() != vt) {
            throw new IOException(key + ": type : expected = " + vt + " obtained : " + temp.getType());
        }
        return temp.asFloatValue().getDouble();
    }

    public float getFloat(String key) throws IOException {

        ValueType vt = ValueType.FLOAT;
        Value temp = value.get(ValueFactory.createRawValue(key));

        // Check if the key is present.
        if (temp == null) {
            throw new IOException("Key: " + key + " not found in value:" + value);
        }        
        
        if (temp.getType() != vt) {
            throw new IOException(key + ": type : expected = " + vt + " obtained : " + temp.getType());
        }
        // This uses the same FLOAT check as getDouble, so both methods accept exactly the same
        // entries.
        return temp.asFloatValue().getFloat();
    }

    public int getInt(String key) throws IOException {
        ValueType vt = ValueType.INTEGER;
        Value temp = value.get(ValueFactory.createRawValue(key));
        
        if (temp == null) {
            throw new IOException("Key: " + key + " not found in value:" + value);
        }        

        if (temp.getType() != vt) {
            throw new IOException(key + ": type : expected = " + vt + " obtained : " + temp.getType());
        }
        return temp.asIntegerValue().getInt();
    }

    public ArrayValue getArray(String key) throws IOException {
        ValueType vt = ValueType.ARRAY;

        Value temp = value.get(ValueFactory.createRawValue(key));

        if (temp == null) {
            throw new IOException("Key: " + key + " not found in value:" + value);
        }        

        if (temp.getType() != vt) {
            throw new IOException(key + ": type : expected = " + vt + " obtained : " + temp.getType());
        }
        return temp.asArrayValue();
    }

    public MapValue getObject(String key) throws IOException {
        ValueType vt = ValueType.MAP;
        Value temp = value.get(ValueFactory.createRawValue(key));
        
        if (temp == null) {
            throw new IOException("Key: " + key + " not found in value:" + value);
        }        

        if (temp.getType() != vt) {
            throw new IOException(key + ": type : expected = " + vt + " obtained : " + temp.getType());
        }
        // Returns a MapValue, not a Dict; wrap it in new Dict(...) to use these typed getters on
        // the nested map.
        return temp.asMapValue();
    }

    public long getLong (String key) throws IOException {
        ValueType vt = ValueType.INTEGER;
        Value temp = value.get(ValueFactory.createRawValue(key));
        
        if (temp == null) {
            throw new IOException("Key: " + key + " not found in value:" + value);
        }
        if (temp.getType() != vt) {
            throw new IOException(key + ": type : expected = " + vt + " obtained : " + temp.getType());
        }
        // This uses the same INTEGER check as getInt, so any entry getInt accepts can also be read
        // here as a long.
        return temp.asIntegerValue().getLong();
    }
    
    public String getString (String key) throws IOException {
        ValueType vt = ValueType.RAW;
        Value temp = value.get(ValueFactory.createRawValue(key));
        
        if (temp == null) {
            throw new IOException("Key: " + key + " not found in value:" + value);
        }
        
        if (temp.getType() != vt) {
            throw new IOException("Key: " + key + " type expected = " + vt + " obtained : " + temp.getType());
        }
        // RAW is MessagePack's byte-string type; getString decodes it to a Java String.
        return temp.asRawValue().getString();
    }

    public URL getURL (String key ) throws IOException {
        URL toRet = null;
        try {
            // A missing or non-string key still throws IOException from getString, but a malformed
            // URL string yields null, so callers must handle both outcomes.
            toRet = new URL(getString(key));
        } catch(MalformedURLException e) {
            return null;
        }
        return toRet;
    }

    public URL optURL (String key) {
        URL toRet = null;
        try {
            // optString gives "" for a missing or non-string entry, and new URL("") throws
            // MalformedURLException, so each of those cases ends in null.
            toRet = new URL(optString(key));
        } catch(MalformedURLException e) {
            return null;
        }
        return toRet;
    }

    public boolean has(String key) {
        // This is true even when the key maps to nil, unlike isNull.
        return value.containsKey(ValueFactory.createRawValue(key));
    }
    
    /**
     * True when the key is absent or holds nil, as JSONObject.isNull.
     */
    public boolean isNull(String key) {
        Value temp = value.get(ValueFactory.createRawValue(key));
        return temp == null || temp.isNilValue();
    }

    public int length() {
        return value.size();
    }

    public boolean optBoolean (String key) {
        ValueType vt = ValueType.BOOLEAN;
        Value temp = value.get(ValueFactory.createRawValue(key));
        
        if (temp == null) {
            // Absent and wrongly typed entries both return false, so the result cannot be told
            // apart from a stored false; use has or isNull to tell them apart.
            return false;
        }
        
        if (temp.getType() != vt) {
            return false;
        }
        return temp.asBooleanValue().getBoolean();
    }
    
    public double optDouble (String key) {

        ValueType vt = ValueType.FLOAT;
        Value temp = value.get(ValueFactory.createRawValue(key));
        
        // Check if the key is present.
        if (temp == null) {
            // An integer entry also yields 0.0 here, since only FLOAT passes the type check.
            return 0.0;
        }
        
        if (temp.getType() != vt) {
            return 0.0;
        }
        return temp.asFloatValue().getDouble();
    }
        
    public float optFloat(String key) {

        ValueType vt = ValueType.FLOAT;
        Value temp = value.get(ValueFactory.createRawValue(key));
        
        // Check if the key is present.
        if (temp == null) {
            return 0f;
        }
        
        if (temp.getType() != vt) {
            return 0f;
        }
        return temp.asFloatValue().getFloat();
    }
    public int optInt (String key) {
        ValueType vt = ValueType.INTEGER;
        Value temp = value.get(ValueFactory.createRawValue(key));

        if (temp == null) {
            return 0;
        }

        if (temp.getType() != vt) {
            return 0;
        }
        return temp.asIntegerValue().getInt();
    }
    
    public long optLong (String key) {
        ValueType vt = ValueType.INTEGER;
        Value temp = value.get(ValueFactory.createRawValue(key));
        
        if (temp == null) {
            return 0;
        }
        if (temp.getType() != vt) {
            return 0;
        }
        return temp.asIntegerValue().getLong();
    }

    public String optString (String key) {
        ValueType vt = ValueType.RAW;
        Value temp = value.get(ValueFactory.createRawValue(key));
        
        if (temp == null) {
            // The empty-string default is what makes optURL fall through to null for missing keys.
            return "";
        }
        
        if (temp.getType() != vt) {
            return "";
        }
        return temp.asRawValue().getString();
    }

    public List<String> valueAsListOfStrings(String key) {
        List<String> toRet = new ArrayList<String>();
        try {
            // getArray throws for a missing or non-array key, which sends control to the
            // single-string fallback below.
            for (Value val: getArray(key)) {
                // Elements that are not raw values are skipped without notice, so an array such as
                // ["a", 1, "b"] yields [a, b].
                if (val.isRawValue()) {
                    toRet.add(val.asRawValue().getString());
                }
            }
        } catch (IOException e) {
            try {
                // The fallback treats a single string entry as a one-element list; if that also
                // fails, the exception is swallowed and an empty list is returned.
                toRet.add(getString(key));
            } catch (Exception e1){}
        }
        return toRet;
    }

    public ArrayValue optArray (String key){
        ValueType vt = ValueType.ARRAY;

        Value temp = value.get(ValueFactory.createRawValue(key));

        if (temp == null) {
            // A new empty array is returned instead of null, so callers can iterate the result
            // without a null check.
            return ValueFactory.createArrayValue();
        }

        if (temp.getType() != vt) {
            return ValueFactory.createArrayValue();
        }
        return temp.asArrayValue();
    }

    public MapValue optObject(String key){
        ValueType vt = ValueType.MAP;
        Value temp = value.get(ValueFactory.createRawValue(key));

        if (temp == null) {
            // In the same way, a new empty map stands in for a missing or non-map entry.
            return ValueFactory.createMapValue();
        }

        if (temp.getType() != vt) {
            return ValueFactory.createMapValue();
        }
        return temp.asMapValue();
    }
}
