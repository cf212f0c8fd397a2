package com.zenvozo.ade.core.util;

import java.text.DateFormat;
import java.util.Date;

public final class DateUtils {

    /**
     * The date in the default locale, in a java.text.DateFormat style (SHORT, MEDIUM, LONG, FULL).
     */
    public static String longToStringDate(long time, int style) {
        return DateFormat.getDateInstance(style).format(new Date(time));
    }
}
