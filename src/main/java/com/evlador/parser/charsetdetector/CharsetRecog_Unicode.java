package com.evlador.parser.charsetdetector;

/**
 * class CharsetRecog_Unicode
 *    This class matches UTF-16, both Big and Little Endian,
 *    by detecting the Byte Order Mark.
 */
abstract class CharsetRecog_Unicode extends CharsetRecognizer {


    /**
     * Get the IANA name of this character set.
     * @return the character set name
     */
    abstract String getName();
    
    abstract int match(CharsetDetector det);
    

    /**
     * class CharsetRecog_UTF_16_BE
     */

    static class CharsetRecog_UTF_16_BE extends CharsetRecog_Unicode {
        String getName() {
            return "UTF-16BE";
        }

        int match(CharsetDetector det) {
            byte[] input = det.getRawInput();

            if (input.length >= 2 && (input[0] & 0xFF) == 0xFE && (input[1] & 0xFF) == 0xFF) {
                return 100;
           }

           return 0;
        }
    }

    /**
     * class CharsetRecog_UTF_16_LE
     */

    static class CharsetRecog_UTF_16_LE extends CharsetRecog_Unicode {
        String getName() {
            return "UTF-16LE";
        }

        int match(CharsetDetector det) {
            byte[] input = det.getRawInput();

            if (input.length >= 2 && (input[0] & 0xFF) == 0xFF && (input[1] & 0xFF) == 0xFE) {
                if (input.length >= 4 && input[2] == 0x00 && input[3] == 0x00) {
                    return 0;
                }
                return 100;
            }

            return 0;
        }
    }
 }
