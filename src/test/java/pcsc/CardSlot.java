/*
 * Each slot index picks a reader name and the local vpcd port, 35963 plus that index. insert
 * starts the card as a separate java process, given the number and port, and remove kills that
 * process. Each then waits on the PC/SC terminal for the new state and fails the test after 30 or
 * 10 seconds. remove does nothing when no card process is held.
 */
package pcsc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/** Puts a stubs/VirtualCard.java card into a vpcd reader slot and takes it out, waiting on the reader. */
public class CardSlot {
    public static final String[] NAMES = {"Virtual ICC 00 00", "Virtual ICC 00 01"};
    private final int slot;
    private final CardTerminal terminal;
    private Process card;

    public CardSlot(int slot) throws Exception {
        this.slot = slot;
        terminal = TerminalFactory.getInstance("PC/SC", null).terminals().getTerminal(NAMES[slot]);
    }

    public void insert(String number) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The relative script path is resolved against the test's working directory.
        card = new ProcessBuilder(java, "stubs/VirtualCard.java", number, String.valueOf(35963 + slot))
                .inheritIO().start();
        assertTrue(terminal.waitForCardPresent(30000), "card in " + NAMES[slot]);
    }

    public void remove() throws Exception {
        if (card == null) return;
        card.destroy();
        card.waitFor();
        card = null;
        assertTrue(terminal.waitForCardAbsent(10000), "card out of " + NAMES[slot]);
    }
}
