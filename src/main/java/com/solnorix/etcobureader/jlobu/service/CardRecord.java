package com.solnorix.etcobureader.jlobu.service;

/**
 * One 0018 transaction record as read by ObuManager: hex fields, with the amount in decimal.
 */
public class CardRecord {
    private String serialNo = "";
    private String overdraftLimit = "";
    private String amount = "";
    private String tradeType = "";
    private String terminalNo = "";
    private String tradeDate = "";
    private String tradeTime = "";

    public String getSerialNo() {
        return serialNo;
    }

    public void setRecordNumber(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getOverdraftLimit() {
        return overdraftLimit;
    }

    public void setOverdraftLimit(String overdraftLimit) {
        this.overdraftLimit = overdraftLimit;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTradeType() {
        return tradeType;
    }

    public void setTransactionType(String tradeType) {
        this.tradeType = tradeType;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNumber(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    public String getTradeDate() {
        return tradeDate;
    }

    public void setTransactionDate(String tradeDate) {
        this.tradeDate = tradeDate;
    }

    public String getTradeTime() {
        return tradeTime;
    }

    public void setTransactionTime(String tradeTime) {
        this.tradeTime = tradeTime;
    }
}
