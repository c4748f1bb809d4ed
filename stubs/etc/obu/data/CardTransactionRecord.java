// Stand-in for the vendor's OBU SDK data classes (etc.obu.data): one 23-byte 0018 transaction record, as hex fields (amount in decimal).
package etc.obu.data;

import com.solnorix.simcard.SimulatedCard;

public class CardTransactionRecord {
    private final String record;

    public CardTransactionRecord(byte[] record) {
        this.record = SimulatedCard.toHex(record);
    }

    public String getOnlineSn() {
        return record.substring(0, 4);
    }

    public String getOverdrawLimit() {
        return record.substring(4, 10);
    }

    public String getTransAmount() {
        return String.valueOf(Long.parseLong(record.substring(10, 18), 16));
    }

    public String getTransType() {
        return record.substring(18, 20);
    }

    public String getTerminalNo() {
        return record.substring(20, 32);
    }

    public String getTransDate() {
        return record.substring(32, 40);
    }

    public String getTransTime() {
        return record.substring(40, 46);
    }
}
