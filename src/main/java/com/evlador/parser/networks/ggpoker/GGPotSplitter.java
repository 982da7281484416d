/*
 * Extracts pot amounts from a GGPoker summary line by slicing the text between fixed markers and
 * passing each amount through parseNumber. parseTotalPot yields the single total. parsePot yields
 * either that total alone or the main pot followed by each side pot in order of appearance.
 */
package com.evlador.parser.networks.ggpoker;

import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.util.CustomNumberParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GGPotSplitter {

	public static long parseTotalPot(String text) {
		String potText = StringUtils.substringAfter(text, "Total pot ");
		String potTextWithoutRake = StringUtils.substringBefore(potText, " | ");
		potTextWithoutRake = StringUtils.substringBefore(potTextWithoutRake, " Main pot ");
		String potTextWithoutPeriod = StringUtils.removeEnd(potTextWithoutRake, ".");
		return parseNumber(potTextWithoutPeriod);
	}

	private static long parseNumber(String amount) {
		String corrected = StringUtils.removeStartIgnoreCase(amount, "Rs.").trim();
		// Pads a single-digit fraction, e.g. "Rs.12.5" becomes "12.5" then "12.50", so the parser
		// always gets two fractional digits.
		if (corrected.contains(".") && corrected.substring(corrected.indexOf(".") + 1).length() == 1) {
			corrected = corrected + "0";
		}
		return CustomNumberParser.parse(corrected);
	}

	public static List<Long> parsePot(String text) {
		String textLower = text.toLowerCase(Locale.ENGLISH);
		int mainPotCount = StringUtils.countMatches(textLower, "main pot");
		boolean hasNoSidePots = mainPotCount == 0;
		// More than one "main pot" is reported as the one total rather than split into pots.
		boolean globalPokerConvertedHandWithSplitPot = mainPotCount > 1;

		if(hasNoSidePots) {
			if (textLower.contains("rake")) {
				String amountString = StringUtils.substringBetween(textLower, "total pot ", " | rake ");
				return Collections.singletonList(parseNumber(amountString));
			}
			String amountString = StringUtils.substringAfter(textLower, "total pot ");
			return Collections.singletonList(parseNumber(amountString));
		}

		if (globalPokerConvertedHandWithSplitPot) {
			String amountString = StringUtils.substringBetween(textLower, "total pot ", ". main pot");
			return Collections.singletonList(parseNumber(amountString));
		}

		String mainPotString = StringUtils.substringBetween(textLower, "main pot ", ". side pot");
		long mainPotAmount = parseNumber(mainPotString);

		List<Long> result = new ArrayList<>();
		result.add(mainPotAmount);
		
		int i = 0;
		// For "main pot 10. side pot-1 12.5. side pot-2 7.5" the loop skips "-1" up to the space,
		// takes "12.5" up to the next ". side pot", then "7.5" up to the text end, yielding parsed
		// "10", "12.50", "7.50".
		while ((i = textLower.indexOf(" side pot", i )) != -1 ) {
			i+= " side pot".length();
			if (textLower.charAt(i) == '-') {
				while (textLower.charAt(i) != ' ')
					i++;
			}
			i++;
			
			// The last side pot ends at ". | rake" when rake is mentioned anywhere, otherwise at
			// the text end; " | rake" is the last resort.
			int end = textLower.indexOf(". side pot", i);
			if (end == -1) {
				if(textLower.contains("rake"))
					end = textLower.indexOf(". | rake");
				else 
					end = textLower.length();
			}
			if (end == -1)
				end = textLower.indexOf(" | rake");
			
			String sidePotString = textLower.substring(i,end);
			if(sidePotString.endsWith("."))
				sidePotString = sidePotString.substring(0,sidePotString.length()-1);
			long sidePotAmount = parseNumber(sidePotString);
			result.add(sidePotAmount);
		}

		return result;
	}
}
