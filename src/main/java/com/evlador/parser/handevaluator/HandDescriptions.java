/*
 * Turns a player's hole cards plus a board into a hand-strength equivalence class and gives that
 * class's description as localized text. Both evaluation methods rely on toCardBytes, and return
 * null whenever it does. High hands use the game type's own evaluator, while low hands use an
 * Omaha evaluator. One shared instance holds the resource bundle.
 */
package com.evlador.parser.handevaluator;

import com.evlador.parser.handevaluator.classes.EquivalenceClass;
import com.evlador.parser.model.Cards;
import com.evlador.parser.model.GameParentType;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class HandDescriptions {

    /**
     * Loaded once, with the default locale, when the shared instance is built.
     */
    private final ResourceBundle rb = ResourceBundle.getBundle("handnames");

    private static HandDescriptions ourInstance = new HandDescriptions();

    public static HandDescriptions getInstance() {
        return ourInstance;
    }

    private HandDescriptions() {
    }

    private String mapToKey(final String description) {
        // English locale keeps the lowercasing independent of the default locale, e.g. "Full
        // House" becomes "full.house".
        return description.toLowerCase(Locale.ENGLISH).replace(' ', '.').replace(' ', '-');
    }

    public EquivalenceClass toEquivalenceClass(GameParentType parentType, Cards holeCards, Cards board) {
        byte[] b = toCardBytes(holeCards, board);
        if (b != null) {
            return parentType.getHandEvaluator().calculateEquivalenceClassHigh(b);
        }
        return null;
    }

    public EquivalenceClass toOmahaLowEquivalenceClass(Cards holeCards, Cards board) {
        byte[] b = toCardBytes(holeCards, board);
        if (b != null) {
            // The hole-card count tells the evaluator where the hole cards end and the board
            // starts in the byte array.
            return new OmahaHandEvaluator().calculateEquivalenceClassLow(holeCards.getCards().length, b);
        }
        return null;
    }

    /**
     * Hole cards come first, then the first five board cards, so four hole cards give nine
     * entries.
     */
    private byte[] toCardBytes(Cards holeCards, Cards board) {
        com.evlador.parser.model.Card[] communityCards = board.getCards();
        for (com.evlador.parser.model.Card communityCard : communityCards) {
            if (communityCard == null) {
                return null;
            }
        }
        if (holeCards == null) {
            return null;
        }
        if (holeCards.getCards() == null) {
            return null;
        }
        if (holeCards.getCards().length == 0) {
            return null;
        }
        if (holeCards.getCards()[0] == null) {
            return null;
        }

        String[] cards = new String[holeCards.getCards().length + 5];
        int index = 0;

        for (int i = 0; i < holeCards.getCards().length; i++) {
            cards[index++] = holeCards.getCards()[i].toString();
        }
        // Reads exactly five board entries, so a shorter board throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 5; i++) {
            cards[index++] = communityCards[i].toString();
        }

        return Deck.convertCardsToBytes(cards);
    }

    public String getLocalizedDescription(EquivalenceClass v) {
        String key = mapToKey(v.getDescription());
        // MessageFormat fills any {0} in the bundle text with the fixed argument.
        return MessageFormat.format(rb.getString(key), "dummy");
    }

}
