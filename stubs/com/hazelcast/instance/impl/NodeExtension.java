// Stand-in for the hosting platform's node extension contract (not part of the tiered store); only the members this code calls.
package com.hazelcast.instance.impl;

/**
 * The parts of a member that depend on its edition.
 */
public interface NodeExtension {
}
