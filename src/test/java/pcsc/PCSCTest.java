package pcsc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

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
        assertEquals("0AFF", new PCSC().byteArrayToHexString(new byte[] {0x0A, (byte) 0xFF}));
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, PCSC.hexStringToByteArray("0AFF"));
    }

    @Test
    void findCardTerminalMatchesWholeWordAndPresenceFollowsTheCard() throws Exception {
        PCSC pcsc = new PCSC();
        assertFalse(pcsc.isCardPresent());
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
        assertFalse(pcsc.establishConnection());

        slot1.insert("04A1B2C3D4");
        assertTrue(pcsc.establishConnection());
        assertEquals("04A1B2C3D49000", pcsc.byteArrayToHexString(pcsc.getCardNumber()));
    }

    @Test
    void getDevicesIteratorListsBothReaders() throws Exception {
        List<String> names = new ArrayList<>();
        new PCSC().getDevicesIterator().forEachRemaining(t -> names.add(t.getName()));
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
        assertEquals("01020304059000", printed.toString().trim());
    }
}
