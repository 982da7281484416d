package com.evlador.parser.charsetdetector;

import java.nio.charset.Charset;

/**
 * <p> This class represents a charset that has been recognized by one of the
 * <code>CharsetRecognizer</code> classes.</p>
 *
 * <p> <code>CharsetMatch</code> holds the recognizer of a potential match
 * and the confidence value for the match.
 *
 */
public class CharsetMatch implements Comparable {
    
    /**
     * Compare to other CharsetMatch objects by confidence.
     */
    @Override
    public int compareTo(Object o) {
        CharsetMatch other = (CharsetMatch) o;
        int compareResult = 0;
        if (confidence > other.confidence) {
            compareResult = 1;
        }
        else if (confidence < other.confidence) {
            compareResult = -1;
        }  
        
        return compareResult;  
    }
    
    CharsetMatch(CharsetRecognizer rec, int conf) {
        recognizer = rec;
        confidence = conf;
    }
    
    /**
     * The detected charset.
     */
    public Charset getProbableEncoding() {
        return Charset.forName(recognizer.getName());
    }
    
    public CharsetRecognizer getRecognizer() {
        return recognizer;
    }
    
    private int confidence;
    private CharsetRecognizer recognizer;
}
