// Stand-in for the hosting platform's mutable long holder (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.util;

/**
 * A mutable {@code long}, e.g. for lambdas to hand a value out.
 */
public class MutableLong {

    public long value;
}
