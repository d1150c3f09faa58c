package com.synerel.error;

/**
 * Thrown when a board can not be read; it keeps the exception that caused it as its source.
 */
public class BoardException extends Exception {
    private final Exception source;

    public BoardException(ErrorCode code, Exception source) {
        super(code.name(), source);
        // Also passed to Exception as the cause, so stack traces show it.
        this.source = source;
    }

    public Exception getSource() {
        return source;
    }
}
