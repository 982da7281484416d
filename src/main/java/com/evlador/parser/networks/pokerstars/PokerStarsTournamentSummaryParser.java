/*
 * Reads tournament summary text line by line, sorts each cleaned line into a token type by its
 * prefix or suffix, and builds one TournamentSummary per summary block. summaryDeclaration drives
 * the parse. It moves the single shared nextToken forward through skipUntil and readNextToken in a
 * fixed order: declaration, buy-in, entries, optional prize pool, start time, player rankings,
 * hero result, re-entries. Each step therefore relies on the previous one having left the token
 * where it stopped. Ranking lines become PlayerResult values, and getWinnings turns their result
 * strings into amounts; satellite entries are valued from the prize pool left after cash prizes.
 * Every line read is also appended to fileText, which is reset for each summary and stored as that
 * summary's raw text.
 */
package com.evlador.parser.networks.pokerstars;

import com.evlador.parser.TournamentSummaryParser;
import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.filedetector.PokerStarsFileDetector;
import com.evlador.parser.guavarepackaged.Ints;
import com.evlador.parser.logger.Log;
import com.evlador.parser.model.GameType;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PokerNetwork;
import com.evlador.parser.model.TournamentPlayerResult;
import com.evlador.parser.model.TournamentSummary;
import com.evlador.parser.parsingsupport.exceptions.ParserErrorReporter;
import com.evlador.parser.parsingsupport.exceptions.ParserException;
import com.evlador.parser.util.ArrayUtils;
import com.evlador.parser.util.CustomNumberParser;
import com.evlador.parser.util.HtmlStripperUtil;
import com.evlador.parser.util.SystemUtils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

public class PokerStarsTournamentSummaryParser extends TournamentSummaryParser {
	public static final PokerNetwork POKER_STARS = PokerNetwork.POKER_STARS;
	/**
	 * Stands in for the hero when the summary gives no usable hero position; the reported position
	 * and result are then forced to 0.
	 */
	private static final Player POKER_STARS_PLAYER_UNKNOWN = new Player(PokerNetwork.POKER_STARS, "Unknown");
	/**
	 * Fixed amounts, on the same scale as parseAmountInCents, used as winnings. Keys are either a
	 * player's entire result string, matched exactly, or a lower-cased pass name cut out of a "
	 * Pass - Promo" result.
	 */
	private static final Map<String, Long> KNOWN_TOURNAMENT_TICKET_VALUES = getKnownTournamentTicketValues();

	private final PokerStarsDateParser pokerStarsDateParser = new PokerStarsDateParser();
	private final BufferedReader reader;
	/**
	 * Collects every line passed through readNextToken, each followed by the platform line
	 * separator; summaryDeclaration replaces it at the start of each summary.
	 */
	private StringBuilder fileText = new StringBuilder();
	/**
	 * Starts as UNKNOWN with empty text so the first skipUntil reads a line rather than stopping
	 * immediately; once it becomes EOF, readNextToken refuses to read further.
	 */
	private Token nextToken = new Token(TokenType.UNKNOWN, "");
	/**
	 * Currency stored when neither the buy-in line nor the prize pool line reveals one.
	 */
	public static final String UNKNOWN_CURRENCY = "UNKNOWN";

	public PokerStarsTournamentSummaryParser(Reader reader, File file) {
		super(file);
		// Wrapped so that lines can be pulled one at a time with readLine; nothing is read until
		// summaryDeclaration runs.
		this.reader = new BufferedReader(reader);
	}

	private static Map<String, Long> getKnownTournamentTicketValues() {
		Map<String, Long> map = new HashMap<>();
		map.put("Tournament Ticket (WSOP Step 1)", 750L);
		map.put("Tournament Ticket (WSOP Step 2)", 2700L);
		map.put("Tournament Ticket (WSOP satellite winner)", 1200000L);
		map.put("Tournament Ticket (Step 1)", 750L);
		map.put("Tournament Ticket (Step 2)", 2700L);
		map.put("Tournament Ticket (Step 3)", 8200L);
		map.put("Tournament Ticket (Step 4)", 21500L);
		map.put("Tournament Ticket (Step 5)", 70000L);
		map.put("Tournament Ticket (Step 6)", 210000L);
		map.put("Tournament Ticket (.IT Step 1)", 100L);
		map.put("Tournament Ticket (.IT Step 2)", 300L);
		map.put("Tournament Ticket (.IT Step 3)", 1000L);
		map.put("Tournament Ticket (.IT Step 4)", 3000L);
		map.put("Tournament Ticket (Step A)", 220L);
		map.put("Tournament Ticket (Step B)", 750L);
		map.put("Tournament Ticket (Step C)", 2700L);
		map.put("Tournament Ticket (Step D)", 8200L);
		map.put("Tournament Ticket (Step E)", 21500L);
		map.put("Tournament Ticket (Step F)", 70000L);
		map.put("Tournament Ticket (Step G)", 210000L);
		map.put("Tournament Ticket (.FR Step 1)", 100L);
		map.put("Tournament Ticket (.FR Step 2)", 300L);
		map.put("Tournament Ticket (.FR Step 3)", 900L);
		map.put("Tournament Ticket (.FR Step 4)", 2700L);
		map.put("Tournament Ticket (.FR Step 5)", 8200L);
		map.put("Tournament Ticket (.FR Step 6)", 21500L);
		map.put("Tournament Ticket (.ES Step 1)", 100L);
		map.put("Tournament Ticket (.ES Step 2)", 300L);
		map.put("Tournament Ticket (.ES Step 3)", 900L);
		map.put("Tournament Ticket (.ES Step 4)", 2700L);
		map.put("Tournament Ticket (.ES Step 5)", 8200L);
		map.put("Tournament Ticket (.ES Step 6)", 21500L);
		map.put("bronze pass", 10900L);
		map.put("bronze power pass", 10900L);
		map.put("silver pass", 250000L);
		map.put("silver power pass", 250000L);
		map.put("gold pass", 1030000L);
		map.put("gold power pass", 1030000L);
		return map;
	}

	/**
	 * Removes rupee markers, a leading "Rs." and a trailing " INR", so that CustomNumberParser
	 * sees only the numeric part of the amount.
	 */
	private long parseAmountInCents(String amount) {
		String corrected = StringUtils.removeStart(amount, "Rs.");
		corrected = StringUtils.removeEnd(corrected, " INR");
		corrected = StringUtils.removeStart(corrected, "Rs.\u00A0");
		return CustomNumberParser.parse(corrected);
	}

	/**
	 * The buy-in line's second word holds slash-separated amounts, and the last part is the rake.
	 * "Buy-In: $10/$1" gives "$1", and "$10/$5/$1" also gives "$1". Freerolls, FPP buy-ins and any
	 * other part count give 0.
	 */
	private long getRake(String s) {
		if (s.startsWith("Freeroll")) {
			return 0;
		} else if (s.endsWith("FPP")) {
			return 0;
		} else {
			String[] parts = s.split(" ")[1].split("/");
			if (parts.length == 2) {
				return parseAmountInCents(parts[1]);
			} else if (parts.length == 3) {
				return parseAmountInCents(parts[2]);
			}
		}

		return 0;
	}

	/**
	 * Uses the same slash split as getRake. Two parts return the first. Three parts return the
	 * first plus the second, so "$10/$5/$1" parses "$10" and "$5" and adds them. Any other count
	 * falls back to the first part alone.
	 */
	private long getBuyInExcludingRake(String s) {
		if (s.startsWith("Freeroll")) {
			return 0;
		} else if (s.endsWith("FPP")) {
			return 0;
		} else {
			String[] parts = s.split(" ")[1].split("/");
			if (parts.length == 2) {
				return parseAmountInCents(parts[0]);
			} else if (parts.length == 3) {
				return parseAmountInCents(parts[0]) + parseAmountInCents(parts[1]);
			}
			return parseAmountInCents(parts[0]);
		}
	}

	@Override
	protected TournamentSummary summaryDeclaration() {
		// Reset before skipping, so the stored text begins with the line after the token left by
		// the previous call.
		this.fileText = new StringBuilder();
		// Returns null when input ends without another declaration, which is how the end of the
		// input shows up to the caller.
		skipUntil(TokenType.SUMMARY_DECLARATION, TokenType.EOF);
		if (nextToken.getType() == TokenType.EOF) return null;

		String text = nextToken.getText();
		String tournamentNumber = getTournamentNumber(text);
		// Description runs from a fixed character offset up to the first comma, and the game type
		// is everything after the first ", ". A declaration whose game type parseGameType does not
		// recognise makes the whole summary null.
		String description = text.substring(22, text.indexOf(","));
		GameType gameType = parseGameType(text.substring(text.indexOf(", ") + 2));
		if (gameType == null) {
			return null;
		}
		// EOF is not a stop type here, so a file that ends before a buy-in line reaches
		// readNextToken past EOF, which throws ParserException.
		skipUntil(TokenType.BUYIN);
		String rawTournamentDescription = nextToken.getText();
		boolean starsCoin = PokerStarsUtils.isStarsCoin(rawTournamentDescription);
		// StarsCoin buy-ins are also flagged as FPP, and anything flagged FPP is never marked as
		// play money.
		boolean fpp = PokerStarsUtils.isFPP(rawTournamentDescription) || starsCoin;
		boolean playMoney = !fpp && PokerStarsUtils.isPlayMoneyTournament(rawTournamentDescription);
		long buyInExcludingRake = getBuyInExcludingRake(rawTournamentDescription);
		long rake = getRake(rawTournamentDescription);
		String currency;
		// Checked in order, so a description containing both "$" and "€" is labelled USD; null
		// means the prize pool line gets a second chance below.
		if (rawTournamentDescription.contains("USD") || rawTournamentDescription.contains("$")) {
			currency = "USD";
		} else if (rawTournamentDescription.contains("EUR") || rawTournamentDescription.contains("€")) {
			currency = "EUR";
		} else if (rawTournamentDescription.contains("GBP") || rawTournamentDescription.contains("£")) {
			currency = "GBP";
		} else if (rawTournamentDescription.contains("INR") || rawTournamentDescription.contains("Rs.")) {
			currency = "INR";
		} else {
			currency = null;
		}
		// StarsCoin totals go through an integer division by 100: 550 becomes 5, and 99 becomes 0.
		long stakePerBuyin = starsCoin ? convertStarsCoinToCash(buyInExcludingRake + rake) : (buyInExcludingRake + rake);

		skipUntil(TokenType.ENTRIES, TokenType.EOF);
		if (nextToken.getType() == TokenType.EOF) {
			Log.warning("Unable to parse tournament summary for " + getFile());
			return null;
		}

		// The ENTRIES line ends in " players", and its first word is the count: "180 players"
		// gives 180.
		int entries = Integer.parseInt(nextToken.getText().split(" ")[0]);
		long prizePool;
		// Stopping at either type makes the prize pool optional. Without it the pool is 0 and the
		// token already sits on TOURNAMENT_STARTED, so the next skipUntil does not move.
		skipUntil(TokenType.PRIZE_POOL, TokenType.TOURNAMENT_STARTED);
		if (nextToken.getType() == TokenType.PRIZE_POOL) {
			prizePool = getPrizePool();
			if (currency == null) {
				// attempt to read currency from the prize pool line
				String prizePoolText = nextToken.getText();
				// The prize pool line may carry HTML tags; they are stripped so that the currency
				// suffix is the last thing in the text.
				if (prizePoolText.contains("<") && prizePoolText.contains(">")) {
					prizePoolText = HtmlStripperUtil.stripHtml(prizePoolText);
				}
				if (prizePoolText.endsWith("USD")) {
					currency = "USD";
				} else if (prizePoolText.endsWith("EUR")) {
					currency = "EUR";
				} else if (prizePoolText.endsWith("GBP")) {
					currency = "GBP";
				}
			}
		} else {
			prizePool = 0;
		}

		if (currency == null) {
			Log.warning("Unable to detect PokerStars tournament summary currency in " + rawTournamentDescription + "; defaulting to " + UNKNOWN_CURRENCY);
			currency = UNKNOWN_CURRENCY;
		}

		skipUntil(TokenType.TOURNAMENT_STARTED, TokenType.EOF);
		if (nextToken.getType() == TokenType.EOF) {
			Log.warning("Unable to parse PokerStars incomplete tournament summary " + getFile());
			return null;
		}

		DateTime startDate = getStartDate();

		// Collects rankings up to the hero line or EOF; an empty list means the summary has no
		// usable results.
		List<PlayerResult> results = getPlayerRankings();
		if (results.size() == 0) {
			Log.warning("Unable to parse PokerStars incomplete tournament summary with no player results: " + getFile());
			return null;
		}

		int heroPosition;
		boolean heroUnknown = false;
		if (nextToken.getType() == TokenType.EOF) {
			Log.warning("Hero position missing from PokerStars tournament summary file for tournament " + tournamentNumber + "; reporting it as unknown.");
			// With no hero line, the last ranked player's row is used for the amount calculation.
			// The reported position and result are both replaced by 0 further down.
			heroPosition = results.size();
			heroUnknown = true;
		} else {
			// getRanking returns 0 when it meets a re-entry line before a hero line, or when the
			// hero line's position word has no leading digits; both count as an unknown hero.
			heroPosition = getRanking();
			if (heroPosition == 0) {
				Log.warning("Hero position missing from PokerStars tournament summary file for tournament " + tournamentNumber + "; reporting it as unknown.");
				heroPosition = results.size();
				heroUnknown = true;
			}
		}


		// Positions are 1-based, so position 1 is list index 0. This assumes the ranking list is
		// complete and in finishing order.
		PlayerResult heroPlayerResult = results.get(heroPosition - 1);
		Player hero = heroUnknown ? POKER_STARS_PLAYER_UNKNOWN : heroPlayerResult.getPlayer();

		long heroResult;
		try {
			heroResult = calculatePlayerResult(rawTournamentDescription, entries, prizePool, results, heroPlayerResult, starsCoin);
		} catch (IllegalStateException e) {
			if (getFile() != null)
				ParserErrorReporter.reportError(getFile().getAbsolutePath(), "Can't process tournament summary because tournament is still playing.", -1, PokerNetwork.POKER_STARS, null);
			return null;
		}

		int rebuys = 0;
		try {
			// If the hero line was missing, the token is already EOF and the first read throws
			// ParserException. That exception is logged and rebuys stay 0.
			rebuys = countRebuys();
		} catch (ParserException e) {
			Log.error("Cannot get rebuys: " + e.getMessage());
		}

		// Each re-entry costs one more full stake: a stake of 110 with 2 re-entries gives 330.
		long heroTotalStake = stakePerBuyin * (1 + rebuys);

		boolean zoomPoker = false;
		List<TournamentPlayerResult> playerResults = prepareTournamentPlayerResults(rawTournamentDescription, entries, prizePool, results, heroPosition, heroResult, hero, starsCoin);

		int reportedHeroPosition = heroUnknown ? 0 : heroPosition;
		long reportedHeroResult = heroUnknown ? 0 : heroResult;
		String tournamentText = this.fileText.toString();
		return new TournamentSummary(tournamentNumber, buyInExcludingRake, rake, heroTotalStake, entries, reportedHeroPosition, reportedHeroResult, 0, hero, startDate, currency, POKER_STARS, gameType, description, playMoney, false, fpp, tournamentText, playerResults, prizePool);
	}

	/**
	 * Reads past the current token first, then consumes UNKNOWN and REBUYS lines. When several
	 * re-entry lines appear, the last parseable count wins, and an unparseable count leaves the
	 * previous value. It stops at the first line of any other type, or at EOF.
	 */
	private int countRebuys() {
		int rebuys = 0;
		readNextToken();
		while (nextToken.getType() == TokenType.UNKNOWN || nextToken.getType() == TokenType.REBUYS) {
			if (nextToken.getType() == TokenType.REBUYS) {
				String reentryCountString = StringUtils.substringBetween(nextToken.text, "You made ", " re-entries");
				Integer rebuyCount = Ints.tryParse(reentryCountString);
				if (rebuyCount != null) {
					rebuys = rebuyCount;
				}
			}
			readNextToken();
		}
		return rebuys;
	}

	/**
	 * Still-playing rows (position -1) and blank result strings are worth 0. Any
	 * IllegalStateException from entry valuation is left to the caller.
	 */
	private long calculatePlayerResult(String rawDescription, int entries, long prizePool, List<PlayerResult> results, PlayerResult playerResult, boolean starsCoin) {
		int position = playerResult.getPosition();
		if (position == -1)
			return 0;

		if (StringUtils.isBlank(playerResult.getResultString()))
			return 0;

		long resultValue;
		// One FPP freeroll shape is valued by hand: 18 entries with a 36 pool split three ways, so
		// positions 1 to 3 each get 36 / 3 = 12.
		if (entries == 18 && prizePool == 36 && rawDescription.equals("Buy-In: 2 FPP")) {
			resultValue = position <= 3 ? 12 : 0;

		} else if (playerResult.getResultString().equals("still playing")) {
			resultValue = 0;

		} else {
			resultValue = getWinnings(playerResult, results, prizePool, starsCoin);
		}
		return resultValue;
	}

	/**
	 * Builds one row per ranked player. The row whose player equals the hero reuses the hero's
	 * already computed position and result. The others are valued again, and -1 marks a row whose
	 * value could not be worked out because someone is still playing. The returned list is
	 * unmodifiable.
	 */
	private List<TournamentPlayerResult> prepareTournamentPlayerResults(String rawTournamentDescription, int entries, long prizePool, List<PlayerResult> results, int heroPosition, long heroResult, Player hero, boolean starsCoin) {
		List<TournamentPlayerResult> list = new ArrayList<>();

		for (PlayerResult playerResult : results) {
			Player player = playerResult.getPlayer();
			String geographicalLocation = playerResult.getGeographicalLocation();
			TournamentPlayerResult tournamentPlayerResult;
			if (player.equals(hero)) {
				tournamentPlayerResult = new TournamentPlayerResult(hero, heroPosition, heroResult, geographicalLocation);
			} else {
				int position = playerResult.getPosition();
				long resultValue;
				try {
					resultValue = calculatePlayerResult(rawTournamentDescription, entries, prizePool, results, playerResult, starsCoin);
				} catch (IllegalStateException e) {
					resultValue = -1;
				}

				tournamentPlayerResult = new TournamentPlayerResult(player, position, resultValue, geographicalLocation);
			}
			list.add(tournamentPlayerResult);
		}
		return Collections.unmodifiableList(list);
	}

	private GameType parseGameType(String gameTypeString) {
		// Equality checks come before the contains check, so "No Limit Omaha Hi/Lo" is caught
		// first. Any other string containing "Limit Omaha Hi/Lo" becomes HI_LO_LIMIT_OMAHA.
		// Unlisted names log a warning and return null.
		if (gameTypeString.equals("No Limit Hold'em") || gameTypeString.equals("No LimitHold'em") || gameTypeString.equals("USD No Limit Hold'em")) {
			return GameType.NO_LIMIT_TEXAS_HOLDEM;
		} else if (gameTypeString.equals("Limit Hold'em")) {
			return GameType.LIMIT_TEXAS_HOLDEM;
		} else if (gameTypeString.equals("Pot Limit Hold'em")) {
			return GameType.POT_LIMIT_HOLDEM;
		} else if (gameTypeString.equals("No Limit Omaha Hi/Lo")) {
			return GameType.HI_LO_NO_LIMIT_OMAHA;
		} else if (gameTypeString.contains("Limit Omaha Hi/Lo")) {
			return GameType.HI_LO_LIMIT_OMAHA;
		} else if (gameTypeString.equals("Pot Limit Omaha")) {
			return GameType.POT_LIMIT_OMAHA;
		} else if (gameTypeString.equals("No Limit Omaha")) {
			return GameType.NO_LIMIT_OMAHA;
		} else {
			Log.warning("Unsupported game type " + gameTypeString + " in " + getFile());
		}

		return null;
	}

	/**
	 * Turns one result string into an amount. Tournament entries and tickets come first, then
	 * non-cash prizes, FPP, and plain amounts. If parsing the last word fails, it falls back to
	 * scanning for a currency symbol.
	 */
	private long getWinnings(PlayerResult pair, List<PlayerResult> results, long prizePool, boolean starsCoin) {
		String s = pair.getResultString();

		// For "Tournament Ticket ($11 Ticket)" there is no comma and the last "(" sits after the
		// word Ticket, so the cash part is "Tournament Ticket" and counts as 0.
		boolean entryToTournament = s.endsWith("(qualified for the target tournament)") || s.contains("Tournament Ticket");
		if (entryToTournament) {
			int commaPos = s.lastIndexOf(',');
			int endPos = s.lastIndexOf("(");
			String result = "";
			if (endPos > commaPos) {
				result = s.substring(commaPos + 1, endPos).trim();
			}
			long cashComponent;
			if (result.length() == 0 || result.equals("Tournament Ticket")) {
				cashComponent = 0;
			} else {
				cashComponent = parseAmountInCents(result);
			}

			// Cuts the text from just after " (" through the word "Pass" and lower-cases it, so
			// "(Bronze Pass - Promo" looks up "bronze pass". A hit returns that value alone,
			// without the cash part.
			if (s.contains(" Pass - Promo")) {
				int start = s.indexOf(" (") + 2;
				int cut = s.indexOf(" Pass ") + 5;
				String tmp = s.substring(start, cut).trim().toLowerCase(Locale.ENGLISH);
				if (KNOWN_TOURNAMENT_TICKET_VALUES.containsKey(tmp)) {
					return KNOWN_TOURNAMENT_TICKET_VALUES.get(tmp);
				}
			}

			long tournamentEntryComponent = 0;
			if (KNOWN_TOURNAMENT_TICKET_VALUES.containsKey(s)) {
				tournamentEntryComponent = KNOWN_TOURNAMENT_TICKET_VALUES.get(s);
			} else if (s.startsWith("Tournament Ticket (") && s.endsWith(")")) {
				String tournamentTicketInfo = StringUtils.substringBetween(s, "(", ")");
				// Takes the first word of the bracketed text: "$11 Ticket" parses "$11". If that
				// word is not a number, the first word with "$" or "€" is used instead.
				if (tournamentTicketInfo.endsWith("Ticket") || tournamentTicketInfo.contains("Series ") || tournamentTicketInfo.contains("Power Path")) {
					String s1 = StringUtils.substringBefore(tournamentTicketInfo, " ");
					boolean numberFormatError = false;
					try {
						tournamentEntryComponent = parseAmountInCents(s1);
					} catch (NumberFormatException e) {
						numberFormatError = true;
					}
					if (numberFormatError) {
						s1 = tournamentTicketInfo;
						String[] s1Parts = s1.split(" ");
						for (String part : s1Parts) {
							if (part.contains("$") || part.contains("€")) {
								tournamentEntryComponent = parseAmountInCents(part.trim());
								break;
							}
						}
					}
					if (tournamentEntryComponent == 0) {
						Log.warning("Cannot parse tournament player winnings from: " + tournamentTicketInfo);
					}
				} else if (tournamentTicketInfo.endsWith(" €")) {
					String beforeEuroSign = StringUtils.substringBeforeLast(tournamentTicketInfo, " €");
					String amountString = StringUtils.substringAfterLast(beforeEuroSign, " ");
					tournamentEntryComponent = parseAmountInCents(amountString);
				} else {
					// Unpriced entries get an equal share of whatever prize pool remains after the
					// cash prizes; see calculateTournamentEntryValue.
					tournamentEntryComponent = calculateTournamentEntryValue(results, prizePool, starsCoin);
				}
			} else {
				tournamentEntryComponent = calculateTournamentEntryValue(results, prizePool, starsCoin);
			}

			return cashComponent + tournamentEntryComponent;
		}

		// Results in another currency or in play chips, and blank results, have no cash value.
		if (s.endsWith(" FTP") || s.endsWith("Play Chips") || StringUtils.isBlank(s)) {
			return 0L;
		}

		if (s.endsWith(" FPP")) {
			// Commas are removed before parsing: "1,500 FPP" becomes 1500 FPP before conversion.
			String fppsWonString = StringUtils.removeEnd(s, "FPP").trim();
			String fppsWonWithoutCommas = StringUtils.remove(fppsWonString, ',');
			long fppsWon = Long.parseLong(fppsWonWithoutCommas);

			return convertFppsToCash(fppsWon);
		}

		String[] parts = s.trim().split(" ");
		String last = parts[parts.length - 1];
		boolean searchForCurrencySymbol = false;
		// A trailing percentage is skipped, so "$12.50 (25%)" parses "$12.50". A last word that
		// looks like part of "ticket", "pass" or "entry" goes straight to the symbol scan.
		if (last.contains("%")) {
			last = parts[parts.length - 2];
		} else if (last.contains("icket") || last.contains("ass") || last.contains("ntry")) {
			searchForCurrencySymbol = true;
		}

		if (!searchForCurrencySymbol) {
			if (last.endsWith(".")) { // strip a trailing period, e.g. "... and won $1152. Congratulations!"
				last = last.substring(0, last.length() - 1);
			}

			try {
				return parseAmountInCents(last);
			} catch (Exception e) {
				// it seems that the player has won something else
				// than money ==> continue searching for symbols
				// such as "$" or "€" below
				searchForCurrencySymbol = true;
			}
		}

		boolean searchForTicket = false;
		if (searchForCurrencySymbol) {
			// Returns the first word carrying "$" or "€". A lone "€" in a ticket result means the
			// number is written apart from the symbol, so the ticket patterns below are tried
			// instead.
			for (String part : parts) {
				if (part.contains("$") || part.contains("€")) {
					if (part.length() == 1 && part.contains("€") && s.contains("icket")) {
						// currency symbol definitely does not represent the tournament ticket's value
						// because the word "Ticket" or an obvious synonym is available further below
						searchForTicket = true;
						break;
					} else {
						return parseAmountInCents(part);
					}
				}
			}

			if (searchForTicket) {
				String symbol = s.contains("€") ? "€" : "$";

				// "50 € Ticket" matches digits followed by whitespace and the symbol, giving "50".
				// For text where the symbol comes after the word, the amount is taken between
				// "icket" and the symbol.
				if (s.endsWith("icket")) {
					Pattern pattern = Pattern.compile("(\\d+)\\s" + symbol);
					Matcher matcher = pattern.matcher(s);
					if (matcher.find()) {
						return parseAmountInCents(matcher.group(1));
					} else {
						return parseAmountInCents(StringUtils.substringBefore(s, symbol).trim());
					}
				} else {
					return parseAmountInCents(StringUtils.substringBetween(s, "icket", symbol).trim());
				}
			}

			return 0;

		} else {
			return 0;
		}
	}

	/**
	 * Adds up the cash prizes already given out and counts the entry winners. It returns (pool
	 * minus allocated) / entries: a pool of 10000 with a 2000 cash prize and two entries gives
	 * 4000. Any "still playing" row throws IllegalStateException.
	 */
	private long calculateTournamentEntryValue(List<PlayerResult> results, long prizePool, boolean buyinIsStarsCoins) {
		int entriesWon = 0;
		int prizePoolAllocated = 0;
		for (PlayerResult playerResult : results) {
			String winnings = playerResult.getResultString();

			if (winnings.equals("still playing")) {
				throw new IllegalStateException("Can't process tournament summary because tournament is still playing.");
			}

			String qualifiedSuffix = "(qualified for the target tournament)";
			String qualifiedSuffixTwo = "Tournament Ticket (";
			if (winnings.endsWith(qualifiedSuffix) || winnings.contains("Tournament Ticket")) {
				entriesWon++;
			}

			String shortWinnings = StringUtils.removeEnd(winnings, qualifiedSuffix);
			if (StringUtils.isNotBlank(shortWinnings)) {
				// For "Tournament Ticket ($11 Ticket)" it removes the prefix, jumps to the
				// currency symbol, and cuts at the first space or ")", which adds "$11".
				if (shortWinnings.startsWith(qualifiedSuffixTwo)) {
					shortWinnings = shortWinnings.substring(qualifiedSuffixTwo.length());
					if (shortWinnings.contains("$")) {
						shortWinnings = shortWinnings.substring(shortWinnings.indexOf("$"));
					}
					if (shortWinnings.contains("€")) {
						shortWinnings = shortWinnings.substring(shortWinnings.indexOf("€"));
					}
					int cut = shortWinnings.indexOf(" ");
					if (cut < 0) {
						cut = shortWinnings.indexOf(")");
					}
					if (cut > 0) {
						try {
							prizePoolAllocated += parseAmountInCents(shortWinnings.substring(0, cut));
						} catch (NumberFormatException e) {
							Log.warning("Cannot extract tournament player winnings from: '" + shortWinnings + "', error: " + e);
						}
					} else {
						prizePoolAllocated += parseAmountInCents(shortWinnings.replace(")", ""));
					}
				} else {
					// Text before the last "(" with "Tournament Ticket" removed. If nothing is
					// left the row adds nothing. StarsCoin amounts, or any amount when the buy-in
					// was StarsCoin, are added as raw numbers without conversion.
					String s = StringUtils.substringBeforeLast(shortWinnings, "(").replace("Tournament Ticket", "").trim();
					if (s.isEmpty()) {
						continue;
					}
					boolean fpp = s.endsWith("FPP");
					boolean starsCoin = s.endsWith(" SC");
					if (starsCoin || buyinIsStarsCoins) {
						long cashValue = getFppsWon(s);
						prizePoolAllocated += cashValue;
					} else if (fpp) {
						long fppsWon = getFppsWon(s);
						long cashValue = convertFppsToCash(fppsWon);
						prizePoolAllocated += cashValue;
					} else {
						prizePoolAllocated += parseAmountInCents(s);
					}
				}
			}
		}

		return (prizePool - prizePoolAllocated) / entriesWon;
	}

	/**
	 * Removes a trailing "FPP" or "SC" and then all commas: "1,200 SC" gives 1200. Non-numeric
	 * text throws NumberFormatException.
	 */
	private long getFppsWon(String s) {
		String fppsWonString = StringUtils.removeEnd(s, "FPP").trim();
		String starsCoinWonString = StringUtils.removeEnd(fppsWonString, "SC").trim();
		String fppsWonWithoutCommas = StringUtils.remove(starsCoinWonString, ',');
		return Long.parseLong(fppsWonWithoutCommas);
	}

	/**
	 * Reads the current PRIZE_POOL token. Formats are tried in a fixed order, so suffix forms such
	 * as " USD" or " FPP" win over symbol searches. Unparseable ticket, step, or package pools
	 * stay 0 with a warning.
	 */
	private long getPrizePool() {
		String s = nextToken.getText();
		long prizePool = 0;
		String s1 = StringUtils.removeStart(s, "Total Prize Pool: ");
		if (s1.endsWith(" USD")) {
			s1 = StringUtils.removeEnd(s1, " USD");
			prizePool = parseAmountInCents(s1);
		} else if (s1.endsWith(" EUR")) {
			s1 = StringUtils.removeEnd(s1, " EUR");
			prizePool = parseAmountInCents(s1);
		} else if (s1.endsWith(" FPP")) {
			s1 = StringUtils.removeEnd(s1, " FPP");
			prizePool = convertFppsToCash(Long.parseLong(s1));
		} else if (s1.endsWith(" SC")) { // Example: Total Prize Pool: 1232 SC
			s1 = StringUtils.removeEnd(s1, " SC");
			// StarsCoin pools are kept as the raw number, with no division by 100, unlike the
			// buy-in stake.
			prizePool = Long.parseLong(s1);
		} else if (s1.contains(": $")) {
			s1 = StringUtils.substringAfter(s1, ": $");
			s1 = StringUtils.substringBefore(s1, " ");
			prizePool = parseAmountInCents(s1);
		} else if (s1.startsWith("US$ ")) {
			prizePool = parseAmountInCents(StringUtils.substringAfter(s1, "US$ "));
		} else if (s1.contains("$")) {
			String s3 = StringUtils.substringAfter(s1, "$");
			if (StringUtils.isBlank(s3)) {
				s3 = s1; //solution for Total Prize Pool: $
			}

			if (s3.contains(" ")) {
				s3 = StringUtils.substringBefore(s3, " ");
			}
			prizePool = parseAmountInCents(s3);
		} else if (s1.contains("€")) {
			String s2 = StringUtils.substringAfter(s1, "€");
			if (StringUtils.isNotBlank(s2)) {
				s2 = StringUtils.substringBefore(s2, " ");
			} else {
				s2 = s1;
			}

			if (s2.endsWith(".")) {
				s2 = s2.substring(0, s2.length() - 1);
			}

			if (StringUtils.isBlank(s2) && s.contains("Pool: ") && s.contains("€")) {
				s2 = StringUtils.substringBetween(s, "Pool: ", "€").trim();
			}

			if (StringUtils.isBlank(s2) && s1.contains("icket") && s.contains("€")) {
				s2 = StringUtils.substringBetween(s1, "icket", "€").trim();
			}

			if (StringUtils.isBlank(s2) && s1.contains("Power")) {
				s2 = StringUtils.substringBefore(s1, "Power").trim();
			}

			prizePool = parseAmountInCents(s2);
		} else if (s1.contains("SCOOP")) { //SCOOP-1c-11-Y
			String s2 = StringUtils.substringAfter(s1, "SCOOP");
			String[] parts = s2.split(" ");
			for (String part : parts) {
				if (part.contains("$") || part.contains("€")) {
					prizePool = parseAmountInCents(part);
					return prizePool;
				}
				// A word such as "50c" is treated as cents: it becomes "0.50" before parsing. The
				// first word with a currency symbol or a numeric "c" suffix decides the pool.
				if (part.endsWith("c")) {
					part = part.substring(0, part.length() - 1);
					if (StringUtils.isNumeric(part)) {
						part = "0." + part;
						prizePool = parseAmountInCents(part);
						return prizePool;
					}
				}
			}
		} else if (s1.contains("Step")) {
			Log.warning("Cannot parse prize pool from: " + s);
			return prizePool;
		} else {
			// Falls back to the first word. A NumberFormatException leaves the pool at 0, and a
			// warning is logged only when that word mentions a ticket, package or trip.
			String s2 = StringUtils.trim(s1);
			String s3 = StringUtils.substringBefore(s2, " ");
			if (StringUtils.isNotBlank(s3)) {
				try {
					prizePool = parseAmountInCents(s3);
				} catch (NumberFormatException e) {
					s3 = s3.toLowerCase(Locale.ENGLISH);
					if (s3.contains("ticket") || s3.contains("package") || s3.contains("trip")) {
						Log.warning("Cannot parse prize pool from: " + s);
					}
				}
			} else {
				Log.warning("Cannot parse prize pool from: " + s);
			}
		}

		return prizePool;
	}

	/**
	 * Multiplies and then truncates toward zero: 10 FPP gives 15.
	 */
	private long convertFppsToCash(long fpps) {
		// rough conversion rate from FPPs to cents
		double fppValue = 1.5333333333333334;
		double wonAsDouble = fpps * fppValue;
		return (long) wonAsDouble;
	}

	/**
	 * Integer division drops any remainder below 100.
	 */
	private long convertStarsCoinToCash(long starsCoin) {
		return starsCoin / 100;
	}

	/**
	 * When the line ends with "]", the text from the first "[" up to the closing bracket is used.
	 * A leading "-" and the character after it are then removed before the date parser runs.
	 */
	private DateTime getStartDate() {
		String s = nextToken.getText().substring("Tournament started ".length());
		if (s.endsWith("]")) {
			s = StringUtils.chop(s.substring(s.indexOf('[') + 1));
		}
		if (s.startsWith("-")) {
			s = s.substring(2);
		}

		return pokerStarsDateParser.parseGameDate(s);
	}

	/**
	 * Returns 0 when a re-entry line comes first. Otherwise it reads the leading digits of the
	 * position word: "You finished in 12th place" gives "12th", and then 12. The fallback form
	 * uses the fourth word.
	 */
	private int getRanking() {
		skipUntil(TokenType.HERO_RESULT, TokenType.REBUYS);
		if (nextToken.getType() == TokenType.REBUYS) return 0;

		String s = nextToken.getText();
		String positionString;

		if (s.startsWith("You finished in ")) {
			positionString = StringUtils.substringBetween(s, "You finished in ", " ");
		} else if (s.startsWith("You finished the tournament in ")) {
			positionString = StringUtils.substringBetween(s, "You finished the tournament in ", " ");
		} else {
			positionString = s.split(" ")[3];
		}

		int num = 0;
		for (int i = 0; i < positionString.length(); i++) {
			char ch = positionString.charAt(i);
			if (!Character.isDigit(ch)) break;

			num = num * 10 + (ch - '0');
		}

		return num;
	}

	/**
	 * Returns the text between the first '#' and the first ','; without a '#' it starts at the
	 * beginning of the text.
	 */
	public String getTournamentNumber(String text) {
		int startPos = text.indexOf('#') + 1;
		int endPos = text.indexOf(',');

		return text.substring(startPos, endPos);
	}

	private List<PlayerResult> getPlayerRankings() {
		// Stopping at REBUYS or EOF as well keeps a summary with no ranking lines from reading
		// past the end. Lines of other types inside the ranking block are skipped.
		skipUntil(TokenType.PLAYER_RANKING, TokenType.REBUYS, TokenType.EOF);

		List<PlayerResult> results = new ArrayList<>();
		while (nextToken.getType() != TokenType.HERO_RESULT && nextToken.getType() != TokenType.EOF) {
			if (nextToken.getType() == TokenType.PLAYER_RANKING) {
				PlayerResult playerWithResultString = extractPlayerWithResultString();
				results.add(playerWithResultString);
			}
			readNextToken();
		}
		return addMissingSatelliteStuff(results);
	}

	/**
	 * Ranking lines have the form "N: name (location), winnings"; a line with no comma at all goes
	 * to extractPlayerWithCyrillicBug.
	 */
	private PlayerResult extractPlayerWithResultString() {
		String			text = nextToken.getText();
		int				position = extractPosition(text);

		if (text.lastIndexOf(',') == -1) {
			return extractPlayerWithCyrillicBug(text, position);
		}

		Player player = extractPlayer(text);
		String geographicalLocation = extractGeographicalLocation(text);
		String winnings = extractWinnings(text);

		return new PlayerResult(player, position, winnings, geographicalLocation);
	}

	private String extractWinnings(String text) {
		// A line ending with a comma has no winnings. Otherwise the winnings are the text after
		// the last ", ", or empty if there is none.
		if (text.trim().endsWith(",")) {
			return "";
		} else {
			String rest = StringUtils.substringAfterLast(text, ", ").trim();
			if (StringUtils.isNotBlank(rest)) {
				return rest;
			} else {
				return "";
			}
		}
	}

	private int extractPosition(String text) {
		int position;
		// Still-playing rows get position -1, which calculatePlayerResult values at 0. Other rows
		// must start with a number before ": ".
		if (text.endsWith(" still playing")) {
			position = -1;
		} else {
			position = Integer.parseInt(StringUtils.substringBefore(text, ": "));
		}
		return position;
	}

	private Player extractPlayer(String text) {
		// Takes the text before the last comma, after ": ", and before " (", then drops any
		// numeric re-entry tag: "3: alice [2] (X), $5" gives "alice".
		String trim1 = StringUtils.substringBeforeLast(text, ",");
		String trim2 = StringUtils.substringAfter(trim1, ": ");
		String playerName = StringUtils.substringBefore(trim2, " (");
		playerName = stripOffReentrySuffix(playerName);

		return new Player(POKER_STARS, playerName);
	}

	private String stripOffReentrySuffix(String playerName) {
		// Removes only a bracketed tag that is all digits, so a name that merely ends in "]" keeps
		// it.
		if (playerName.endsWith("]")) {
			String s = StringUtils.substringAfterLast(playerName, " [");
			String entryNumber = StringUtils.substringBefore(s, "]");
			if (StringUtils.isNumeric(entryNumber)) {
				playerName = StringUtils.removeEnd(playerName, " [" + entryNumber + "]");
			}
		}
		return playerName;
	}

	private String extractGeographicalLocation(String text) {
		String geographicalLocation;
		String beforeComma = StringUtils.substringBeforeLast(text, ", ");
		// Uses the text from the first " (" to the last ")" before the winnings; a row without
		// brackets gets "Unspecified".
		if (beforeComma.contains(" (") && beforeComma.contains(")")) {
			String withoutStartingParanthesis = StringUtils.substringAfter(beforeComma, " (");
			geographicalLocation = StringUtils.substringBeforeLast(withoutStartingParanthesis, ")");
		} else {
			geographicalLocation = "Unspecified";
		}
		return geographicalLocation;
	}

	private PlayerResult extractPlayerWithCyrillicBug(String text, int position) {
		// Used only when a row has no comma. The name runs from ": " to " (", the winnings text
		// from " (" to the next space, and the location from the first "(" to the next ")".
		String playerName = StringUtils.substringBetween(text, ": ", " (");
		Player player = new Player(POKER_STARS, playerName);
		String winningsText = StringUtils.substringBetween(text, " (", " ");
		String winnings = winningsText == null ? "" : winningsText;
		String geographicalLocation = StringUtils.trimToEmpty(StringUtils.substringBetween(text, "(", ")"));
		return new PlayerResult(player, position, winnings, geographicalLocation);
	}

	/**
	 * When the first-placed player has an empty result, every row before the first non-empty
	 * result is marked as qualified. For results "", "", "$5", "" the first two become qualified,
	 * and the last row keeps its empty result.
	 */
	private List<PlayerResult> addMissingSatelliteStuff(List<PlayerResult> results) {
		if (results.size() == 0) return results;

		if (!StringUtils.isEmpty(results.get(0).getResultString())) {
			// first player wins something; not a satellite
			return results;
		}

		List<PlayerResult> newResults = new ArrayList<>();
		boolean foundCashWinner = false;
		for (PlayerResult result : results) {
			if (!StringUtils.isEmpty(result.getResultString())) {
				foundCashWinner = true;
			}
			if (!foundCashWinner) {
				newResults.add(new PlayerResult(result.getPlayer(), result.getPosition(), "(qualified for the target tournament)", result.getGeographicalLocation()));
			} else {
				newResults.add(result);
			}
		}
		return newResults;
	}

	/**
	 * Reads until the current token matches one of the given types, and returns at once if it
	 * already matches. When EOF is not among them, hitting the end makes the next read throw
	 * ParserException.
	 */
	private void skipUntil(TokenType... tokenTypes) {
		while (!ArrayUtils.contains(tokenTypes, nextToken.getType())) {
			readNextToken();
		}
	}

	private void readNextToken() {
		try {
			// End of input is sticky: once EOF is seen, any further read throws. The EOFException
			// reaches the caller wrapped in ParserException.
			if (nextToken.getType() == TokenType.EOF) throw new EOFException();

			String nextLine = reader.readLine();

			// Drops a leading U+2020 character, then deletes every no-break space and trims, so
			// the prefix tests below see clean text.
			if (nextLine != null && nextLine.startsWith("\u2020")) {
				nextLine = nextLine.substring(1);
			}

			if (nextLine != null) {
				nextLine = nextLine.replace("\u00A0", "");
				nextLine = nextLine.trim();
			}
			TokenType type;
			if (nextLine == null) {
				type = TokenType.EOF;
				nextLine = "";
			} else if (PokerStarsFileDetector.TOURNAMENT_SUMMARY_STARTS.stream().anyMatch(nextLine::startsWith)) {
				type = TokenType.SUMMARY_DECLARATION;
			} else if (nextLine.toLowerCase(Locale.ENGLISH).startsWith("buy-in:") || nextLine.startsWith("Freeroll")) {
				type = TokenType.BUYIN;
			} else if (nextLine.endsWith(" players")) {
				type = TokenType.ENTRIES;
			} else if (nextLine.startsWith("Total Prize Pool:")) {
				type = TokenType.PRIZE_POOL;
			} else if (nextLine.startsWith("Tournament started ")) {
				type = TokenType.TOURNAMENT_STARTED;
			} else if (nextLine.startsWith("Tournament finished ")) {
				type = TokenType.TOURNAMENT_FINISHED;
			} else if (nextLine.startsWith("You finished ")) {
				type = TokenType.HERO_RESULT;
			} else if (nextLine.startsWith("You made ") && nextLine.contains("re-entries")) {
				type = TokenType.REBUYS;
			} else if (nextLine.matches("^\\s*\\d+: .*")) {
				type = TokenType.PLAYER_RANKING;
			} else {
				type = TokenType.UNKNOWN;
			}

			this.nextToken = new Token(type, nextLine.trim());
			// The cleaned line, not the raw one, is what ends up in the stored summary text.
			this.fileText.append(nextLine).append(SystemUtils.LINE_SEPARATOR);
			incrementLineNumber();
		} catch (IOException e) {
			throw new ParserException(e);
		}
	}

	private enum TokenType {
		SUMMARY_DECLARATION,
		BUYIN,
		ENTRIES,
		PRIZE_POOL,
		TOURNAMENT_STARTED,
		TOURNAMENT_FINISHED,      // ignored
		PLAYER_RANKING,
		UNKNOWN,
		HERO_RESULT,
		REBUYS,
		EOF
	}

	private static class Token {
		private final TokenType type;
		private final String text;

		public Token(TokenType type, String text) {
			this.type = Objects.requireNonNull(type);
			this.text = Objects.requireNonNull(text);
		}

		public TokenType getType() {
			return type;
		}

		public String getText() {
			return text;
		}

		@Override
		public String toString() {
			return "Token{" +
					"type=" + type +
					", text='" + text + '\'' +
					'}';
		}
	}

	/**
	 * One ranking row. Position -1 marks a player still playing, and the result string may be
	 * empty, a satellite qualification marker, or raw prize text.
	 */
	private static class PlayerResult {
		private final Player player;
		private final String geographicalLocation;
		private final int position;
		private final String resultString;

		public PlayerResult(Player player, int position, String resultString, String geographicalLocation) {
			this.player = player;
			this.position = position;
			this.resultString = resultString;
			this.geographicalLocation = geographicalLocation;
		}

		public Player getPlayer() {
			return player;
		}

		public int getPosition() {
			return position;
		}

		public String getResultString() {
			return resultString;
		}

		public String getGeographicalLocation() {
			return geographicalLocation;
		}

		@Override
		public String toString() {
			return "PlayerResult{" +
					"player=" + player +
					", geographicalLocation='" + geographicalLocation + '\'' +
					", position=" + position +
					", resultString='" + resultString + '\'' +
					'}';
		}
	}
}
