// Stands in for the browser's Java Plug-in and the web page that hosted the AuthTerminal applet:
// it creates the applet and calls init() as the plug-in did, then what the page's script called.
// Run from the project's root after the build: xvfb-run -a java -cp target/classes example/AuthTerminalExample.java
import com.garnenor.sign.AuthTerminal;

public class AuthTerminalExample {
    public static void main(String[] args) {
        AuthTerminal applet = new AuthTerminal();
        applet.init();
        System.out.println("isCardPresent: " + applet.isCardPresent());
        System.out.println("waitCardGood: " + applet.waitCardGood());
    }
}
