package com.evlador.parser.util;

import java.math.BigInteger;

public class Base62Decoder {

    // The characters allowed in Base62 encoding
    private static final String BASE62_ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    // Decode a Base62 string to its BigInteger representation
    public static BigInteger decodeBase62(String base62String) {
        BigInteger result = BigInteger.ZERO;
        BigInteger base = BigInteger.valueOf(62);

        // Process each character in the string from left to right
        for (char c : base62String.toCharArray()) {
            // Get the index of the character in the Base62 alphabet
            int index = BASE62_ALPHABET.indexOf(c);

            // If the character is not found in the alphabet, throw an exception
            if (index == -1) {
                throw new IllegalArgumentException("Invalid character in Base62 string: " + c);
            }

            // Multiply the result by the base and add the current index value
            result = result.multiply(base).add(BigInteger.valueOf(index));
        }

        return result;
    }

    // Main method to test the decoding
    public static void main(String[] args) {
        // Example Base62 string
        String base62String = "01JQ5WKFWJZDG7XEZCHPPZCV3Q";
        BigInteger decodedValue = decodeBase62(base62String);
        System.out.println("Decoded Base62 Value: " + decodedValue);
        System.out.println("Truncated hash: " + HashSHAUtils.generateSHA256BigIntegerTruncated(decodedValue.toString(10)));
        System.out.println("Decoded Base62 Value: " + decodeBase62("01JQ5XNDK8NQKCWAQW3EXX1A0V"));
        System.out.println("Decoded Base62 Value: " + decodeBase62("01JQ5XKPSJW141SD85CTM10ZJK"));

        System.out.println("Decoded Base62 Value: " + decodeBase62("01JQ5GTTHNWRQG29V2WJZK2CW4"));
        System.out.println("Decoded Base62 Value: " + decodeBase62("01JQ5GTTHNWRQG29V2WJZK2CW4"));

        System.out.println("Decoded Base62 Value: " + decodeBase62("01JQ5YNQ1VQ46W8FMB9V6HRRZ7"));
        System.out.println("Decoded Base62 Value: " + decodeBase62("01JQ5X1PYQF68TCXZHWHXKS0SF"));
        System.out.println("Decoded Base62 Value: " + decodeBase62("01JQ5WKFWJ5JH0P1Z5AN1GNQ6T"));
        System.out.println("Decoded Base62 Value: " + decodeBase62("01JQ5X1PYQ22FP7RQPDS0AS1TW"));
    }
}
