package com.norlavex.support.utils;

import java.util.regex.Pattern;

public class FormatUtil {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * A mainland China mobile number: 11 digits, "1" then 3-9.
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * True for null and for text that is only whitespace.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    public static boolean isPhoneNumber(String text) {
        return text != null && PHONE_NUMBER.matcher(text).matches();
    }

    /**
     * Splits at every run of whitespace, keeping leading and trailing empty pieces, so the result
     * has more than one piece exactly when the text holds whitespace. " a b " gives "", "a", "b", "".
     */
    public static String[] spliteWithSpace(String text) {
        return text.split("\\s+", -1);
    }

    /**
     * Masks the middle of the part before "@", keeping its first and last character:
     * "abcdef@mail.com" gives "a****f@mail.com". A part of one or two characters keeps only
     * its first character.
     */
    public static String hideEmail(String email) {
        int at = email.indexOf('@');
        String name = email.substring(0, at);
        StringBuilder hidden = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            boolean keep = i == 0 || (i == name.length() - 1 && name.length() > 2);
            hidden.append(keep ? name.charAt(i) : '*');
        }
        return hidden.append(email.substring(at)).toString();
    }

    /**
     * Masks the middle four digits: "13812345678" gives "138****5678".
     */
    public static String hidePhoneNumber(String phoneNumber) {
        return phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(phoneNumber.length() - 4);
    }
}
