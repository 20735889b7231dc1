package com.hazelcast.internal.tstore.hybridlog.impl;

/**
 * The states of a page of the hybrid log, driven by the {@link PageStateMachine}.
 *
 * <p>
 * A page is backed by a physical page ({@link #READY}), becomes the tail ({@link #ACTIVE}), is
 * made read-only, flushed, and then either released, or, if it is pinned when the head passes
 * it, detached from its metadata slot so that its slot can serve a later page while the pinned
 * physical page stays in place. The {@code PINNED_*} states mirror their unpinned counterparts;
 * the {@code MARKING_*}, {@code *ING} states are transient, held only while a transition is
 * carried out.
 * </p>
 */
enum PageState {
    NOT_BACKED,
    READY,
    ACTIVE,
    PINNED_ACTIVE,
    /** Pinned for an update, which keeps the page mutable. */
    PINNED_FOR_UPDATE,
    READONLY,
    PINNED_READONLY,
    FLUSHING,
    PINNED_FLUSHING,
    FLUSHED,
    PINNED_FLUSHED,
    MARKING_RELEASABLE,
    RELEASABLE,
    PINNED_MARKING_DETACHABLE,
    PINNED_DETACHABLE,
    DETACHABLE,
    PINNED_DETACHING,
    DETACHING,
    PINNED_DETACHED,
    DETACHED,
    MARKING_RELEASABLE_DETACHED,
    RELEASABLE_DETACHED,
    RELEASING,
    RELEASING_DETACHED;

    /**
     * Derived from the name, so every state containing DETACH counts, including DETACHABLE and
     * PINNED_MARKING_DETACHABLE; renaming a state changes the result.
     */
    private final boolean detachState = name().contains("DETACH");

    /**
     * @return whether the page is on its way to be detached, or is detached
     */
    boolean isDetachState() {
        return detachState;
    }

    /**
     * @return whether the page is detached from its metadata slot
     */
    boolean isDetachedState() {
        // Only the states after the detach is complete; the DETACHABLE and DETACHING states still
        // occupy their slot.
        return this == PINNED_DETACHED || this == DETACHED || this == MARKING_RELEASABLE_DETACHED
                || this == RELEASABLE_DETACHED || this == RELEASING_DETACHED;
    }
}
