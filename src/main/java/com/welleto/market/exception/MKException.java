package com.welleto.market.exception;

/**
 * Failure of a market request, carrying an error code: the server's "error" value, -500 for an
 * empty reply, -400 for a reply that is not the expected JSON, -1 when the server could not be
 * reached, or minus the HTTP status for a reply other than 200 (see MicroHttp).
 */
public class MKException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mErrorCode;

    public MKException(int errorCode) {
        super("error code " + errorCode);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
