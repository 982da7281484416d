/*
 * Checks that the charset detector picks UTF-8, UTF-16 in either byte order, or the ISO-8859-1
 * fallback for the same seat line in different encodings.
 */
package com.evlador.parser.charsetdetector;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CharsetDetectorTest {

    private static Charset detect(byte[] bytes) throws Exception {
        return new CharsetDetector(new ByteArrayInputStream(bytes)).getProbableEncoding();
    }

    @Test
    void tellsCharsetsApart() throws Exception {
        // The non-ASCII letters give the encodings different bytes, since pure ASCII reads the
        // same in UTF-8 and ISO-8859-1.
        String text = "Seat 1: Jos\u00e9 (\u20ac10 in chips)";
        assertEquals(StandardCharsets.UTF_8, detect(text.getBytes(StandardCharsets.UTF_8)));
        // The byte order mark is prepended by hand because UTF_16LE and UTF_16BE write none.
        assertEquals(StandardCharsets.UTF_16LE, detect(("\uFEFF" + text).getBytes(StandardCharsets.UTF_16LE)));
        assertEquals(StandardCharsets.UTF_16BE, detect(("\uFEFF" + text).getBytes(StandardCharsets.UTF_16BE)));
        // The euro sign is left out because ISO-8859-1 cannot encode it.
        assertEquals(StandardCharsets.ISO_8859_1, detect("Seat 1: Jos\u00e9 (10 in chips)".getBytes(StandardCharsets.ISO_8859_1)));
    }
}
