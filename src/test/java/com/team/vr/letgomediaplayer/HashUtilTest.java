/*
 * Checks HashUtil's MD5 helpers against the known digests of the empty string and "abc", and
 * checks that the prefix variants hash only the first n characters, with the month variant also
 * appending the current yyyyMM stamp.
 */
package com.team.vr.letgomediaplayer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HashUtilTest {

    @Test
    public void md5HexIsLowercaseWithTwoDigitsPerByte() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", HashUtil.md5Hex(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.md5Hex("abc"));
    }

    @Test
    public void prefixesHashTheFirstCharactersAndTheMonth() {
        char[] chars = "abcdef".toCharArray();
        assertEquals(HashUtil.md5Hex("abc"), HashUtil.md5Prefix(chars, 3));
        assertEquals(HashUtil.md5Hex("abc" + HashUtil.currentYearMonth()),
                HashUtil.md5PrefixWithMonth(chars, 3));
        assertEquals(new SimpleDateFormat("yyyyMM").format(new Date()), HashUtil.currentYearMonth());
    }
}
