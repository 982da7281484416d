/*
 * Peeks at up to three leading bytes to pick the charset from a byte-order mark. Those bytes are
 * then pushed back, minus the mark, so the wrapped InputStreamReader decodes only the content. All
 * reads and the close delegate to that reader.
 */
package com.evlador.parser.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A Reader that skips a leading byte-order mark (UTF-8, UTF-16BE, UTF-16LE) and decodes with the charset the mark
 * names, else with the given charset.
 */
public class UnicodeReader extends Reader {

    /**
     * Three bytes cover the longest mark checked, UTF-8's, and this is also the pushback buffer's
     * size.
     */
    private static final int BOM_SIZE = 3;

    private final Charset defaultCharset;
    private final InputStreamReader reader;

    public UnicodeReader(InputStream in, Charset defaultCharset) throws IOException {
        this.defaultCharset = defaultCharset;
        PushbackInputStream pushbackStream = new PushbackInputStream(in, BOM_SIZE);
        byte[] bom = new byte[BOM_SIZE];
        // Blocks until three bytes arrive or the stream ends, so a short or empty stream gives
        // read below 3.
        int read = pushbackStream.readNBytes(bom, 0, BOM_SIZE);

        Charset charset;
        int bomLength;
        if (read >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
            charset = StandardCharsets.UTF_8;
            bomLength = 3;
        } else if (read >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
            charset = StandardCharsets.UTF_16BE;
            bomLength = 2;
        } else if (read >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
            charset = StandardCharsets.UTF_16LE;
            bomLength = 2;
        } else {
            charset = defaultCharset;
            bomLength = 0;
        }
        // Only the bytes after the mark go back. For example, FE FF 00 41 reads FE FF 00, picks
        // UTF-16BE, and unreads just 00, so the decoder sees 00 41. On an empty stream nothing is
        // unread.
        if (read > bomLength) {
            pushbackStream.unread(bom, bomLength, read - bomLength);
        }
        reader = new InputStreamReader(pushbackStream, charset);
    }

    /**
     * Returns the charset given to the constructor even when a mark chose another one.
     */
    public Charset getDefaultCharset() {
        return defaultCharset;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return reader.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException {
        // Closing the InputStreamReader also closes the pushback stream and the stream passed in.
        reader.close();
    }
}
