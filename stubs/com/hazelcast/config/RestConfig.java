// Stand-in for the hosting platform's REST service configuration (not part of the tiered store); only the members this code calls.
package com.hazelcast.config;

/**
 * Configuration of the REST service of a member.
 */
public class RestConfig {

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
