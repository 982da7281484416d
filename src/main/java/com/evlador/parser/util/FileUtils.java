/*
 * Reads text resources and files whole: classpath resources as UTF-8 lines, and file paths as a
 * single string in the caller's charset.
 */
package com.evlador.parser.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

public class FileUtils {

    /**
     * Reads the lines of a classpath resource.
     *
     * @throws IOException when the resource is missing
     */
    public static List<String> readLinesFromResourceFile(String resourceName) throws IOException {
        InputStream stream = FileUtils.class.getClassLoader().getResourceAsStream(resourceName);
        // getResourceAsStream reports a missing resource as null, so this turns it into a checked
        // exception.
        if (stream == null) {
            throw new IOException("Resource not found: " + resourceName);
        }
        // The collect finishes before try-with-resources closes the reader, which also closes the
        // resource stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            return reader.lines().collect(Collectors.toList());
        }
    }

    public static String readFile(String path, Charset charset) throws IOException {
        // Loads the whole file into memory before decoding; a missing path throws an IOException
        // from Files.
        return new String(Files.readAllBytes(Paths.get(path)), charset);
    }
}
