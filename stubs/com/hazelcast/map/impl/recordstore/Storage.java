// Stand-in for the hosting platform's record storage contract of a map partition (not part of the tiered store); only the members this code calls.
package com.hazelcast.map.impl.recordstore;

import com.hazelcast.core.EntryView;
import com.hazelcast.internal.iteration.IterationPointer;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.map.impl.EntryCostEstimator;
import com.hazelcast.map.impl.iterator.MapEntriesWithCursor;
import com.hazelcast.map.impl.iterator.MapKeysWithCursor;
import com.hazelcast.map.impl.operation.steps.engine.Step;
import com.hazelcast.map.impl.record.Record;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Holds the records of one map in one partition.
 *
 * @param <K> the type of the keys
 * @param <R> the type of the records
 */
@SuppressWarnings("rawtypes")
public interface Storage<K, R> {

    void put(K key, R record);

    /**
     * Sets a new value for the key; the caller holds the key's lock.
     *
     * @return the record that holds the new value, which may be a new one
     */
    R updateRecordValue(K key, R record, Object value);

    R get(K key);

    /**
     * @return a copy of the key's record that stays valid after the storage changes
     */
    Record getSafe(K key);

    R getIfSameKey(K key);

    void removeRecord(K key, R record);

    boolean containsKey(K key);

    /**
     * @return an iterator that tolerates changes of the storage during the iteration
     */
    Iterator<Map.Entry<K, R>> mutationTolerantIterator();

    int size();

    boolean isEmpty();

    void clear(boolean onShutdown);

    void destroy(boolean onShutdown);

    EntryCostEstimator getEntryCostEstimator();

    void setEntryCostEstimator(EntryCostEstimator estimator);

    Iterable<EntryView> getRandomSamples(int sampleCount);

    /**
     * Fetches at least {@code size} keys, if so many are left, from where the pointers stand.
     */
    MapKeysWithCursor fetchKeys(IterationPointer[] pointers, int size);

    /**
     * Fetches at least {@code size} entries, if so many are left, from where the pointers stand.
     */
    MapEntriesWithCursor fetchEntries(IterationPointer[] pointers, int size);

    Data extractDataKeyFromLazy(EntryView entryView);

    Data toBackingDataKeyFormat(Data key);

    /**
     * Called before each operation on the storage, on the thread that runs it.
     */
    void beforeOperation();

    /**
     * Called after each operation on the storage, on the thread that ran it.
     */
    void afterOperation();

    /**
     * @return whether the operations on this storage may run as steps of the step engine
     */
    boolean supportsSteppedRun();

    /**
     * Hands the steps this storage wants to run on the partition thread to the collector.
     */
    void collectCustomSteps(Consumer<Step> stepsCollector);
}
