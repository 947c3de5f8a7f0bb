/*
 * Joins strings with a separator, treating null strings and a null separator as empty.
 */
package com.peldeza.cl.util;

import org.apache.commons.lang3.StringUtils;

public class CLUtils {
    private CLUtils() {
    }

    public static String concatStringsAvoidNull(String seperator, String... strings) {
        StringBuilder sb = new StringBuilder();
        for (String str : strings) {
            sb.append(StringUtils.defaultString(str));
            sb.append(StringUtils.defaultString(seperator));
        }

        String fullString = sb.toString();
        // Drops the one trailing separator; for example "," with "a", null, "b" builds "a,,b," and
        // returns "a,,b".
        if (StringUtils.isNotEmpty(seperator)) {
            fullString = StringUtils.removeEnd(sb.toString(), seperator);
        }
        return fullString;
    }
}
