package com.xk72.amf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes the objects that AMF object values are read into. A typed object keeps its class name
 * under the key "_explicitType".
 */
public class AMFObjectFactory {

    /**
     * A null class name gives an untyped object. LinkedHashMap keeps the properties in read order.
     */
    public Map<String, Object> createObject(String className) {
        Map<String, Object> object = new LinkedHashMap<String, Object>();
        if (className != null) {
            object.put("_explicitType", className);
        }
        return object;
    }

}
