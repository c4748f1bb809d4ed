// Stand-in for the Urovo POS platform's obfuscated contact card reader (android.device.b): IccManager under its obfuscated names.
package android.device;

public class b extends IccManager {
    public int a(byte slot, byte cardType, byte voltage) {
        return open(slot, cardType, voltage);
    }

    public int a() {
        return detect();
    }

    public int a(byte[] atr) {
        return activate(atr);
    }
}
