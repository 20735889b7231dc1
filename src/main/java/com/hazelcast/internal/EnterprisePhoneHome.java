/*
 * Builds the phone-home parameter set for an enterprise member on top of the base parameters. It
 * first registers the REST service as a metrics collector when REST is enabled, then calls the
 * base implementation. It then appends license data, cluster-wide native memory capacity and the
 * highest exceeded memory limit. Tiered store parameters are added only when at least one map
 * config enables tiered storage. The cluster-wide tiered store values are reported only by the
 * master member.
 */
package com.hazelcast.internal;

import com.hazelcast.cluster.memberselector.MemberSelectors;
import com.hazelcast.config.Config;
import com.hazelcast.config.NativeMemoryConfig;
import com.hazelcast.instance.impl.EnterpriseNodeExtension;
import com.hazelcast.instance.impl.LicenseMemoryChecker;
import com.hazelcast.instance.impl.Node;
import com.hazelcast.internal.cluster.impl.ClusterServiceImpl;
import com.hazelcast.internal.tstore.service.TieredStoreService;
import com.hazelcast.internal.tstore.service.impl.TieredStoreServiceImpl;
import com.hazelcast.internal.util.phonehome.MetricsCollector;
import com.hazelcast.internal.util.phonehome.PhoneHome;
import com.hazelcast.internal.util.phonehome.PhoneHomeParameterCreator;
import com.hazelcast.license.domain.License;
import com.hazelcast.memory.MemoryUnit;

import java.util.BitSet;

public class EnterprisePhoneHome extends PhoneHome {

    public EnterprisePhoneHome(Node hazelcastNode) {
        super(hazelcastNode);
    }

    @Override
    public PhoneHomeParameterCreator createParameters() {
        Config config = hazelcastNode.getConfig();

        boolean restServiceEnabled = config.getRestConfig().isEnabled();
        // The REST collector is registered before super.createParameters() runs, so it is already
        // registered when the base parameters are built. If the service is not present, nothing is
        // registered.
        if (restServiceEnabled) {
            MetricsCollector restMetricsCollector = hazelcastNode.getNodeEngine()
                    .getServiceOrNull("hz:impl:restServiceImpl");

            if (restMetricsCollector != null) {
                registerMetricsCollector(restMetricsCollector);
            }
        }

        PhoneHomeParameterCreator parameters = super.createParameters();

        ClusterServiceImpl clusterService = hazelcastNode.getClusterService();

        //multiply the size with the capacity of the native memory per member
        NativeMemoryConfig memoryConfig = config.getNativeMemoryConfig();
        // This counts only data members. For example, 3 data members with a 2 GB native memory
        // capacity give 6 GB, which is sent as "6".
        long totalNativeMemorySize = clusterService
                .getSize(MemberSelectors.DATA_MEMBER_SELECTOR) * memoryConfig.getCapacity().bytes();
        String nativeMemoryParameter = Long.toString(MemoryUnit.BYTES.toGigaBytes(totalNativeMemorySize));

        // The cast assumes this node runs the enterprise node extension; any other extension
        // throws ClassCastException here.
        EnterpriseNodeExtension nodeExtension = (EnterpriseNodeExtension) hazelcastNode.getNodeExtension();
        License license = nodeExtension.getLicense();
        // A license without a key still produces an "l" parameter, sent as an empty string instead
        // of a hash.
        String keyHash = null != license.getKey() ? license.computeKeyHash() : "";

        boolean isLicenseOEM = license.isOem();
        LicenseMemoryChecker checker = nodeExtension.getLicenseMemoryChecker();

        // add enterprise flag and license key hash
        parameters.addParam("e", "true");
        parameters.addParam("l", keyHash);
        parameters.addParam("oem", Boolean.toString(isLicenseOEM));
        parameters.addParam("hdgb", nativeMemoryParameter);
        // add key version
        parameters.addParam("lkv", license.getVersion().name());

        // add the limit of the highest memory limit exceeded (if so)
        BitSet hdFlags = checker.getHdMemoryLimitFlags();
        // Bits 2 down to 0 are scanned, and the first set bit found is the highest one. Only that
        // limit is reported. For example, with bits 0 and 2 set, only bit 2's limit is sent. With
        // no bit set, no "hdp" parameter is added at all.
        for (int i = 2; i >= 0; i--) {
            if (hdFlags.get(i)) {
                parameters.addParam("hdp", String.valueOf(LicenseMemoryChecker.memoryBitFlagToLimit(i)));
                break;
            }
        }

        // add the tiered store size allowed by the license
        parameters.addParam("tsl", String.valueOf(license.getAllowedTieredStoreSize()));

        // Only the map configs in this member's Config are checked; a single enabled tiered store
        // config is enough.
        boolean tieredStorageEnabled =
                config.getMapConfigs().values().stream().anyMatch(mc -> mc.getTieredStoreConfig().isEnabled());

        if (tieredStorageEnabled) {
            // add current HLOG length of this member
            TieredStoreServiceImpl tieredStoreService =
                    hazelcastNode.getNodeEngine().getService(TieredStoreService.SERVICE_NAME);
            // The HLOG length is per member, so every member reports its own "tsh" value.
            long hlogLength = tieredStoreService.getMetrics().getPerMemberMetrics().getHlogLengthExposer();
            parameters.addParam("tsh", String.valueOf(hlogLength));

            if (hazelcastNode.isMaster()) {
                // the following parameters are only reported by the master member

                // add the maximum tiered store memory consumption
                parameters.addParam("tsmax", String.valueOf(checker.getMaxTSMemoryConsumption()));

                // add the limit of the highest tiered store memory limit exceeded (if so)
                BitSet tsFlags = checker.getTsMemoryLimitFlags();
                // This uses the same highest-bit-first scan as the native memory flags; "tsp" is
                // omitted when no tiered store limit bit is set.
                for (int i = 2; i >= 0; i--) {
                    if (tsFlags.get(i)) {
                        parameters.addParam("tsp", String.valueOf(
                                LicenseMemoryChecker.memoryBitFlagToLimit(i)));
                        break;
                    }
                }
            }
        }

        return parameters;
    }

}
