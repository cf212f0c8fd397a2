/*
 * Parses a search query into two coordinates. The first pass splits on commas, semicolons or
 * whitespace and expects a dot as the decimal separator. If that fails, the second pass splits
 * only on semicolons or whitespace and reads commas as decimal points, so "55,75 37,61" gives
 * 55.75 and 37.61.
 */
package com.zenvozo.ade.core.util;

import java.util.ArrayList;
import java.util.List;

public final class SearchCoordinatesUtils {

    /**
     * Reads a search query as a pair of numbers, such as "55.75, 37.61", "55.75 37.61" or with
     * decimal commas "55,75 37,61". Returns null for anything else.
     */
    public static List<Double> getCoord(String query) {
        String text = query.trim();
        // The first split turns "55,75 37,61" into four parts, which is rejected, so the second
        // pass runs.
        List<Double> coordinates = parse(text.split("\\s*[;,]\\s*|\\s+"), false);
        if (coordinates == null) {
            coordinates = parse(text.split("\\s*;\\s*|\\s+"), true);
        }
        return coordinates;
    }

    private static List<Double> parse(String[] parts, boolean decimalComma) {
        if (parts.length != 2) {
            return null;
        }
        List<Double> values = new ArrayList<>();
        for (String part : parts) {
            String number = decimalComma ? part.replace(',', '.') : part;
            // Only plain decimals are accepted, with no exponent and no leading or trailing dot,
            // so ".5" or "5." give null.
            if (!number.matches("[+-]?\\d+(\\.\\d+)?")) {
                return null;
            }
            values.add(Double.parseDouble(number));
        }
        return values;
    }
}
