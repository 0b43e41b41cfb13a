// SmsSender: a stand-in for the carrier's SMS billing library that the game was built against.
// The real library sent premium-rate text messages to pay for in-game goods; it is not part of this
// project and is not rebuilt. Every call here answers "unpaid": the message is not sent and the
// purchase fails, so GameUtils.purchaseItem ends cleanly without the good. Only a test may set
// `paid` to make the calls answer "sent"; nothing in the game sets it.

import javax.microedition.midlet.MIDlet;

public class SmsSender {
    public static boolean paid;

    public static boolean send(String text, String number) {
        return paid;
    }

    public static boolean sendAlt(String text, String number) {
        return paid;
    }

    public static boolean sendChannel(int channel, String shortCode, int amount, int fee, int tid) {
        return paid;
    }

    public static boolean sendChannelAlt(int channel, String shortCode, int amount, int fee, int tid) {
        return paid;
    }

    public static boolean sendCharge(MIDlet midlet, int kind, int count, int mode, String shortCode, String code) {
        return paid;
    }

    public static boolean sendViaMidlet(MIDlet midlet, String code) {
        return paid;
    }

    public static boolean sendOrder(String prefix, String number, int channel, String shortCode, int amount, int fee, int tid, String extra) {
        return paid;
    }
}
