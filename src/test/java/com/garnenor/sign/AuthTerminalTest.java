/*
 * Checks that AuthTerminal, once init() has run, tracks a card in reader slot 0 and that
 * waitCardGood blocks until a card arrives. The @AfterEach step takes out any inserted card, so
 * each test starts with an empty slot.
 */
package com.garnenor.sign;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import pcsc.CardSlot;

class AuthTerminalTest {
    private final CardSlot slot0 = new CardSlot(0);

    AuthTerminalTest() throws Exception {
    }

    @AfterEach
    void takeCardOut() throws Exception {
        slot0.remove();
    }

    @Test
    void isCardPresentFollowsTheIccReader() throws Exception {
        AuthTerminal applet = new AuthTerminal();
        applet.init();
        assertFalse(applet.isCardPresent());
        slot0.insert("0A0B");
        assertTrue(applet.isCardPresent());
    }

    @Test
    void waitCardGoodBlocksUntilACardIsPutIn() throws Exception {
        AuthTerminal applet = new AuthTerminal();
        applet.init();
        CompletableFuture<Boolean> waiting = CompletableFuture.supplyAsync(applet::waitCardGood);
        // After three seconds with no card, the future must still be pending; putting the card in
        // must then complete it with true.
        Thread.sleep(3000);
        assertFalse(waiting.isDone());
        slot0.insert("0A0B");
        assertTrue(waiting.get(30, TimeUnit.SECONDS));
    }
}
