/*
 * Lets an applet wait for a smart card in a PC/SC reader whose name contains the word ICC. init
 * must run first: it builds the PCSC helper and picks the reader, and on any failure it leaves the
 * field null, so both card checks return false. Card calls go through doPrivileged so they run
 * with the applet's own permissions.
 */
package com.garnenor.sign;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;

import javax.smartcardio.CardException;
import javax.swing.JApplet;

import pcsc.PCSC;

public class AuthTerminal extends JApplet {
    private static final long serialVersionUID = 1L;
    private PCSC pcsc;
    @Override
    public void init() {
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
                System.out.println("Инициализация...");
                pcsc = null;
                try {
                    pcsc = new PCSC();
                    pcsc.findCardTerminal("ICC");
                    System.out.println("findCardTerminal - ок...");
                } catch (Exception e) {
                    // Reset here because the constructor can succeed before findCardTerminal
                    // throws, and a helper with no chosen reader must not be kept.
                    pcsc = null;
                    e.printStackTrace(System.out);
                }
                return null;
            }
        });
    }

    public boolean waitCardGood(){

        Boolean result =  AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                return waitCard();
            }
        });

        return result;
    }

    public boolean isCardPresent(){
        if(pcsc == null) return false;

        Boolean result =  AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                boolean res = false;
                try {
                    res = pcsc.isCardPresent();
                } catch (CardException e) {
                    // A reader error is printed and reported as no card present.
                    e.printStackTrace();
                }
                return res;
            }
        });

        return result;
    }

    /**
     * Retries establishConnection every 1500 ms and returns true on the first success, leaving the
     * connected card in the helper; if init failed it returns false at once.
     */
    public boolean waitCard(){
        if(pcsc == null) return false;

        while(true){
            boolean flag = pcsc.establishConnection();
            System.out.println(new Date() + " - " + flag);
            if(flag){
                return true;
            } else {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }


}
