/*
 * Parses an HTML string with Jsoup and returns only its combined text, without tags.
 */
package com.evlador.parser.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlStripperUtil {
    public static String stripHtml(String html) {
        Document doc = Jsoup.parse(html);
        return doc.text();
    }
}
