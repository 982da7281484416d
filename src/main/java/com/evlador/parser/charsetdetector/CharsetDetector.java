package com.evlador.parser.charsetdetector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Guesses the charset of a stream from its first bytes, with the recognizers of this package.
 */
public class CharsetDetector {

    private static final int MAX_INPUT = 8000;

    private final byte[] rawInput;
    private final int rawLength;

    public CharsetDetector(InputStream inputStream) throws IOException {
        rawInput = inputStream.readNBytes(MAX_INPUT);
        rawLength = rawInput.length;
    }

    byte[] getRawInput() {
        return rawInput;
    }

    int getRawLength() {
        return rawLength;
    }

    /**
     * The charset of the recognizer with the highest confidence, ISO-8859-1 when none matches.
     */
    public Charset getProbableEncoding() {
        CharsetRecognizer[] recognizers = {new CharsetRecog_UTF8(), new CharsetRecog_Unicode.CharsetRecog_UTF_16_BE(),
                new CharsetRecog_Unicode.CharsetRecog_UTF_16_LE()};
        CharsetMatch best = null;
        for (CharsetRecognizer recognizer : recognizers) {
            int confidence = recognizer.match(this);
            CharsetMatch match = new CharsetMatch(recognizer, confidence);
            if (confidence > 0 && (best == null || match.compareTo(best) > 0)) {
                best = match;
            }
        }
        return best == null ? StandardCharsets.ISO_8859_1 : best.getProbableEncoding();
    }
}
