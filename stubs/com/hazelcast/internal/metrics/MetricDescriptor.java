// Stand-in for the hosting platform's metric descriptor (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.metrics;

/**
 * Names a metric: an optional prefix, an optional discriminator tag with its value (e.g. which
 * device the figure is of) and the metric's own name. The {@code with} methods change this
 * descriptor and return it.
 */
public final class MetricDescriptor {

    private String prefix;
    private String discriminator;
    private String discriminatorValue;
    private String metric;

    public MetricDescriptor withPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public MetricDescriptor withDiscriminator(String discriminatorTag, String discriminatorValue) {
        this.discriminator = discriminatorTag;
        this.discriminatorValue = discriminatorValue;
        return this;
    }

    public MetricDescriptor withMetric(String metric) {
        this.metric = metric;
        return this;
    }

    /**
     * @return a new descriptor with the same parts
     */
    public MetricDescriptor copy() {
        MetricDescriptor copy = new MetricDescriptor();
        copy.prefix = prefix;
        copy.discriminator = discriminator;
        copy.discriminatorValue = discriminatorValue;
        copy.metric = metric;
        return copy;
    }

    /**
     * @return the full name, e.g. {@code [device=disk,metric=tstore.device.capacity]}
     */
    public String metricString() {
        StringBuilder sb = new StringBuilder("[");
        if (discriminator != null) {
            sb.append(discriminator).append('=').append(discriminatorValue).append(',');
        }
        sb.append("metric=");
        if (prefix != null) {
            sb.append(prefix).append('.');
        }
        return sb.append(metric).append(']').toString();
    }

    @Override
    public String toString() {
        return metricString();
    }
}
