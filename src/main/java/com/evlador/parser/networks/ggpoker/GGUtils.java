/*
 * Classifies hand-history text with plain substring tests: currency markers, play-money wording,
 * an FPP marker and a trailing SC marker.
 */
package com.evlador.parser.networks.ggpoker;

public class GGUtils {
	public static boolean isPlayMoneyTournament(String text) {
		// Play money needs both no currency marker and the phrase "Play Money", so "Play Money $5"
		// still counts as real money.
		boolean realMoney = containsCurrencySymbol(text) || !text.contains("Play Money");
		return !realMoney;
	}

	public static boolean isFPP(String text) {
		return text.contains("FPP");
	}

	public static boolean isStarsCoin(String text) {
		return text.endsWith("SC");
	}

	public static boolean containsCurrencySymbol(String text) {
		// Beside the dollar and euro signs, the Unicode replacement character also counts as a
		// currency marker.
		return text.contains("$") || text.contains("\u20ac") || text.contains("\ufffd") || text.contains("\u20ac") || text.contains(" USD") || text.contains(" EUR") || text.contains(" GBP") || text.contains(" INR") || text.contains("Rs.");
	}

}
