package com.hazelcast.internal.tstore.hybridlog.impl;

import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;

import java.util.function.BooleanSupplier;

import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.ACTIVE;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.DETACHABLE;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.DETACHED;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.DETACHING;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.FLUSHED;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.FLUSHING;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.MARKING_RELEASABLE;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.MARKING_RELEASABLE_DETACHED;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.NOT_BACKED;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.PINNED_ACTIVE;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.PINNED_DETACHABLE;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.PINNED_DETACHED;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.PINNED_DETACHING;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.PINNED_FLUSHED;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.PINNED_FLUSHING;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.PINNED_FOR_UPDATE;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.PINNED_MARKING_DETACHABLE;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.PINNED_READONLY;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.READONLY;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.READY;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.RELEASABLE;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.RELEASABLE_DETACHED;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.RELEASING;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.RELEASING_DETACHED;

/**
 * Carries out the transitions between the {@link PageState states} of a page. Every transition is
 * a CAS on the state of the {@link PageMetadata}; pins and unpins may race with the other
 * transitions, so a lost CAS re-evaluates the current state.
 *
 * <p>
 * The transient states ({@code MARKING_*}, {@code *ING}) are only left by the thread that entered
 * them, so the second step of a two-step transition cannot fail. The only exception is an unpin
 * of a {@link PageState#PINNED_DETACHING} page, which turns it into {@link PageState#DETACHING},
 * so the detach ends in {@link PageState#DETACHED}.
 * </p>
 * <p>
 * The pins and unpins of a page, together with what their callers do on the way, are serialized
 * on the page's {@link PagePinnedOffsets}. The transitions of a detached page that must not
 * interleave with them take the same lock.
 * </p>
 */
class PageStateMachine {
    private final ILogger logger = Logger.getLogger(PageStateMachine.class);
    private final HybridLogMessagePrologueFunction logPrologueFn;
    private final PageFormatter pageFormatter;

    PageStateMachine(HybridLogMessagePrologueFunction logPrologueFn, PageFormatter pageFormatter) {
        this.logPrologueFn = logPrologueFn;
        this.pageFormatter = pageFormatter;
    }

    /**
     * Backs a {@link PageState#NOT_BACKED} page. The page is claimed by moving it to
     * {@link PageState#READY} first, so {@code onAssign}, which assigns the physical page, runs on
     * one thread only. If {@code onAssign} fails, the page goes back to {@link PageState#NOT_BACKED}
     * and {@code onFailure} runs.
     *
     * @return whether the page was backed by this call; false if it is not {@link PageState#NOT_BACKED}
     */
    boolean assign(int page, PageMetadata pageMetadata, BooleanSupplier onAssign, Runnable onFailure) {
        // The CAS to READY claims the page, so a concurrent caller fails here instead of running
        // onAssign as well.
        if (!transition(pageMetadata, NOT_BACKED, READY, PageStateTransitionObserver.NOP_TRANSITION_OBSERVER)) {
            return false;
        } else if (onAssign.getAsBoolean()) {
            return true;
        }
        if (logger.isFineEnabled()) {
            logger.fine(logPrologueFn.prologue() + " - Could not assign " + pageFormatter.format(page, pageMetadata));
        }
        // Back to NOT_BACKED before onFailure runs, so the page can already be claimed again
        // during onFailure.
        transition(pageMetadata, READY, NOT_BACKED, PageStateTransitionObserver.NOP_TRANSITION_OBSERVER);
        onFailure.run();
        return false;
    }

    boolean activate(PageMetadata pageMetadata) {
        // Only READY becomes ACTIVE; false for any other state, including a page already active.
        return move(pageMetadata, READY, ACTIVE);
    }

    /**
     * @return true if the page is read-only now, including the states past read-only; false for a
     * page that is not backed, not active yet or pinned for an update.
     */
    boolean readonly(PageMetadata pageMetadata) {
        while (true) {
            PageState state = pageMetadata.state();
            switch (state) {
                case NOT_BACKED:
                case READY:
                // A page pinned for an update stays mutable until the pin is demoted or removed.
                case PINNED_FOR_UPDATE:
                    return false;
                case ACTIVE:
                case PINNED_ACTIVE:
                    // The pin carries over: a pinned active page becomes pinned read-only.
                    if (transition(pageMetadata, state, state == ACTIVE ? READONLY : PINNED_READONLY,
                            PageStateTransitionObserver.NOP_TRANSITION_OBSERVER)) {
                        return true;
                    }
                    // Lost the CAS to a pin or an unpin; read the state again.
                    break;
                default:
                    // Every other state lies past read-only, so there is nothing to change.
                    return true;
            }
        }
    }

    boolean flush(PageMetadata pageMetadata) {
        // The pin carries over to the flushing state.
        return move(pageMetadata, READONLY, FLUSHING, PINNED_READONLY, PINNED_FLUSHING);
    }

    boolean flushed(PageMetadata pageMetadata) {
        return move(pageMetadata, FLUSHING, FLUSHED, PINNED_FLUSHING, PINNED_FLUSHED);
    }

    /**
     * Marks a closed page releasable: a flushed page becomes {@link PageState#RELEASABLE}, a pinned
     * one {@link PageState#PINNED_DETACHABLE} and a detached one
     * {@link PageState#RELEASABLE_DETACHED}, each through its marking state.
     *
     * @return whether the page was marked
     */
    boolean releasable(PageMetadata pageMetadata, PageStateTransitionObserver observer) {
        while (true) {
            PageState state = pageMetadata.state();
            PageState marking;
            PageState marked;
            switch (state) {
                case FLUSHED:
                    marking = MARKING_RELEASABLE;
                    marked = RELEASABLE;
                    break;
                case PINNED_FLUSHED:
                    // A pinned page cannot be released, so it is marked for a detach instead.
                    marking = PINNED_MARKING_DETACHABLE;
                    marked = PINNED_DETACHABLE;
                    break;
                case DETACHED:
                    marking = MARKING_RELEASABLE_DETACHED;
                    marked = RELEASABLE_DETACHED;
                    break;
                case PINNED_DETACHED:
                    // the last unpin schedules the marking before it unpins the page, so let it finish
                    synchronized (pageMetadata.pinnedOffsets()) {
                        // Read under the pin lock: either the last unpin finished and the page is
                        // DETACHED, and the loop marks it, or the page is left as it is.
                        if (pageMetadata.state() != DETACHED) {
                            return false;
                        }
                    }
                    continue;
                default:
                    return false;
            }
            if (transition(pageMetadata, state, marking, observer)) {
                // Only this thread leaves the marking state, so this CAS cannot fail; the observer
                // sees both transitions.
                boolean marked0 = transition(pageMetadata, marking, marked, observer);
                assert marked0 : TStoreUtil.loggingAssertMessage(logger, "Could not leave %s", pageMetadata);
                return true;
            }
        }
    }

    /**
     * Releases a releasable page, or detaches a detachable one. {@code releaseAction} runs in the
     * transient state: a released page then becomes {@link PageState#NOT_BACKED} and its metadata
     * is released, a detached page becomes {@link PageState#PINNED_DETACHED}, or
     * {@link PageState#DETACHED} if it is not pinned anymore.
     *
     * @return whether a release or a detach took place
     */
    boolean release(PageMetadata pageMetadata, Runnable releaseAction, PageStateTransitionObserver observer) {
        while (true) {
            PageState state = pageMetadata.state();
            PageState transientState;
            switch (state) {
                case RELEASABLE:
                    transientState = RELEASING;
                    break;
                case RELEASABLE_DETACHED:
                    transientState = RELEASING_DETACHED;
                    break;
                case PINNED_DETACHABLE:
                    transientState = PINNED_DETACHING;
                    break;
                case DETACHABLE:
                    transientState = DETACHING;
                    break;
                default:
                    return false;
            }
            // The state changed, for example by a pin or an unpin; start over from the new state.
            if (!transition(pageMetadata, state, transientState, observer)) {
                continue;
            }
            // Pins are refused in RELEASING, RELEASING_DETACHED and DETACHING, so no new pin can
            // start on the page while this runs.
            releaseAction.run();
            if (transientState == RELEASING || transientState == RELEASING_DETACHED) {
                // the metadata is released while nobody can assign it, that is before it is NOT_BACKED
                pageMetadata.release();
                transition(pageMetadata, transientState, NOT_BACKED, observer);
            } else {
                // an unpin may have turned PINNED_DETACHING into DETACHING meanwhile; under the lock
                // an unpin either has seen the page detached, or leaves the release to the observer
                synchronized (pageMetadata.pinnedOffsets()) {
                    boolean detached = transition(pageMetadata, PINNED_DETACHING, PINNED_DETACHED, observer)
                            || transition(pageMetadata, DETACHING, DETACHED, observer);
                    assert detached : TStoreUtil.loggingAssertMessage(logger, "Could not detach %s", pageMetadata);
                }
            }
            return true;
        }
    }

    /**
     * Pins a backed page that is not on its way out; pinning a page marked for release turns it
     * detachable.
     */
    PinSuccessState pinPage(PageMetadata pageMetadata, PageStateTransitionObserver observer) {
        while (true) {
            PageState state = pageMetadata.state();
            PageState pinned;
            switch (state) {
                case ACTIVE:
                    pinned = PINNED_ACTIVE;
                    break;
                case READONLY:
                    pinned = PINNED_READONLY;
                    break;
                case FLUSHING:
                    pinned = PINNED_FLUSHING;
                    break;
                case FLUSHED:
                    pinned = PINNED_FLUSHED;
                    break;
                case RELEASABLE:
                // A page marked for release can still be pinned; it must then be detached instead
                // of released.
                case DETACHABLE:
                    pinned = PINNED_DETACHABLE;
                    break;
                case DETACHED:
                    pinned = PINNED_DETACHED;
                    break;
                case PINNED_ACTIVE:
                case PINNED_FOR_UPDATE:
                case PINNED_READONLY:
                case PINNED_FLUSHING:
                case PINNED_FLUSHED:
                case PINNED_MARKING_DETACHABLE:
                case PINNED_DETACHABLE:
                case PINNED_DETACHING:
                case PINNED_DETACHED:
                    // A page already in a pinned state needs no transition for one more pin.
                    return PinSuccessState.ALREADY_PINNED;
                default:
                    // Not backed, ready, or already being marked, released or detached: no pin can
                    // be taken.
                    return PinSuccessState.NOT_PINNED;
            }
            if (transition(pageMetadata, state, pinned, observer)) {
                return PinSuccessState.PINNED;
            }
        }
    }

    /**
     * Pins a mutable page for an update, which keeps it mutable until the pin is demoted or removed.
     */
    PinSuccessState pinPageForUpdate(PageMetadata pageMetadata) {
        while (true) {
            PageState state = pageMetadata.state();
            if (state == PINNED_FOR_UPDATE) {
                return PinSuccessState.ALREADY_PINNED;
            } else if (state != ACTIVE && state != PINNED_ACTIVE) {
                // Only a mutable page can be pinned for an update.
                return PinSuccessState.NOT_PINNED;
            } else if (transition(pageMetadata, state, PINNED_FOR_UPDATE, PageStateTransitionObserver.NOP_TRANSITION_OBSERVER)) {
                // Upgrading a pinned active page reports ALREADY_PINNED, because it was pinned
                // before this call.
                return state == ACTIVE ? PinSuccessState.PINNED : PinSuccessState.ALREADY_PINNED;
            }
        }
    }

    /**
     * Moves a pinned page to its unpinned counterpart, calling the observer once.
     *
     * @throws IllegalStateException if the page is not pinned
     */
    void unpinPage(PageMetadata pageMetadata, PageStateTransitionObserver observer) {
        while (true) {
            PageState state = pageMetadata.state();
            PageState unpinned;
            switch (state) {
                case PINNED_ACTIVE:
                case PINNED_FOR_UPDATE:
                    // An update pin unpins straight to ACTIVE, without passing through
                    // PINNED_ACTIVE.
                    unpinned = ACTIVE;
                    break;
                case PINNED_READONLY:
                    unpinned = READONLY;
                    break;
                case PINNED_FLUSHING:
                    unpinned = FLUSHING;
                    break;
                case PINNED_FLUSHED:
                    unpinned = FLUSHED;
                    break;
                case PINNED_DETACHABLE:
                    unpinned = DETACHABLE;
                    break;
                case PINNED_DETACHING:
                    unpinned = DETACHING;
                    break;
                case PINNED_DETACHED:
                    unpinned = DETACHED;
                    break;
                case PINNED_MARKING_DETACHABLE:
                    // the marking thread is about to make it PINNED_DETACHABLE
                    Thread.onSpinWait();
                    continue;
                default:
                    throw new IllegalStateException(logPrologueFn.prologue() + " - Attempt to unpin not pinned "
                            + pageFormatter.format(pageMetadata.page(), pageMetadata));
            }
            if (transition(pageMetadata, state, unpinned, observer)) {
                return;
            }
        }
    }

    void demoteForUpdatePin(PageMetadata pageMetadata) {
        // Keeps the pin but lets readonly() move the page on; has no effect unless the page is
        // pinned for an update.
        move(pageMetadata, PINNED_FOR_UPDATE, PINNED_ACTIVE);
    }

    /**
     * Moves the page from the first state of a pair to the second one of the pair.
     *
     * @param fromTo pairs of states
     * @return false if the page is in none of the first states of the pairs
     */
    private boolean move(PageMetadata pageMetadata, PageState... fromTo) {
        while (true) {
            PageState state = pageMetadata.state();
            PageState next = null;
            // Pairs must come in twos, or fromTo[i + 1] goes out of bounds; if two pairs match,
            // the last one wins.
            for (int i = 0; i < fromTo.length; i += 2) {
                if (fromTo[i] == state) {
                    next = fromTo[i + 1];
                }
            }
            if (next == null) {
                return false;
            } else if (transition(pageMetadata, state, next, PageStateTransitionObserver.NOP_TRANSITION_OBSERVER)) {
                return true;
            }
        }
    }

    private boolean transition(PageMetadata pageMetadata, PageState from, PageState to, PageStateTransitionObserver observer) {
        // This CAS is the only place a state changes, so logging and the observer see only
        // transitions this thread won.
        if (!pageMetadata.casState(from, to)) {
            return false;
        }
        if (logger.isFinestEnabled()) {
            logger.finest(logPrologueFn.prologue() + " - " + from + " -> " + to + " "
                    + pageFormatter.format(pageMetadata.page(), pageMetadata));
        }
        // Runs after the CAS on the thread that won it, once per transition.
        observer.onTransition(from, to);
        return true;
    }

    /**
     * Formats a page and its metadata for log messages.
     */
    @FunctionalInterface
    interface PageFormatter {
        String format(int page, PageMetadata pageMetadata);
    }

    /**
     * Called on every transition the state machine makes.
     */
    @FunctionalInterface
    interface PageStateTransitionObserver {
        /**
         * Shared by transitions that need no follow-up.
         */
        PageStateTransitionObserver NOP_TRANSITION_OBSERVER = (oldState, newState) -> {
        };

        void onTransition(PageState oldState, PageState newState);
    }

    /**
     * The outcome of a pin attempt.
     */
    enum PinSuccessState {
        /** The page was pinned by this attempt. */
        PINNED,
        /** The page was pinned already. */
        ALREADY_PINNED,
        /** The state of the page does not allow it to be pinned. */
        NOT_PINNED;

        boolean endsInPinnedPage() {
            // The page ends up pinned in both success cases, so ALREADY_PINNED counts as success.
            return this != NOT_PINNED;
        }
    }
}
