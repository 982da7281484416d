package com.evlador.parser.filedetector;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Interface for matching for a file type, based on specified criteria
 */
public interface FileFinder {

    /**
     * @param file the file to check, of this type
     * @return true if that file is the of the requested type
     * @throws IOException if the file cannot be read
     */
    boolean match(File file, Charset charset) throws IOException;

    /**
     * @param handHistoryText text which to test against
     * @return true if the specified text is of the requested type
     */
    boolean match(String handHistoryText);
}
