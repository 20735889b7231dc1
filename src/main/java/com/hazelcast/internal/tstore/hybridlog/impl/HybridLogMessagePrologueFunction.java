package com.hazelcast.internal.tstore.hybridlog.impl;

/**
 * Supplies the prologue of the log messages of a hybrid log, naming the log and the epoch.
 */
@FunctionalInterface
interface HybridLogMessagePrologueFunction {

    /**
     * Called each time a message is built, so its text may differ from one call to the next.
     */
    String prologue();
}
