package com.evlador.parser.charsetdetector;

/**
 * class CharsetRecog_UTF8 Recognizers for UTF-8
 *
 */
class CharsetRecog_UTF8 extends CharsetRecognizer {
    /**
     * Get the IANA name of this character set.
     * @return the character set name
     */
    String getName() {
        return "UTF-8";
    }
    
    /**
     * Test the match of this charset with the input text data
     *             which is obtained via the CharsetDetector object.
     * @param det  The CharsetDetector, which contains the input text
     *             to be checked for being in this charset.
     * @return     The confidence of the match, ranging from 0 - 100.
     */
    int match(CharsetDetector det) {
        int numValid    = 0;
        int numInvalid  = 0;
        byte[] input    = det.getRawInput();
        boolean hasBOM  = hasBOM(det, input);
 
        loop:
        for (int i = 0; i < det.getRawLength(); i++) {
            int b = input[i];
       
            if ((b & 0x80) != 0)  {   // We are only interested in non-ASCII bytes (>= 0x80)
                int trailBytes = 0;
                
                if ((b & 0xE0) == 0xC0) {   // 110x xxxx
                    trailBytes = 1;
                } else if ((b & 0xF0) == 0xE0) {   // 1110 xxxx
                    trailBytes = 2;
                } else if ((b & 0xF8) == 0xF0) {   // 1111 0xxx
                    trailBytes = 3;
                } else {
                    numInvalid += 1;
                    if (numInvalid > 5)
                        break loop;
                    trailBytes = 0;
                }

                for (;;) {
                    i = i+1;
                    if(i >= det.getRawLength()) {
                        continue loop;
                    }
                    b = input[i];
                    if ((b & 0xC0) != 0x080) {
                        numInvalid += 1;
                        continue loop;
                    }
                    
                    trailBytes -= 1;
                    if (trailBytes == 0) {
                        numValid += 1;
                        continue loop;
                    }
                }
            } 
        }
        
        int confidence = cookUpConfidenceScore(hasBOM, numValid, numInvalid);
        
        return confidence;
        
    }
    
    
    /**
     * Look for a UTF-8 Byte Order Mark at the start of the data.
     * It isn't required to be there, but it's a very strong indicator.
     * 
     * @param det CharsetDetector .
     * @return true if the data starts with the BOM. 
     */
    private boolean hasBOM(CharsetDetector det, byte[] input) {
        boolean retVal = det.getRawLength() >= 3
                && (input[0] & 0xFF) == 0xef && (input[1] & 0xFF) == 0xbb && (input[2] & 0xFF) == 0xbf;
                
        return retVal;
    }
    
    
    /**
     * Calculate the detection confidence, based on presence of a BOM,
     * number of valid multi-byte sequences, number of invalid sequences, etc.
     * @param numValid    Number of valid multi-byte charater sequences found
     * @param numInvalid  Number of invalid sequences (a single invalid byte does not
     *                    automatically invalidate the entire input)
     * @return            Confidence, ranging from 0 - 100.
     */
    private int cookUpConfidenceScore(boolean hasBOM, int numValid, int numInvalid) {
        
        // Set the confidence values for cases with a valid BOM
        
        if (hasBOM && numInvalid==0) {
            // Valid UTF-8 with a BOM
            return 100;
        }
        
        
        if (hasBOM && numValid > numInvalid * 10) {
            // Probably UTF-8 with a BOM
            return 80;
        }
        
        if (numValid > 3 && numInvalid == 0) {
            // Valid UTF-8, but not ASCII.
            // The bytes could represent something besides UTF-8, but the odds are pretty good
            // that this is UTF-8.
            return 100;
        }
        
        if (numValid > 0 && numInvalid == 0) {
            // Probably UTF-8.  Multi-byte chars are mixed with ASCII
            // The data has no invalid utf-8 sequences, and at least one valid 
            // mult-byte sequence.
            return 80;
        }
        
        if (numValid == 0 && numInvalid == 0) {
            // Plain ASCII.
            // This is actually a good indication that the data might be utf8,
            // but the ascii range makes it impossible to say for certain
            return 10;
        }
        
        if (numValid > numInvalid * 10) {
            // Probably UTF-8.  There are some valid multibyte sequences, and invalid sequences
            // are less than 1/10th of the total number of sequences.
            return 25;
        }
        
        return 0;
    }
    
}
