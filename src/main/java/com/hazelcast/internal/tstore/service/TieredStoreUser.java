package com.hazelcast.internal.tstore.service;

/**
 * The kinds of data kept on the tiered store; the name of each is a directory of the device.
 */
public enum TieredStoreUser {
    /**
     * Renaming a constant changes TStoreUserId.toString, which prints its lower-case name.
     */
    MAP
}
