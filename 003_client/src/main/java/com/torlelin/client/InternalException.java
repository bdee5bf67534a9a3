package com.torlelin.client;

/**
 * Error of the client libraries. The error type tells its kind: INTERNAL_ERROR, USER_INPUT_ERROR,
 * OPERATION_FAILURE, STOP_BY_USER, ELEMENT_IDENTIFICATION, or the cause the agent named.
 */
public class InternalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorType;

    public InternalException(Throwable cause, String message, String errorType) {
        super(message, cause);
        this.errorType = errorType;
    }

    public String getErrorType() {
        return errorType;
    }
}
