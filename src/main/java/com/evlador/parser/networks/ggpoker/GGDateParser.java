/*
 * Turns GGPoker date strings into Joda DateTime values. Game dates are routed by their content.
 * "(ET)" stamps are read on the US Eastern clock. A bracketed part or a plain stamp is read on the
 * player's default-zone clock, and "UTC" stamps are read as UTC. A failure in the UTC or plain
 * case is retried with the no-zone pattern. Every game-date path goes through parseOnClock, which
 * reads the digits in UTC and then relabels them with the intended zone. Audit dates take a
 * separate path that picks one of three fixed patterns by the string's shape.
 */
package com.evlador.parser.networks.ggpoker;

import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.logger.Log;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.IllegalInstantException;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class GGDateParser {

	// ET is those stupid Eastern times in USA with Daylight saving
	private static final DateTimeZone ET_TIMEZONE = DateTimeZone.forID("EST5EDT");

	// UTC is normal GMT timezone, unlike "Daylight saving" GGTimezones
	private static final DateTimeZone UTC_TIMEZONE = DateTimeZone.forID("UTC");

	/**
	 * Needs the literal " - " between date and time and a trailing "(ET)"; it carries no zone of
	 * its own, since parseOnClock supplies one.
	 */
	private static final DateTimeFormatter ET_FORMAT = DateTimeFormat.forPattern("yyyy/MM/dd '-' HH:mm:ss '(ET)'");

	private static final DateTimeFormatter NON_ET_FORMAT = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss");
	
	private static final DateTimeFormatter UTC_FORMAT = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss 'UTC'")
			.withZone(UTC_TIMEZONE);

	private static final DateTimeFormatter NO_TIMEZONE_FORMAT = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss");

	public DateTime parseGameDate(String dateString) {

		if (dateString.endsWith("(ET)")) {
			return parseETDate(dateString);
		} else if (dateString.contains(" [")) {
			return parseNONETMiddleDate(dateString);
		} else {
			try {
				if (dateString.contains("UTC")) {
					return parseUTCDate(dateString);
				} else {
					return parseNonETDate(dateString);
				}
			} catch (Exception e) {
				// Catches any exception from either branch, so a string labelled "UTC" that fails
				// UTC_FORMAT is retried as bare digits on the player's clock; if that also fails,
				// its exception propagates.
				return parseNoTimeZoneDate(dateString);
			}
		}
	}

        public DateTime parseAuditDate(String dateString) {

                // starts with a 4 digit value -> not the old date format starting with the month
                boolean startsWithFourDigits = StringUtils.isNumeric(dateString.substring(0, 4));
                // Year-first stamps are taken as Eastern wall-clock time and returned in EST5EDT,
                // not converted to the default zone as game dates are; strings shorter than four
                // characters make the substring above throw.
                if (startsWithFourDigits) {
                        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss")
                                        .withLocale(Locale.US).withZone(DateTimeZone.forID("EST5EDT"));
                        return dateTimeFormatter.parseDateTime(dateString);
                }

                boolean endsWithAMPM = dateString.toUpperCase(Locale.US).endsWith(" AM") || dateString.toUpperCase(Locale.US).endsWith(" PM");
                // Month-first stamps ending in AM or PM, in either case, use the 12-hour pattern
                // with US locale; all others fall through to the 24-hour pattern, and both are
                // read without an explicit zone.
                if (endsWithAMPM) {
                        return DateTimeFormat.forPattern("MM/dd/yyyy hh:mm a").withLocale(Locale.US).parseDateTime(dateString);
                }

                return DateTimeFormat.forPattern("MM/dd/yyyy HH:mm").parseDateTime(dateString);
        }

	private DateTime parseOnGGPokerClock(DateTimeFormatter formatter, String text) {
		return parseOnClock(formatter, text, ET_TIMEZONE);
	}

        private DateTime parseOnPlayersClock(DateTimeFormatter formatter, String text) {
                return parseOnClock(formatter, text, DateTimeZone.getDefault());
        }

        // withZoneRetainFields throws for local times that fall into a daylight saving gap
        private DateTime parseOnClock(DateTimeFormatter formatter, String text, DateTimeZone clock) {
                // Parsing in UTC keeps the printed fields as-is, e.g. 13:05 stays 13:05 UTC;
                // withZoneRetainFields then reads 13:05 on the given clock, and withZone converts
                // that instant, so on the ET clock in winter with a UTC default zone the result
                // shows 18:05.
                DateTime digits = formatter.withZone(UTC_TIMEZONE).parseDateTime(text);
                try {
                        return digits.withZoneRetainFields(clock).withZone(DateTimeZone.getDefault());
                } catch (IllegalInstantException e) {
                        // For a time inside the gap, such as 02:30 on the night Eastern clocks
                        // jump from 02:00 to 03:00, the digits are kept as UTC instead of failing.
                        Log.warning("Summer time transition detected, using UTC time instead in GGPoker parsing: " + text);
                        return digits.withZone(DateTimeZone.getDefault());
                }
        }

	private DateTime parseETDate(String dateString) {
		return parseOnGGPokerClock(ET_FORMAT, dateString);
	}

	private DateTime parseNonETDate(String dateString) {
                return parseOnPlayersClock(NON_ET_FORMAT, dateString);
	}

	// parses the date given between the square brackets
	private DateTime parseNONETMiddleDate(String dateString) {
		// Takes the text between the first '[' and the first ']'; with no ']' present, indexOf
		// returns -1 and substring throws.
		return parseNonETDate(dateString.substring(dateString.indexOf('[') + 1, dateString.indexOf(']')));
	}

	private DateTime parseNoTimeZoneDate(String dateString) {
                return parseOnPlayersClock(NO_TIMEZONE_FORMAT, dateString);
	}

	private DateTime parseUTCDate(String dateString) {
		// With UTC as the clock the relabelling changes nothing, so the result is the UTC instant
		// shown in the default zone.
		return parseOnClock(UTC_FORMAT, dateString, UTC_TIMEZONE);
	}
}
