/*
 * Holds this distribution's build metadata (version, build, revision, commit, name, artifact,
 * serialization version) as string constants; the private constructor prevents instantiation.
 */
package com.hazelcast.instance;

public final class GeneratedEnterpriseBuildProperties {
    public static final String VERSION = "5.4.0-BETA-2";
    public static final String BUILD = "20240213";
    public static final String REVISION = "04022dc";
    public static final String COMMIT_ID = "04022dcb0e719d44bce722cb903ae6eb6161a095";
    public static final String DISTRIBUTION = "Hazelcast Enterprise";
    public static final String ARTIFACT_ID = "hazelcast-enterprise";
    public static final String SERIALIZATION_VERSION = "1";

    private GeneratedEnterpriseBuildProperties() {
    }
}
