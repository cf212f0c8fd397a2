package com.zenvozo.web_utils.util.code;

/**
 * The string helpers of ade's Reduction, under the name web code uses.
 */
public final class Reduction {

    private Reduction() {
    }

    public static String join(String separator, String... parts) {
        return com.zenvozo.ade.core.util.code.Reduction.join(separator, parts);
    }
}
