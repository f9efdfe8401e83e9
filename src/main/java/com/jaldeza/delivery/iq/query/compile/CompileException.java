package com.jaldeza.delivery.iq.query.compile;

/**
 * Thrown when search query compile errors occur.
 */
public class CompileException extends RuntimeException {
    /**
     * Construct new CompileException with detailed message.
     *
     * @param message detailed message
     */
    public CompileException(final String message) {
        // Unchecked, so callers of compile need not declare or catch it.
        super(message);
    }
}
