/*
 * Final unchecked stats exception that adds nothing beyond message, message-plus-cause and
 * cause-only constructors of its base class.
 */
package com.cyledor.android.stats;

public final class StatsException extends StatsBaseException {

    public StatsException(String detailMessage) {
        super(detailMessage);
    }

    public StatsException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public StatsException(Throwable throwable) {
        super(throwable);
    }
}
