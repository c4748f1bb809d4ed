// Stand-in for the vendor's OBU SDK data classes (etc.obu.data): result of the last exchange with the OBU (0 = card answered 9000, else the status word or a link error).
package etc.obu.data;

public class CommStatus {
    private final int code;
    private final String message;

    public CommStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
