/*
 * Computes lowercase hex MD5 digests of strings. The prefix variants hash the first characters of
 * a char array, and one of them appends the current year and month, so the same prefix gives a
 * different hash each calendar month.
 */
package com.team.vr.letgomediaplayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class HashUtil {

    public static String md5Hex (String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(message.getBytes());
            StringBuffer hexString = new StringBuffer();
            // The expression (0xFF & b) | 0x100 lies between 0x100 and 0x1FF, so its hex form has
            // three digits and substring(1,3) keeps two zero-padded ones; byte 0x0A gives "10a",
            // then "0a".
            for (int i=0;i<digest.length;i++)
                hexString.append(Integer.toHexString(0xFF & digest[i] | 0x100).substring(1,3));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            // Null is returned only when the platform provides no MD5 digest.
            return null;
        }
    }

    public static String md5Prefix(char[] chars, int length) {
        String pass = String.valueOf(Arrays.copyOf(chars, length));
        return md5Hex(pass);
    }

    public static String md5PrefixWithMonth(char[] chars, int length) {
        String pass = String.valueOf(Arrays.copyOf(chars, length)) + currentYearMonth();
        return md5Hex(pass);
    }

    public static String currentYearMonth() {
        Calendar cal = Calendar.getInstance();
        Date fullMonth = cal.getTime();

        SimpleDateFormat formatYmDate = new SimpleDateFormat("yyyyMM");
        return formatYmDate.format(fullMonth);
    }

}
