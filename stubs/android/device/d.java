// Stand-in for the POS platform's obfuscated printer SDK (android.device.d: a() open, a(w,h) page, c() clear, a(text..) text, a(data..) barcode, a(x0..) line, a(rotate) print -> status 0 / -1 no paper / -2 hot / -3 low voltage, b() close); keeps each printed page's lines for callers to read back.
package android.device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class d {

    private static final List<List<String>> printedPages = Collections.synchronizedList(new ArrayList<List<String>>());
    public static volatile int status = 0;

    private final List<String> page = new ArrayList<>();
    private boolean open;

    public static List<List<String>> getPrintedPages() {
        return printedPages;
    }

    public int a() {
        open = true;
        return 0;
    }

    public int b() {
        open = false;
        return 0;
    }

    public int a(int width, int height) {
        page.clear();
        return 0;
    }

    public int c() {
        page.clear();
        return 0;
    }

    public int a(String text, int x, int y, int width, int height, String font, int size, int rotate, int style, int format) {
        page.add(text);
        return 0;
    }

    public int a(String data, int x, int y, int type, int width, int height, int rotate) {
        page.add(data);
        return 0;
    }

    public int a(int x0, int y0, int x1, int y1, int lineWidth) {
        return 0;
    }

    public int a(int rotate) {
        if (!open) {
            return -4;
        }
        if (status == 0) {
            printedPages.add(new ArrayList<>(page));
        }
        return status;
    }
}
