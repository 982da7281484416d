/*
 * Checks that UnicodeReader skips a leading byte order mark and decodes the rest with the charset
 * the mark names, and uses the given charset when there is no mark.
 */
package com.evlador.parser.util;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UnicodeReaderTest {

    /**
     * Puts the mark bytes in front of the body and returns the first decoded line, with ISO-8859-1
     * as the fallback charset.
     */
    private static String read(byte[] bom, byte[] body) throws Exception {
        byte[] bytes = new byte[bom.length + body.length];
        System.arraycopy(bom, 0, bytes, 0, bom.length);
        System.arraycopy(body, 0, bytes, bom.length, body.length);
        try (BufferedReader reader = new BufferedReader(new UnicodeReader(new ByteArrayInputStream(bytes), StandardCharsets.ISO_8859_1))) {
            return reader.readLine();
        }
    }

    @Test
    void skipsEachByteOrderMarkAndDecodesWithItsCharset() throws Exception {
        String text = "Jos\u00e9 \u20ac";
        assertEquals(text, read(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, text.getBytes(StandardCharsets.UTF_8)));
        assertEquals(text, read(new byte[]{(byte) 0xFE, (byte) 0xFF}, text.getBytes(StandardCharsets.UTF_16BE)));
        assertEquals(text, read(new byte[]{(byte) 0xFF, (byte) 0xFE}, text.getBytes(StandardCharsets.UTF_16LE)));
        // Without a mark the fallback charset is used; the euro sign is left out because
        // ISO-8859-1 cannot encode it.
        assertEquals("Jos\u00e9", read(new byte[0], "Jos\u00e9".getBytes(StandardCharsets.ISO_8859_1)));
    }
}
