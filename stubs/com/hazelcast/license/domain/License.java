// Stand-in for the hosting platform's license (not part of the tiered store); only the members this code calls. It holds no license key.
package com.hazelcast.license.domain;

/**
 * What the license of the member allows. This one is not decoded from a key and holds none.
 */
public class License {

    private final boolean oem;
    private final LicenseVersion version;
    private final int allowedNativeMemorySize;
    private final int allowedTieredStoreSize;

    /**
     * @param allowedNativeMemorySize native memory the license allows per member, in gigabytes; 0 for no limit
     * @param allowedTieredStoreSize  tiered store memory the license allows per member, in gigabytes; 0 for no limit
     */
    public License(boolean oem, LicenseVersion version, int allowedNativeMemorySize, int allowedTieredStoreSize) {
        this.oem = oem;
        this.version = version;
        this.allowedNativeMemorySize = allowedNativeMemorySize;
        this.allowedTieredStoreSize = allowedTieredStoreSize;
    }

    /**
     * @return the license key; always {@code null}, as this license holds none
     */
    public String getKey() {
        // The platform's license returns and hashes the key it was decoded from; this stub holds
        // none.
        return null;
    }

    /**
     * @throws IllegalStateException always, as this license holds no key to hash
     */
    public String computeKeyHash() {
        throw new IllegalStateException("The license holds no key to hash");
    }

    public boolean isOem() {
        return oem;
    }

    public LicenseVersion getVersion() {
        return version;
    }

    /**
     * @return native memory the license allows per member, in gigabytes; 0 for no limit
     */
    public int getAllowedNativeMemorySize() {
        return allowedNativeMemorySize;
    }

    /**
     * @return tiered store memory the license allows per member, in gigabytes; 0 for no limit
     */
    public int getAllowedTieredStoreSize() {
        return allowedTieredStoreSize;
    }
}
