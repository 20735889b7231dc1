// Stand-in for the hosting platform's operation step contract (not part of the tiered store); only the members this code calls.
package com.hazelcast.map.impl.operation.steps.engine;

/**
 * One step of an operation that the host's step engine runs on the partition thread. After a step
 * has run, the engine asks it for the next one and stops when there is none.
 *
 * @param <S> the state the steps of one run share
 */
public interface Step<S> {

    void runStep(S state);

    /**
     * @return the step to run after this one, or {@code null} when the run is done
     */
    Step<S> nextStep(S state);
}
