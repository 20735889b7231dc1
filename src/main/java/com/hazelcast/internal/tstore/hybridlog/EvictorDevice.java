package com.hazelcast.internal.tstore.hybridlog;

import com.hazelcast.internal.tstore.device.Device;

/**
 * A device that drops what is evicted to it instead of storing it.
 */
public interface EvictorDevice extends Device {
}
