/*
 * Supplies localized parser strings from the "parser" resource bundle through one static instance.
 * setLocale swaps the bundle that later getString calls read.
 */
package com.evlador.parser.resources;

import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Supplies locale-dependent parser strings.
 *
 */
public class ParserResources {
    private static final ParserResources INSTANCE = new ParserResources();

    private ResourceBundle bundle = ResourceBundle.getBundle("parser", Locale.getDefault());

    public void setLocale(Locale locale) {
        bundle = ResourceBundle.getBundle("parser", locale);
    }

    public static String getString(final String id) {
        try {
            ResourceBundle messagesBundle = INSTANCE.bundle;
            final String pattern = messagesBundle.getString(id);
            final Object[] arguments = new String[0];
            // Runs the pattern through MessageFormat with no arguments, so quoting rules apply and
            // any placeholders print unfilled as {n}.
            return new MessageFormat(pattern).format(arguments, new StringBuffer(), new FieldPosition(0)).toString();
        } catch (Exception ioe) {
            // Any failure, such as a missing key, yields the id wrapped in ??! and !?? markers
            // instead of throwing.
            return "??!" + id + "!??";
        }
    }

    /**
     * Manual check that switches to the Russian Cyrillic-script bundle and prints one key's value.
     */
    public static void main(String[] args) {
        final Locale dLocale = new Locale.Builder().setLanguage("ru").setScript("Cyrl").build();
        INSTANCE.setLocale(dLocale);
        final String string = getString("gametype.limitholdem");
        System.out.println("string = " + string);
    }
}
