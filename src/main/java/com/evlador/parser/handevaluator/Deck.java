package com.evlador.parser.handevaluator;

import com.evlador.parser.model.Card;

public class Deck {

    /**
     * Converts cards such as "Ah" or "Td" into card bytes (rank << 2 | suit).
     */
    public static byte[] convertCardsToBytes(String[] cards) {
        byte[] bytes = new byte[cards.length];
        for (int i = 0; i < cards.length; i++) {
            bytes[i] = Card.convertStringToCardNumber(cards[i]);
        }
        return bytes;
    }
}
