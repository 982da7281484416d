/*
 * Parses PartyPoker game-date strings into DateTime values in the JVM default zone. parseGameDate
 * first splits on whether the text contains a comma (older layouts) or not (newer layouts), then
 * on the zone abbreviation it finds. EDT and EST texts are read as wall-clock fields and
 * relabelled to EST5EDT by parseThenRetagToPartyPokerZone, so that zone's daylight-saving rules
 * decide the offset. CEST, CET and GMT texts use fixed offsets of two, one and zero hours. Comma
 * text with no known abbreviation goes to a two-pattern fallback parser that applies no zone.
 */
package com.evlador.parser.networks.partypoker;

import com.evlador.parser.commonslangrepackaged.StringUtils;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;

public class PartyPokerDateParser {

    /**
     * Comma layouts: the day name and its comma are cut off before parsing, so these patterns
     * start at the full month name.
     */
    private static final DateTimeFormatter DATE_FORMAT_SUMMER
            = DateTimeFormat.forPattern("MMMM d, HH:mm:ss 'EDT' yyyy").withLocale(Locale.US);
    private static final DateTimeFormatter DATE_FORMAT_NORMAL
            = DateTimeFormat.forPattern("MMMM d, HH:mm:ss 'EST' yyyy").withLocale(Locale.US);
    private static final DateTimeFormatter DATE_FORMAT_CEST
            = DateTimeFormat.forPattern("MMMM d, HH:mm:ss 'CEST' yyyy").withLocale(Locale.US);
    private static final DateTimeFormatter DATE_FORMAT_GMT
            = DateTimeFormat.forPattern("MMMM d, HH:mm:ss 'GMT' yyyy").withLocale(Locale.US);
    /**
     * These day-name patterns are used only by the fallback parser. The first has no space after
     * the comma and the second has one.
     */
    private static final DateTimeFormatter DATE_FORMAT_NO_TIMEZONE
            = DateTimeFormat.forPattern("EEEE,MMMM d, HH:mm:ss yyyy").withLocale(Locale.US);

    private static final DateTimeFormatter DATE_FORMAT_NEW_NO_TIMEZONE
            = DateTimeFormat.forPattern("EEEE, MMMM d, HH:mm:ss yyyy").withLocale(Locale.US);
    /**
     * Comma-free layouts: everything up to the first space is dropped, leaving an abbreviated
     * month, a two-digit day, the time, the zone word and the year.
     */
    private static final DateTimeFormatter DATE_FORMAT_NEW_SUMMER
            = DateTimeFormat.forPattern("MMM dd HH:mm:ss 'EDT' yyyy").withLocale(Locale.US);
    private static final DateTimeFormatter DATE_FORMAT_NEW_NORMAL
            = DateTimeFormat.forPattern("MMM dd HH:mm:ss 'EST' yyyy").withLocale(Locale.US);
    private static final DateTimeFormatter DATE_FORMAT_NEW_CET
            = DateTimeFormat.forPattern("MMM dd HH:mm:ss 'CET' yyyy").withLocale(Locale.US);
    private static final DateTimeFormatter DATE_FORMAT_NEW_CEST
            = DateTimeFormat.forPattern("MMM dd HH:mm:ss 'CEST' yyyy").withLocale(Locale.US);
    private static final DateTimeFormatter DATE_FORMAT_NEW_GMT
            = DateTimeFormat.forPattern("MMM dd HH:mm:ss 'GMT' yyyy").withLocale(Locale.US);
    /**
     * A named zone rather than a fixed offset, so summer and winter dates get different offsets.
     */
    private static final DateTimeZone PARTY_POKER_TIMEZONE = DateTimeZone.forID("EST5EDT");

    public DateTime parseGameDate(String dateText) {
        // No comma means the newer layout, where the day of week is taken to end at the first
        // space.
        if (!dateText.contains(",")) {
            // newer format without a comma after the day of week
            String withoutDayOfWeek = StringUtils.substringAfter(dateText, " ").trim();
            if (dateText.contains(" EDT ")) {
                return parseThenRetagToPartyPokerZone(DATE_FORMAT_NEW_SUMMER, withoutDayOfWeek);
            } else if (dateText.contains(" EST ")) {
                return parseThenRetagToPartyPokerZone(DATE_FORMAT_NEW_NORMAL, withoutDayOfWeek);
            } else if (dateText.contains(" CEST ")) {
                // CEST is pinned at UTC+2 instead of looked up by region; the result is then
                // converted to the default zone for the caller.
                return DATE_FORMAT_NEW_CEST.withZone(DateTimeZone.forOffsetHours(2)).parseDateTime(withoutDayOfWeek).withZone(DateTimeZone.getDefault());
            } else if (dateText.contains(" CET ")) {
                return DATE_FORMAT_NEW_CET.withZone(DateTimeZone.forOffsetHours(1)).parseDateTime(withoutDayOfWeek).withZone(DateTimeZone.getDefault());
            } else if (dateText.contains(" GMT ")) {
                return DATE_FORMAT_NEW_GMT.withZone(DateTimeZone.UTC).parseDateTime(withoutDayOfWeek).withZone(DateTimeZone.getDefault());
            }
            // Comma-free text with no recognised abbreviation is rejected here rather than
            // reaching the zone-less branch below.
            throw new IllegalArgumentException("Cannot parse date from: " + dateText);
        } else if (dateText.contains(" EDT ")) {
            // Cutting at the first comma drops the day name; the remaining text starts with the
            // month and keeps the comma after the day, as DATE_FORMAT_SUMMER expects.
            String withoutDayOfWeek = StringUtils.substringAfter(dateText, ",").trim();
            return parseThenRetagToPartyPokerZone(DATE_FORMAT_SUMMER, withoutDayOfWeek);
        } else if (dateText.contains(" EST ")) {
            String withoutDayOfWeek = StringUtils.substringAfter(dateText, ",").trim();
            return parseThenRetagToPartyPokerZone(DATE_FORMAT_NORMAL, withoutDayOfWeek);
        } else if (dateText.contains(" CEST ")) {
            String withoutDayOfWeek = StringUtils.substringAfter(dateText, ",").trim();
            return DATE_FORMAT_CEST.withZone(DateTimeZone.forOffsetHours(2)).parseDateTime(withoutDayOfWeek).withZone(DateTimeZone.getDefault());
        } else if (dateText.contains(" GMT ")) {
            String withoutDayOfWeek = StringUtils.substringAfter(dateText, ",").trim();
            return DATE_FORMAT_GMT.withZone(DateTimeZone.UTC).parseDateTime(withoutDayOfWeek).withZone(DateTimeZone.getDefault());
        } else {
            // example without time zone:
            // Tuesday,January 5, 19:06:12 2010
            String yearString = StringUtils.substringAfterLast(dateText, " ");
            // For the example above, the last token is the year. Removing the final time token
            // then leaves text with no colon, so toParse is the original text. When an extra word
            // such as a zone name sits before the year, that word is the one removed and the time
            // survives.
            String withoutYear = StringUtils.removeEnd(dateText, yearString).trim();
            String withoutTimeZone = StringUtils.removeEnd(withoutYear, StringUtils.substringAfterLast(withoutYear, " ")).trim();
            String toParse = (withoutTimeZone.contains(":") ? withoutTimeZone : withoutYear) + " " + yearString;

            // The combined parser accepts text in either day-name layout. Because no zone is set,
            // the result comes back in Joda's default zone.
            DateTimeParser[] parsers = new DateTimeParser[]{
                    DATE_FORMAT_NO_TIMEZONE.getParser(),
                    DATE_FORMAT_NEW_NO_TIMEZONE.getParser()};
            DateTimeFormatter multiFormatParser = new DateTimeFormatterBuilder()
                    .append(null, parsers).toFormatter().withLocale(Locale.US);
            return multiFormatParser.parseDateTime(toParse);
        }
    }

    /**
     * Parsing as UTC only gathers the digits. withZoneRetainFields then reads those digits as
     * EST5EDT time, so a summer 19:06:12 becomes 23:06:12 UTC. The offset comes from EST5EDT's
     * rules for that date, not from the label in the text.
     */
    private DateTime parseThenRetagToPartyPokerZone(DateTimeFormatter formatter, String text) {
        return formatter.withZone(DateTimeZone.UTC).parseDateTime(text).withZoneRetainFields(PARTY_POKER_TIMEZONE).withZone(DateTimeZone.getDefault());
    }

}
