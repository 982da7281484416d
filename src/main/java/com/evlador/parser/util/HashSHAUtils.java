package com.evlador.parser.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashSHAUtils {

    /**
     * The SHA-256 of the text, truncated to its first 63 bits so that longValue() is a stable non-negative number.
     */
    public static BigInteger generateSHA256BigIntegerTruncated(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return new BigInteger(1, hash).shiftRight(256 - 63);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
