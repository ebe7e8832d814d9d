/*
 * Validates form input. checkPhone applies no trim, so a number with a surrounding space fails, as
 * does one whose second digit is 0, 1 or 2.
 */
package com.zaldeto.jclock.util;

import java.util.regex.Pattern;

public class InfoCheckUtil {
    /**
     * 大陆手机号: 11 digits, starting with 1 and then 3 to 9.
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * True when the text holds something besides white space.
     */
    public static boolean isNotNull(String str) {
        return str != null && str.trim().length() > 0;
    }

    public static boolean checkPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }
}
