// Stand-in for the hosting platform's map service (not part of the tiered store); only the members this code calls.
package com.hazelcast.map.impl;

/**
 * The service of the member's maps, registered with the node engine under {@link #SERVICE_NAME}.
 */
public class MapService {

    public static final String SERVICE_NAME = "hz:impl:mapService";

    private final MapServiceContext mapServiceContext;

    public MapService(MapServiceContext mapServiceContext) {
        this.mapServiceContext = mapServiceContext;
    }

    public MapServiceContext getMapServiceContext() {
        return mapServiceContext;
    }
}
