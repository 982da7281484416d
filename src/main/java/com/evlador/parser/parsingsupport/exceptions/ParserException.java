package com.evlador.parser.parsingsupport.exceptions;

/**
 * Thrown when a hand history cannot be parsed.
 */
public class ParserException extends RuntimeException {

    public ParserException(String message) {
        super(message);
    }

    public ParserException(Throwable cause) {
        super(cause);
    }

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
