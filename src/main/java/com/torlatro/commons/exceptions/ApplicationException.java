/*
 * Checked exception that carries an HTTP status code. Only the second constructor stores an error
 * object; the other two leave it null, and only the third records a cause.
 */
package com.torlatro.commons.exceptions;

public class ApplicationException extends Exception {

    private static final long serialVersionUID = -8680254754755877441L;

    private final Object errorObject;
    /**
     * Stored as given; no constructor checks that it is a valid HTTP status.
     */
    private final int httpErrorCode;

    public ApplicationException(final String message, final int httpErrorCode) {
        super(message);
        this.httpErrorCode = httpErrorCode;
        this.errorObject = null;
    }

    public ApplicationException(final String message, final int httpErrorCode,
            final Object errorObject) {
        super(message);
        this.httpErrorCode = httpErrorCode;
        this.errorObject = errorObject;
    }

    public ApplicationException(final String message, final Throwable cause,
            final int httpErrorCode) {
        super(message, cause);
        this.httpErrorCode = httpErrorCode;
        this.errorObject = null;
    }

    public Object getErrorObject() {
        return errorObject;
    }

    public int getHttpErrorCode() {
        return httpErrorCode;
    }

}
