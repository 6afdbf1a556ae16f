package com.norlavex.support.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class EglsBaseTest {

    @After
    public void tearDown() {
        EglsBase.publishment = null;
        EglsBase.payChannel = null;
    }

    @Test
    public void publishmentPicksKROrCNAndAnyOtherIsGlobal() {
        EglsBase.publishment = "KR";
        assertTrue(EglsBase.isKRPublishment());
        assertFalse(EglsBase.isCNPublishment());
        EglsBase.publishment = "CN";
        assertFalse(EglsBase.isKRPublishment());
        assertTrue(EglsBase.isCNPublishment());
        EglsBase.publishment = "GLOBAL";
        assertFalse(EglsBase.isKRPublishment());
        assertFalse(EglsBase.isCNPublishment());
    }

    @Test
    public void payChannelPicksExactlyOneHelper() {
        String[] channels = {"google", "mycard", "onestore", null};
        for (int i = 0; i < channels.length; i++) {
            EglsBase.payChannel = channels[i];
            assertEquals(i == 0, EglsBase.isGooglePay());
            assertEquals(i == 1, EglsBase.isMycardPay());
            assertEquals(i == 2, EglsBase.isOneStorePay());
        }
    }
}
