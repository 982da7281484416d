/*
 * Works out which poker network a hand history file belongs to and which charset reads it. The
 * static detect method asks CharsetUtils for a guessed charset. It then walks
 * PokerNetwork.values() in declaration order, and for each network that has a FileDetector it
 * tries that detector's FileFinder, first with the guessed charset and then with each other
 * candidate charset. The first match is wrapped in an immutable result object.
 */
package com.evlador.parser.filedetector;

import com.evlador.parser.charsetdetector.CharsetUtils;
import com.evlador.parser.model.PokerNetwork;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class NetworkAndCharsetDetector {

    /**
     * Fallback charsets tried in list order when the guessed one fails; an entry equal to the
     * guessed charset is skipped, so no charset is tested twice for one network.
     */
    public static final List<Charset> CANDIDATE_CHARSETS = Arrays.asList(
        StandardCharsets.UTF_8,
        StandardCharsets.UTF_16,
        StandardCharsets.UTF_16BE,
        StandardCharsets.UTF_16LE
    );

    private final Charset detectedCharset;
    private final PokerNetwork detectedPokerNetwork;

    private NetworkAndCharsetDetector(Charset detectedCharset, PokerNetwork detectedPokerNetwork) {
        this.detectedCharset = detectedCharset;
        this.detectedPokerNetwork = detectedPokerNetwork;
    }

    /**
     * Returns null when no finder accepts the file under any charset tried, so callers must check
     * for it. Network order settles conflicts: an earlier enum constant matching with a fallback
     * charset wins over a later one matching with the guessed charset.
     */
    public static NetworkAndCharsetDetector detect(File file) throws IOException {
        Charset detectedCharset = CharsetUtils.detectCharacterEncoding(file);
        for (PokerNetwork pokerNetwork : PokerNetwork.values()) {
            FileDetector fileDetector = pokerNetwork.getFileDetector();
            // Networks with no detector are skipped.
            if (fileDetector != null) {
                FileFinder fileFinder = fileDetector.getFileFinder();
                boolean match = fileFinder.match(file, detectedCharset);
                if (match) {
                    return new NetworkAndCharsetDetector(detectedCharset, pokerNetwork);
                }
                for (Charset candidateCharset : CANDIDATE_CHARSETS) {
                    if (!Objects.equals(detectedCharset, candidateCharset)) {
                        if (fileFinder.match(file, candidateCharset)) {
                            return new NetworkAndCharsetDetector(candidateCharset, pokerNetwork);
                        }
                    }
                }
            }
        }
        return null;
    }

    public Charset getDetectedCharset() {
        return detectedCharset;
    }

    public PokerNetwork getDetectedPokerNetwork() {
        return detectedPokerNetwork;
    }

}
