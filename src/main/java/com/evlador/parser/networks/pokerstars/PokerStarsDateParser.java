/*
 * Converts PokerStars hand-history and audit timestamps into DateTime values. parseGameDate picks
 * a layout by shape: a trailing (ET), a bracketed second timestamp, or else the plain ET layout.
 * If that plain parse fails, it tries UTC, CET, PokerTracker ET, GMT or zone-less layouts, chosen
 * by substring. ET and zone-less texts go through parseOnPokerStarsClock, which reads the digits
 * as UTC, relabels them as EST5EDT time and falls back to UTC for times a daylight-saving jump
 * skips. parseAuditDate handles audit files separately.
 */
package com.evlador.parser.networks.pokerstars;

import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.logger.Log;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.IllegalInstantException;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PokerStarsDateParser {

    private static final DateTimeZone POKERSTARS_TIMEZONE = DateTimeZone.forID("EST5EDT");
    private static final DateTimeZone UTC_TIMEZONE = DateTimeZone.forID("UTC");
    private static final DateTimeZone CET_TIMEZONE = DateTimeZone.forID("CET");

    /**
     * This layout has no zone of its own; parseOnPokerStarsClock supplies one.
     */
    private static final DateTimeFormatter PRE_SEPT_2008_FORMAT
            = DateTimeFormat.forPattern("yyyy/MM/dd '-' HH:mm:ss '(ET)'");
    /**
     * The zone set here is replaced by UTC inside parseOnPokerStarsClock, which is this
     * formatter's only user; the same holds for NO_TIMEZONE_FORMAT.
     */
    private static final DateTimeFormatter POST_SEPT_2008_FORMAT
            = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss 'ET'").withZone(POKERSTARS_TIMEZONE);
    private static final DateTimeFormatter UTC_FORMAT
            = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss 'UTC'").withZone(UTC_TIMEZONE);
    private static final DateTimeFormatter CET_TIMEZONE_FORMAT
            = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss 'CET'").withZone(CET_TIMEZONE);
    private static final DateTimeFormatter GMT_TIMEZONE_FORMAT
            = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss 'GMT'").withZone(DateTimeZone.forID("GMT"));
    private static final DateTimeFormatter NO_TIMEZONE_FORMAT
            = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss").withZone(UTC_TIMEZONE);

    /**
     * The two PokerTracker layouts are tried in this order by
     * parsePokerTrackerChangedTimestampFormat: day-first, then year-first.
     */
    private static final DateTimeFormatter POKERTRACKER_ET_FORMAT_OPTION_ONE
            = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss 'ET'");
    private static final DateTimeFormatter POKERTRACKER_ET_FORMAT_OPTION_TWO
            = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss 'ET'");


    public DateTime parseGameDate(String dateText) {
        // The old layout puts a dash between date and time and ends with '(ET)', so it is tested
        // first.
        if (dateText.endsWith("(ET)")) {
            return parsePreSeptember2008Date(dateText);
        } else if (dateText.contains(" [")) {
            return parsePostNovember2008Date(dateText);
        } else {
            // The plain ET layout is tried first. Any parse failure falls through to substring
            // tests on the original text, in the order UTC, CET, ' ET' suffix, GMT.
            try {
                return parsePostSeptember2008Date(dateText);
            } catch (IllegalArgumentException e) {
                if (dateText.contains("UTC")) {
                    return parseUTCDate(dateText);
                } else if (dateText.contains("CET")) {
                    return parseCETDate(dateText);
                } else if (dateText.endsWith(" ET")) {
                    return parsePokerTrackerChangedTimestampFormat(dateText);
                } else if (dateText.contains("GMT")) {
                    return parseGMTDate(dateText);
                } else {
                    // Anything else is read as a bare timestamp on the PokerStars clock.
                    return parseNoTimeZoneDate(dateText);
                }
            }
        }
    }

    private DateTime parseOnPokerStarsClock(DateTimeFormatter formatter, String text) {
        // Read the fields as UTC, then keep the fields and move them to the POKERSTARS_TIMEZONE
        DateTime digits = formatter.withZone(UTC_TIMEZONE).parseDateTime(text);

        try { // a local time skipped by a DST change results in IllegalInstantException
            return digits.withZoneRetainFields(POKERSTARS_TIMEZONE).withZone(DateTimeZone.getDefault());
        } catch (IllegalInstantException e) {
            Log.warning("Summer time transition detected, using UTC time instead in PokerStars parsing: " + text);
            // The fallback keeps the digits as a UTC instant, four or five hours away from what
            // the relabelled path would have produced.
            return digits.withZone(DateTimeZone.getDefault());
        }
    }

    private DateTime parsePokerTrackerChangedTimestampFormat(String dateText) {
        try {
            // Year-first text fails the day-first pattern, so the catch retries with the other
            // field order.
            return parseOnPokerStarsClock(POKERTRACKER_ET_FORMAT_OPTION_ONE, dateText);
        } catch (IllegalArgumentException iae) { // Try the other order
            return parseOnPokerStarsClock(POKERTRACKER_ET_FORMAT_OPTION_TWO, dateText);
        }
    }

    /**
     * Pattern for Audit files is different from hand history, for example:
     * 2012/01/30 3:09 pm
     * 01/31/2012 5:11 am
     */
    public DateTime parseAuditDate(String dateText) {
        // The first four characters decide the layout; text shorter than four characters makes
        // substring throw StringIndexOutOfBoundsException.
        boolean startsWithFourDigits = StringUtils.isNumeric(dateText.substring(0, 4));
        if (startsWithFourDigits) {
            // Year-first audit times use a 12-hour clock with AM/PM and are read in EST5EDT.
            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy/MM/dd hh:mm a")
                    .withLocale(Locale.US).withZone(DateTimeZone.forID("EST5EDT"));
            return dateTimeFormatter.parseDateTime(dateText);
        } else {
            // Month-first audit text may use AM/PM or a 24-hour clock; uppercasing makes the
            // suffix test ignore case.
            boolean endsWithAMPM = dateText.toUpperCase(Locale.US).endsWith(" AM") || dateText.toUpperCase(Locale.US).endsWith(" PM");
            if (endsWithAMPM) {
                // Neither month-first pattern sets a zone, so these fields are read in Joda's
                // default zone, unlike the year-first branch.
                return DateTimeFormat.forPattern("MM/dd/yyyy hh:mm a").withLocale(Locale.US).parseDateTime(dateText);
            } else {
                return DateTimeFormat.forPattern("MM/dd/yyyy HH:mm").parseDateTime(dateText);
            }
        }
    }

    private DateTime parsePreSeptember2008Date(String dateText) {
        return parseOnPokerStarsClock(PRE_SEPT_2008_FORMAT, dateText);
    }

    private DateTime parsePostSeptember2008Date(String dateText) {
        return parseOnPokerStarsClock(POST_SEPT_2008_FORMAT, dateText);
    }

    private DateTime parsePostNovember2008Date(String dateText) {
        // use the part inside the brackets
        return parsePostSeptember2008Date(dateText.substring(dateText.indexOf('[') + 1, dateText.indexOf(']')));
    }

    private DateTime parseUTCDate(String dateText) {
        // The UTC, GMT and CET formatters carry their own zone. The digits are read in that zone
        // directly and converted to the default zone, with no daylight-saving fallback.
        return UTC_FORMAT.parseDateTime(dateText).withZone(DateTimeZone.getDefault());
    }

    private DateTime parseGMTDate(String dateText) {
        return GMT_TIMEZONE_FORMAT.parseDateTime(dateText).withZone(DateTimeZone.getDefault());
    }

    private DateTime parseCETDate(String dateText) {
        return CET_TIMEZONE_FORMAT.parseDateTime(dateText).withZone(DateTimeZone.getDefault());
    }

    private DateTime parseNoTimeZoneDate(String dateText) {
        return parseOnPokerStarsClock(NO_TIMEZONE_FORMAT, dateText);
    }

}
