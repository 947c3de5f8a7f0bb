/*
 * Checks that two calendars are both present and strictly in order; a null or equal pair fails.
 */
package com.peldeza.cl.util;

import java.util.Calendar;

public class DateUtils {
    private DateUtils() {

    }

    public static boolean validateDatesOrder(Calendar startDate, Calendar endDate) {
        if (startDate == null || endDate == null) {
            return false;
        } else {
            if (!startDate.before(endDate)) {
                return false;
            }
        }

        return true;
    }
}
