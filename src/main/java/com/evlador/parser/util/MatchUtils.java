package com.evlador.parser.util;

import com.evlador.parser.commonslangrepackaged.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;

public class MatchUtils {

    private static final int MAX_LINES_TO_SCAN = 100;
    private static final int MAX_CHARS_TO_SCAN = 10000;

    private static boolean matchWithCharset(File file, String text, Charset charset) throws IOException {
        if (file.length() == 0) {
            return false;
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset))) {
            String firstLine = StringUtils.trim(StringUtils.remove(br.readLine(), '\uFEFF'));
            return StringUtils.startsWith(firstLine, text);
        }
    }

    /**
     * Checks whether the first line of a file starts with the given text
     *
     * @return False if not
     * @throws IOException
     */
    public static boolean match(File file, String text, Charset charset) throws IOException {
        return matchWithCharset(file, text, charset);
    }

    /**
     * This does a generous scan of the File for a line starting with text inside the first MAX_LINES_TO_SCAN lines
     * (and the first MAX_CHARS_TO_SCAN characters), to be used when the text might not be in the first line
     *
     * @return True if such a line was found
     */
    public static boolean generousMatch(File file, String text, Charset charset) throws IOException {
        BufferedReader br = new BufferedReader(new UnicodeReader(new FileInputStream(file), charset));
        try {
            return scanForText(text, br);
        } finally {
            br.close();
        }
    }

    public static String getFirst100Lines(File file, Charset charset) throws IOException {
        BufferedReader fileReader = new BufferedReader(new UnicodeReader(new FileInputStream(file), charset));
        BufferedReader br;
        try {
            br = createLimitedReader(fileReader);
        } finally {
            fileReader.close();
        }
        String line;

        StringBuilder result = new StringBuilder();
        int lineCount = 0;
        while ((line = br.readLine()) != null && lineCount < MAX_LINES_TO_SCAN) {
            result.append(line);
            result.append('\n');
            lineCount++;
        }

        return result.toString();
    }

    private static boolean scanForText(String text, BufferedReader br) throws IOException {
        br = createLimitedReader(br);
        String line;
        int count = 0;
        while ((line = br.readLine()) != null && count < MAX_LINES_TO_SCAN) {
            line = line.replaceAll("\uFEFF", "").trim(); // remove BOM
            if (line.startsWith(text)) {
                return true;
            }
            count++;
        }
        return false;
    }

    private static BufferedReader createLimitedReader(BufferedReader br) throws IOException{
        Reader fileReader;
        char[] cbuf = new char[MAX_CHARS_TO_SCAN];
        int read = br.read(cbuf);
        if (read == -1) {
            fileReader = new StringReader("");
        } else {
            fileReader = new StringReader(new String(cbuf, 0, read));
        }
        return new BufferedReader(fileReader);
    }
}
