// Stand-in for the hosting platform's phone-home parameter builder (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.util.phonehome;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gathers the parameters of a phone-home report, each name once, in the order they are added.
 */
public class PhoneHomeParameterCreator {

    private final Map<String, String> parameters = new LinkedHashMap<>();

    /**
     * @throws IllegalArgumentException if a parameter of that name is added already
     */
    public PhoneHomeParameterCreator addParam(String key, String value) {
        if (parameters.containsKey(key)) {
            throw new IllegalArgumentException("Parameter " + key + " is already added");
        }
        parameters.put(key, value);
        return this;
    }

    /**
     * @return the parameters by name, in the order they were added
     */
    public Map<String, String> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }
}
