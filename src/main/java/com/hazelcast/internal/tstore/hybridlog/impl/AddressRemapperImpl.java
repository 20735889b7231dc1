package com.hazelcast.internal.tstore.hybridlog.impl;

import com.hazelcast.internal.tstore.Epoch;
import com.hazelcast.internal.tstore.hybridlog.AddressRemapper;
import com.hazelcast.internal.tstore.index.Index;
import com.hazelcast.map.impl.record.TieredStoreRecord;

/**
 * Points the index of a map partition to a record the hybrid log has copied: the copy takes the
 * place of the old record in the chain of its key, see {@link Index#remap(int, long, long, long)}.
 * <p>
 * A record the log read back from the device is counted as garbage by the log itself. A record
 * copied forward from the in-memory part of the log leaves its old place as garbage too; unless
 * the remapper serves a compaction, it reports that place to the device, so that the segment
 * holding it gets compacted in time. A compaction moves records off a segment that goes as a whole,
 * there is nothing to report.
 */
public class AddressRemapperImpl implements AddressRemapper<TieredStoreRecord> {

    private final HybridLogImpl log;
    private final Index index;
    private final Epoch epoch;
    private final boolean compaction;

    /**
     * @param compaction whether the remapper moves records for a compactor, see above
     */
    public AddressRemapperImpl(HybridLogImpl log, Index index, Epoch epoch, boolean compaction) {
        this.log = log;
        this.index = index;
        this.epoch = epoch;
        this.compaction = compaction;
    }

    /**
     * @return the candidate if the index took it; 0 if the index no longer reaches the old record,
     * -1 if the caller has to refresh its epoch and retry
     */
    @Override
    public long remap(TieredStoreRecord entry, long oldLogicalAddress, long newLogicalAddressCandidate) {
        // The key's 64-bit hash selects the index chain in which the old address is replaced.
        long status = index.remap(epoch.getCurrentThreadIndex(), entry.getKey().hash64(), oldLogicalAddress,
                newLogicalAddressCandidate);
        // Garbage is reported only when the index took the copy. Records read back from the device
        // are skipped, because the log already counts them as garbage.
        if (status == newLogicalAddressCandidate && !compaction && log.isInMemory(oldLogicalAddress)) {
            // The record size is the amount of garbage reported for its old place.
            log.getDevice().onGarbage(oldLogicalAddress, entry.size());
        }
        // The index status is passed on unchanged, so callers see 0 and -1 as they are.
        return status;
    }
}
