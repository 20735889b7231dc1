/*
 * A device failure typed as a TStoreException; the operation executor fails a submitted future
 * with one, wrapping the rejection, once it is shut down.
 */
package com.hazelcast.internal.tstore.device;

import com.hazelcast.internal.tstore.TStoreException;

/**
 * Thrown when a device operation fails.
 */
public class DeviceException extends TStoreException {

    public DeviceException(String message) {
        super(message);
    }

    public DeviceException(Throwable cause) {
        super(cause);
    }

    public DeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
