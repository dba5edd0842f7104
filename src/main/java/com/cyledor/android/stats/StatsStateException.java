/*
 * Final unchecked stats exception with message-only and cause-only constructors, lacking its
 * sibling's message-plus-cause form.
 */
package com.cyledor.android.stats;

public final class StatsStateException extends StatsBaseException {

    public StatsStateException(String detailMessage) {
        super(detailMessage);
    }

    public StatsStateException(Throwable throwable) {
        super(throwable);
    }
}
