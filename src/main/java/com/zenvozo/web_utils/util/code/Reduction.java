package com.zenvozo.web_utils.util.code;

/**
 * Small string helpers.
 */
public final class Reduction {

    private Reduction() {
    }

    /**
     * Joins the parts with the separator, skipping null parts: join(".", "roads", "zip") gives
     * "roads.zip".
     */
    public static String join(String separator, String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part == null) continue;
            if (builder.length() > 0) builder.append(separator);
            builder.append(part);
        }
        return builder.toString();
    }
}
