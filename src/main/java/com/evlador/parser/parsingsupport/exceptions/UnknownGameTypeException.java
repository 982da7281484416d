/*
 * Unchecked exception for an unrecognized game type. The ignore flag lets the thrower mark cases
 * that the catcher may skip.
 */
package com.evlador.parser.parsingsupport.exceptions;

public class UnknownGameTypeException extends RuntimeException {
    private boolean ignore;

    public UnknownGameTypeException(String message) {
        super(message);
        ignore = false;
    }

    public UnknownGameTypeException(String message, boolean ignore) {
        super(message);
        this.ignore = ignore;
    }

    /** true when the exception should be ignored. */
    public boolean isIgnore() {
        return ignore;
    }

}
