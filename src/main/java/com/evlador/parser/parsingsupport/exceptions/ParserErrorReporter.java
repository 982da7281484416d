/*
 * Keeps parse errors in a static, process-wide map keyed by filename and forwards each one to a
 * single optional listener. reportError logs the error, stores it and then notifies. getFileList
 * and getError read the stored errors back, and clearAll empties the map.
 */
package com.evlador.parser.parsingsupport.exceptions;

import com.evlador.parser.logger.Log;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.PokerNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks error occurrences during parsing
 *
 */

public class ParserErrorReporter {

    /**
     * Holds only the latest error per file, because a second report for the same filename replaces
     * the first.
     */
    private static Map<String, ParserError> fileErrorMap = new ConcurrentHashMap<>();
    public static ParserErrorListener errorListener = null;

    public static void reportError(String filename, String error, int lineNumber, PokerNetwork pokerNetwork, Hand previousHand) {
        ParserError parserError = new ParserError(filename, error, lineNumber, pokerNetwork, previousHand);
        Log.error("Parser error: " + parserError);
        fileErrorMap.put(filename, parserError);

        // The listener runs after the map update, so it can already read this error through
        // getError.
        if ( errorListener != null )
            errorListener.errorReported(parserError);
    }

    public static void setErrorListener(ParserErrorListener errorListener) {
        ParserErrorReporter.errorListener = errorListener;
    }

    public static List<String> getFileList() {
        // A copy of the key set, so callers cannot change the map through the returned list.
        return new ArrayList<>(fileErrorMap.keySet());
    }

    public static ParserError getError(String file) {
        return fileErrorMap.get(file);
    }

    public static void clearAll() {
        fileErrorMap.clear();
    }
}
