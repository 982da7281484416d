/*
 * Callback receiving each ParserError as ParserErrorReporter records it.
 */
package com.evlador.parser.parsingsupport.exceptions;

public interface ParserErrorListener {
    void errorReported(ParserError parserError);
}
