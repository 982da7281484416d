package com.evlador.parser.charsetdetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Utility class for detecting the character set of a text file.
 */

public class CharsetUtils {

    /**
     * Detect the character encoding of the given file. UTF-16BE and UTF-16LE are reported as UTF-16.
     */
    public static Charset detectCharacterEncoding(File file) throws IOException {
        try (InputStream inputStream = new FileInputStream(file)) {
            Charset probableEncoding = new CharsetDetector(inputStream).getProbableEncoding();
            return probableEncoding.equals(StandardCharsets.UTF_16BE) || probableEncoding.equals(StandardCharsets.UTF_16LE) ? StandardCharsets.UTF_16 : probableEncoding;
        }
    }

    /**
     * Detects the character encoding for read characters from the input stream.
     *
     * @param inputStream the InputStream to read.
     * @return the Charset
     */
    public static Charset getCharset(final InputStream inputStream) throws IOException {
        Charset probableEncoding = new CharsetDetector(inputStream).getProbableEncoding();
        return probableEncoding.equals(StandardCharsets.UTF_16BE) || probableEncoding.equals(StandardCharsets.UTF_16LE) ? StandardCharsets.UTF_16 : probableEncoding;
    }
}
