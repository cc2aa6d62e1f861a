/*
 * Tests PCSC against the two vpcd readers named in CardSlot.NAMES: hex conversion, finding a
 * reader by name, selecting one by index, connecting and reading the card number, listing readers,
 * and what main prints. Cards go in through CardSlot and come out in the @AfterEach step. One test
 * installs a provider so that only the second reader is listed.
 */
package pcsc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.smartcardio.TerminalFactorySpi;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PCSCTest {
    private final CardSlot slot0 = new CardSlot(0), slot1 = new CardSlot(1);

    PCSCTest() throws Exception {
    }

    @AfterEach
    void takeCardsOut() throws Exception {
        slot0.remove();
        slot1.remove();
    }

    @Test
    void hexConversionsPadUpperCaseAndReadBack() throws Exception {
        // Each byte must become two upper-case digits, so 0x0A keeps its leading zero and (byte)
        // 0xFF, which is -1, reads as FF; parsing back must give the same two bytes.
        assertEquals("0AFF", new PCSC().byteArrayToHexString(new byte[] {0x0A, (byte) 0xFF}));
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, PCSC.hexStringToByteArray("0AFF"));
    }

    @Test
    void findCardTerminalMatchesWholeWordAndPresenceFollowsTheCard() throws Exception {
        PCSC pcsc = new PCSC();
        assertFalse(pcsc.isCardPresent());
        // IC is only part of the word ICC in both reader names, so this lookup must fail with this
        // message, while ICC on the next step matches.
        Exception e = assertThrows(Exception.class, () -> pcsc.findCardTerminal("IC"));
        assertEquals("Terminal not found", e.getMessage());

        pcsc.findCardTerminal("ICC");
        assertFalse(pcsc.isCardPresent());
        slot0.insert("01");
        assertTrue(pcsc.isCardPresent());
        slot0.remove();
        assertFalse(pcsc.isCardPresent());
    }

    @Test
    void selectedReaderConnectsOnlyWithACardAndReadsItsNumber() throws Exception {
        PCSC pcsc = new PCSC();
        pcsc.selectCardTerminal(1);
        assertNull(pcsc.getCardNumber());
        // No card is in slot 1 yet, so reading the number must give null and connecting must give
        // false, rather than throwing.
        assertFalse(pcsc.establishConnection());

        slot1.insert("04A1B2C3D4");
        assertTrue(pcsc.establishConnection());
        // The card answers with its number followed by the status bytes 90 00, and getCardNumber
        // must return all of them: 04A1B2C3D4 becomes 04A1B2C3D49000.
        assertEquals("04A1B2C3D49000", pcsc.byteArrayToHexString(pcsc.getCardNumber()));
    }

    @Test
    void theOnlyReaderIsSelectedByIndexZero() throws Exception {
        // Position 1 puts OneReader before the other providers for PC/SC lookups that name no
        // provider. The finally block removes it by name, so later tests see both readers again.
        Security.insertProviderAt(new OneReader(), 1);
        try {
            PCSC pcsc = new PCSC();
            pcsc.selectCardTerminal(0);
            slot1.insert("0A");
            assertTrue(pcsc.establishConnection());
        } finally {
            Security.removeProvider("OneReader");
        }
    }

    /** A "PC/SC" provider that lists only reader 1, as on a machine with one reader attached. */
    public static class OneReader extends Provider {
        OneReader() {
            super("OneReader", "1", "PC/SC listing one reader");
            put("TerminalFactory.PC/SC", Factory.class.getName());
        }

        public static class Factory extends TerminalFactorySpi {
            private final CardTerminal only;

            public Factory(Object params) throws Exception {
                // Naming SunPCSC keeps this lookup from resolving back to OneReader while it is
                // installed.
                only = TerminalFactory.getInstance("PC/SC", null, "SunPCSC").terminals()
                        .getTerminal(CardSlot.NAMES[1]);
            }

            protected CardTerminals engineTerminals() {
                return new CardTerminals() {
                    public List<CardTerminal> list(State state) {
                        return List.of(only);
                    }

                    public boolean waitForChange(long timeout) {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        }
    }

    @Test
    void getDevicesIteratorListsBothReaders() throws Exception {
        List<String> names = new ArrayList<>();
        new PCSC().getDevicesIterator().forEachRemaining(t -> names.add(t.getName()));
        // Both readers must come back in NAMES order, slot 0 first.
        assertEquals(List.of(CardSlot.NAMES), names);
    }

    @Test
    void mainPrintsTheCardNumberOfTheChosenReader() throws Exception {
        slot1.insert("0102030405");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            PCSC.main(new String[] {"1"});
        } finally {
            System.setOut(out);
        }
        // With card 0102030405 in slot 1, the argument 1 must make main print that number followed
        // by 9000; trim drops the line ending.
        assertEquals("01020304059000", printed.toString().trim());
    }
}
