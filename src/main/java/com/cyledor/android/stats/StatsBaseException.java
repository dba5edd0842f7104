/*
 * Unchecked base exception for the stats package, whose constructors hand the message and cause
 * straight to RuntimeException.
 */
package com.cyledor.android.stats;

public class StatsBaseException extends RuntimeException {

    public StatsBaseException(String s) {
        super(s);
    }

    public StatsBaseException(String s, Throwable e) {
        super(s, e);
    }

    public StatsBaseException(Throwable e) {
        super(e);
    }
}
