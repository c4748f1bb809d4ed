// Stand-in for the Urovo POS platform's obfuscated device-control class (android.device.a): a(boolean) turns the terminal's own system controls on or off; here it keeps the state.
package android.device;

public class a {
    private static boolean enabled = true;

    public void a(boolean enable) {
        enabled = enable;
    }
}
