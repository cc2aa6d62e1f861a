/*
 * Wraps the javax.smartcardio PC/SC provider to choose a reader, connect to its card and read an
 * identifier as raw response bytes. A chosen reader is kept in cardTerminal; establishConnection
 * stores the Card that getCardNumber uses and then resets, so each read needs a fresh connection.
 */
package pcsc;

import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class PCSC {

    private CardTerminal cardTerminal;
    public Card card = null;

    /**
     * Created during construction; getInstance throws NoSuchAlgorithmException when no PC/SC
     * provider exists, which is why the constructor declares it.
     */
    private TerminalFactory factory = TerminalFactory.getInstance("PC/SC", null);

    public PCSC() throws NoSuchAlgorithmException{
    }

    public void findCardTerminal(String type) throws Exception{
        List<CardTerminal> terminals = factory.terminals().list();
        Iterator<CardTerminal> it = terminals.iterator();
        CardTerminal current = null;
        String[] words = null;

        while (it.hasNext()) {
            current = (it.next());
            // Matches whole space-separated words, and the first listed reader wins: with type
            // ICC, "Reader ICC 0" matches but "Reader ICC0" does not.
            words = current.getName().split(" ");
            for(int i = 0;i< words.length;i++){
                if(words[i].equals(type)){
                    this.cardTerminal = current;
                    return;
                }
            }
        }
        // Reached only when no reader name had the word; cardTerminal keeps any earlier choice.
        throw new Exception("Terminal not found");
    }

    /**
     * With no terminal listed, no terminal is chosen and establishConnection returns false.
     */
    public void selectCardTerminal( int terminalNumber ) throws Exception {
        this.cardTerminal = null;
        List<CardTerminal> terminals = factory.terminals().list();
        if (terminals.size()>0){
            // An index outside the list throws IndexOutOfBoundsException.
            cardTerminal = terminals.get(terminalNumber);
        }
    }

    public String byteArrayToHexString(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length * 2);
        for(int i=0; i<b.length; i++){
            // Masking makes the byte unsigned, so -1 becomes 255 and prints FF; values under 16
            // get a leading zero, so 10 prints 0A.
            int v = b[i] & 0xff;
            if(v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString().toUpperCase();
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Reads two hex digits per byte and expects an even length: "1F" gives (1 << 4) + 15 = 31.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public boolean establishConnection()
    {
        if (this.cardTerminal == null) return false;
        try
        {
            // The asterisk lets the provider pick any protocol; on failure the previous card field
            // stays unchanged.
            this.card = cardTerminal.connect("*");
        }
        catch(CardException e) {
            return false;
        }

        this.card.getATR();
        return true;
    }

    public byte[] getCardNumber()
    {
        if (this.card == null) return null;

        CardChannel channel = this.card.getBasicChannel();
        CommandAPDU command = new CommandAPDU(new byte[]{(byte)0xFF, (byte)0xCA, 0x00, 0x00,  0x00});
        ResponseAPDU response=null;


        try {
            response = channel.transmit(command);
        } catch (CardException e) {

        }
        try {
            // The card is then reset, so establishConnection is needed before another call.
            this.card.disconnect(true);
        } catch (CardException e) {

        }

        // getBytes includes the two status bytes after any data; a failed transmit leaves response
        // null, so null is returned.
        if (response!= null && (response.getBytes()!=null)) return response.getBytes(); else return null;
    }

    public boolean isCardPresent() throws CardException {
        if ( cardTerminal==null  ) return false;
        return cardTerminal.isCardPresent();
    }

    public Iterator<CardTerminal> getDevicesIterator() throws CardException {
        List<CardTerminal> terminals = factory.terminals().list();
        return terminals.iterator();
    }

    public static void main(String[] args) throws Exception{

        PCSC pcsc = new PCSC();
        pcsc.selectCardTerminal( Integer.valueOf(args[0]));

        while(true)
        {
            if (pcsc.establishConnection()) {
                System.out.println(pcsc.byteArrayToHexString(pcsc.getCardNumber()));
                return;
            }
            Thread.sleep(1500);

        }


    }



}
