/*
 * Rewrites ASCII digits 0–9 in the default locale's digit set by offsetting each one from that
 * locale's zero digit. The text is returned unchanged when that zero is '0'.
 */
package com.cyvanor.canasta.utils;

import java.text.DecimalFormatSymbols;

public class DigitLocalizer {

    public static String localizeDigits(String text) {

        char zeroDigit = new DecimalFormatSymbols().getZeroDigit();
        if (zeroDigit == '0') {
            return text;
        }

        for (int i = 0; i < 10; ++i) {
            text = text.replace((char) ('0' + i), (char) (zeroDigit + i));
        }

        return text;
    }

}
