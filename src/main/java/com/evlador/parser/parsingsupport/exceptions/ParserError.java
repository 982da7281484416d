/*
 * Immutable record of one parsing failure: the file, the message, the line, the network and the
 * hand parsed before it, all fixed at construction with no setters.
 */
package com.evlador.parser.parsingsupport.exceptions;

import com.evlador.parser.model.Hand;
import com.evlador.parser.model.PokerNetwork;

/**
 * Represents a parser error
 *
 */

public class ParserError {
    private String filename;
    private PokerNetwork pokerNetwork;
    private String error;
    /**
     * Boxed so it may hold null, though ParserErrorReporter always passes a primitive int here.
     */
    private Integer lineNumber;
    /**
     * Context for locating the failure, namely the last hand read before the error; it is stored
     * exactly as the caller supplied it.
     */
    private Hand previousHand;

    public ParserError(String filename, String error, Integer lineNumber, PokerNetwork pokerNetwork, Hand previousHand) {
        this.filename = filename;
        this.error = error;
        this.lineNumber = lineNumber;
        this.pokerNetwork = pokerNetwork;
        this.previousHand = previousHand;
    }

    public String getFilename() {
        return filename;
    }

    public String getError() {
        return error;
    }

    public PokerNetwork getPokerNetwork() {
        return pokerNetwork;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    public Hand getPreviousHand() {
        return previousHand;
    }

    @Override
    public String toString() {
        // ParserErrorReporter logs this text directly, so all five fields appear in the error log
        // line.
        return "ParserError{" +
                "filename='" + filename + '\'' +
                ", pokerNetwork=" + pokerNetwork +
                ", error='" + error + '\'' +
                ", lineNumber=" + lineNumber +
                ", previousHand=" + previousHand +
                '}';
    }
}
