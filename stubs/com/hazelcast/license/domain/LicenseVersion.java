// Stand-in for the hosting platform's license format versions (not part of the tiered store); only the members this code calls.
package com.hazelcast.license.domain;

/**
 * Versions of the license format.
 */
public enum LicenseVersion {
    V5
}
