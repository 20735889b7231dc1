// Stand-in for the hosting platform's node extension (not part of the tiered store); only the members this code calls.
package com.hazelcast.instance.impl;

import com.hazelcast.license.domain.License;

/**
 * The member's license and its memory checker.
 */
public class EnterpriseNodeExtension implements NodeExtension {

    private final License license;
    private final LicenseMemoryChecker licenseMemoryChecker;

    public EnterpriseNodeExtension(License license) {
        this.license = license;
        this.licenseMemoryChecker = new LicenseMemoryChecker(license);
    }

    public License getLicense() {
        return license;
    }

    public LicenseMemoryChecker getLicenseMemoryChecker() {
        return licenseMemoryChecker;
    }
}
