package com.norlavex.support.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FormatUtilTest {

    @Test
    public void emailNeedsNameAtAndDottedDomain() {
        assertTrue(FormatUtil.isEmail("first.last+tag@mail.example.com"));
        assertFalse(FormatUtil.isEmail("first.last@localhost"));
        assertFalse(FormatUtil.isEmail("@example.com"));
        assertFalse(FormatUtil.isEmail("a b@example.com"));
    }

    @Test
    public void phoneNumberIsMainlandChinaMobile() {
        assertTrue(FormatUtil.isPhoneNumber("13812345678"));
        assertFalse(FormatUtil.isPhoneNumber("12812345678"));
        assertFalse(FormatUtil.isPhoneNumber("1381234567"));
        assertFalse(FormatUtil.isPhoneNumber("+8613812345678"));
    }

    @Test
    public void whitespaceOnlyTextIsEmpty() {
        assertTrue(FormatUtil.isEmpty(null));
        assertTrue(FormatUtil.isEmpty(" \t"));
        assertFalse(FormatUtil.isEmpty(" a "));
    }

    @Test
    public void splitHasMoreThanOnePieceOnlyWhenTextHoldsWhitespace() {
        assertArrayEquals(new String[]{"ab"}, FormatUtil.spliteWithSpace("ab"));
        assertArrayEquals(new String[]{"a", "b", ""}, FormatUtil.spliteWithSpace("a  b "));
    }

    @Test
    public void hideEmailMasksTheMiddleOfTheName() {
        assertEquals("a****f@mail.com", FormatUtil.hideEmail("abcdef@mail.com"));
        assertEquals("a*@mail.com", FormatUtil.hideEmail("ab@mail.com"));
    }

    @Test
    public void hidePhoneNumberMasksTheMiddleFourDigits() {
        assertEquals("138****5678", FormatUtil.hidePhoneNumber("13812345678"));
    }
}
