// Stand-in for a card sitting in a reader: it plugs into vsmartcard's vpcd driver (under pcscd)
// over TCP on 127.0.0.1. While it runs the card is in that slot; when it ends the card is out.
// Usage: java stubs/VirtualCard.java <card number in hex> [port, 35963 for slot 0, 35964 for slot 1]
// Every vpcd message, either way, is a 2-byte big-endian length followed by that many bytes.
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.Socket;
import java.util.Arrays;
import java.util.HexFormat;

public class VirtualCard {
    static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};

    public static void main(String[] args) throws Exception {
        byte[] number = HexFormat.of().parseHex(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 35963;
        try (Socket socket = new Socket("127.0.0.1", port)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] message = new byte[in.readUnsignedShort()];
                in.readFully(message);
                byte[] answer;
                if (message.length == 1) {
                    // 0x00 power off, 0x01 power on, 0x02 reset: no answer; 0x04 asks for the ATR.
                    if (message[0] != 0x04) continue;
                    answer = ATR;
                } else if (message.length >= 4 && (message[0] & 0xFF) == 0xFF && (message[1] & 0xFF) == 0xCA
                        && message[2] == 0 && message[3] == 0) {
                    // GET DATA: the card number, then 90 00.
                    answer = Arrays.copyOf(number, number.length + 2);
                    answer[number.length] = (byte) 0x90;
                } else {
                    answer = new byte[] {0x6D, 0x00};
                }
                out.writeShort(answer.length);
                out.write(answer);
                out.flush();
            }
        } catch (EOFException e) {
            // vpcd closed the connection: the card is out.
        }
    }
}
