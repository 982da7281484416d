/*
 * Turns a hand-history timestamp into a Joda DateTime shown in the JVM default zone. parseGameDate
 * picks one formatter by looking for markers in the text, in this order: a known zone
 * abbreviation, GMT, UTC, a signed numeric offset, a capital T, and finally a bare timestamp.
 * Every formatter expects the "yyyy/MM/dd HH:mm:ss" prefix and differs only in how it reads the
 * trailing zone. The abbreviation table is a static map that the constructor fills, so the
 * abbreviation branch depends on an instance having been created.
 */
package com.evlador.parser.networks.coinpoker;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class CoinPokerDateParser {

    /**
     * Each construction puts the same pairs into the shared static map again, and repeated puts
     * replace equal values. Several abbreviations share one region, for example EST and EDT both
     * map to America/New_York.
     */
    public CoinPokerDateParser() {
        zoneMap.put("EST", DateTimeZone.forID("America/New_York"));
        zoneMap.put("EDT", DateTimeZone.forID("America/New_York"));
        zoneMap.put("CST", DateTimeZone.forID("America/Chicago"));
        zoneMap.put("CDT", DateTimeZone.forID("America/Chicago"));
        zoneMap.put("MST", DateTimeZone.forID("America/Denver"));
        zoneMap.put("MDT", DateTimeZone.forID("America/Denver"));
        zoneMap.put("PST", DateTimeZone.forID("America/Los_Angeles"));
        zoneMap.put("PDT", DateTimeZone.forID("America/Los_Angeles"));
        zoneMap.put("BST", DateTimeZone.forID("Europe/London"));
        zoneMap.put("WET", DateTimeZone.forID("Europe/Lisbon"));
        zoneMap.put("WEST", DateTimeZone.forID("Europe/Lisbon"));
        zoneMap.put("CET", DateTimeZone.forID("Europe/Paris"));
        zoneMap.put("CEST", DateTimeZone.forID("Europe/Paris"));
        zoneMap.put("EET", DateTimeZone.forID("Europe/Helsinki"));
        zoneMap.put("EEST", DateTimeZone.forID("Europe/Helsinki"));
        zoneMap.put("MSK", DateTimeZone.forID("Europe/Moscow"));
        zoneMap.put("ICT", DateTimeZone.forID("Asia/Bangkok"));
        zoneMap.put("SGT", DateTimeZone.forID("Asia/Singapore"));
        zoneMap.put("HKT", DateTimeZone.forID("Asia/Hong_Kong"));
        zoneMap.put("JST", DateTimeZone.forID("Asia/Tokyo"));
        zoneMap.put("KST", DateTimeZone.forID("Asia/Seoul"));
        zoneMap.put("WIB", DateTimeZone.forID("Asia/Jakarta"));
        zoneMap.put("WITA", DateTimeZone.forID("Asia/Makassar"));
        zoneMap.put("WIT", DateTimeZone.forID("Asia/Jayapura"));
        zoneMap.put("IST", DateTimeZone.forID("Asia/Kolkata"));
        zoneMap.put("PKT", DateTimeZone.forID("Asia/Karachi"));
        zoneMap.put("BJT", DateTimeZone.forID("Asia/Shanghai"));
        zoneMap.put("AEST", DateTimeZone.forID("Australia/Sydney"));
        zoneMap.put("ACST", DateTimeZone.forID("Australia/Adelaide"));
        zoneMap.put("AWST", DateTimeZone.forID("Australia/Perth"));

        zoneMap.put("AEDT", DateTimeZone.forID("Australia/Sydney"));
        zoneMap.put("ACDT", DateTimeZone.forID("Australia/Adelaide"));

        zoneMap.put("AEST_QLD", DateTimeZone.forID("Australia/Brisbane"));
        zoneMap.put("AEST_TAS", DateTimeZone.forID("Australia/Hobart"));
    }

    /**
     * Used by the constructor, by the short-name formatter below and by the substring scan in
     * parseGameDate; it is empty until the first instance is constructed.
     */
    private static final Map<String, DateTimeZone> zoneMap = new HashMap<>();
    private static final DateTimeZone COINPOKER_TIMEZONE = DateTimeZone.forID("GMT");
    private static final DateTimeZone UTC_TIMEZONE = DateTimeZone.forID("UTC");

    private static final DateTimeFormatter GMT_FORMAT = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss 'GMT'").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter UTC_FORMAT = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss 'UTC'").withZone(UTC_TIMEZONE);
    private static final DateTimeFormatter ANY_TIMEZONE_FORMAT = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss zzz");
    private static final DateTimeFormatter NO_TIMEZONE_FORMAT = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss").withZone(UTC_TIMEZONE);
    /**
     * The offset takes hours and may add minutes, for example " +02" or " +02:00"; null means no
     * text is set aside for a zero offset.
     */
    private static final DateTimeFormatter WITH_NUMERIC_TIMEZONE = new DateTimeFormatterBuilder()
            .appendPattern("yyyy/MM/dd HH:mm:ss ")
            .appendTimeZoneOffset(null, true, 1, 2)
            .toFormatter();

    /**
     * Resolves the trailing abbreviation through zoneMap.
     */
    private static final DateTimeFormatter WITH_SHORT_TIMEZONE = new DateTimeFormatterBuilder()
            .appendPattern("yyyy/MM/dd HH:mm:ss ")
            .appendTimeZoneShortName(zoneMap)
            .toFormatter();

    /**
     * Abbreviations are matched as substrings anywhere in the text, so "EST" is also found inside
     * "WEST" or "AEST". Any hit sends the text to the same short-name parser, which reads the
     * whole abbreviation itself, so the unspecified HashMap order does not change the result.
     * "GMT" and "UTC" both contain a capital T, so those checks must come before the T branch.
     */
    public DateTime parseGameDate(String gameDate) {
        for (String zone : zoneMap.keySet()) {
            if (gameDate.contains(zone)) {
                return parseWithShortTimeZoneDate(gameDate);
            }
        }

        if (gameDate.contains("GMT")) {
            return parseBasicDate(gameDate);
        } else if (gameDate.contains("UTC")) {
            return parseUTCDate(gameDate);
        } else if (gameDate.contains(" +") || gameDate.contains(" -")) {
            return parseWithNumericTimeZoneDate(gameDate);
        } else if (gameDate.contains("T")) {
            return parseAnyTimeZoneDate(gameDate);
        } else {
            return parseNoTimeZoneDate(gameDate);
        }
    }

    private DateTime parseWithNumericTimeZoneDate(String gameDate) {
        return WITH_NUMERIC_TIMEZONE.parseDateTime(gameDate);
    }

    /**
     * Example: "... 03:04:05 GMT" is read as 03:04:05 UTC and kept at the same wall time in GMT,
     * whose offset is zero. The result is then shown in the default zone, for example as 05:04:05
     * on a JVM running at UTC+2.
     */
    private DateTime parseBasicDate(String gameDate) {
        final DateTime dateTime = GMT_FORMAT.parseDateTime(gameDate);
        return dateTime.withZoneRetainFields(COINPOKER_TIMEZONE).withZone(DateTimeZone.getDefault());
    }

    private DateTime parseUTCDate(String gameDate) {
        final DateTime dateTime = UTC_FORMAT.parseDateTime(gameDate);
        return dateTime.withZone(DateTimeZone.getDefault());
    }

    private DateTime parseAnyTimeZoneDate(String gameDate) {
        final DateTime dateTime = ANY_TIMEZONE_FORMAT.parseDateTime(gameDate);
        return dateTime.withZone(DateTimeZone.getDefault());
    }

    /**
     * A timestamp without a zone gets the same treatment as a GMT one: its fields are read as UTC,
     * then the value is shown in the default zone.
     */
    private DateTime parseNoTimeZoneDate(String gameDate) {
        final DateTime dateTime = NO_TIMEZONE_FORMAT.parseDateTime(gameDate);
        return dateTime.withZoneRetainFields(COINPOKER_TIMEZONE).withZone(DateTimeZone.getDefault());
    }

    private DateTime parseWithShortTimeZoneDate(String gameDate) {
        final DateTime dateTime = WITH_SHORT_TIMEZONE.parseDateTime(gameDate);
        return dateTime.withZone(DateTimeZone.getDefault());
    }
}
