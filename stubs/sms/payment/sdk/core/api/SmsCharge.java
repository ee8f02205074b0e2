package sms.payment.sdk.core.api;

/**
 * Stand-in for the payment SDK's charge (a billing service, not rebuilt here): one purchase of
 * messageCount messages to number, each carrying content and charged the fixed TARIFF.
 */
public class SmsCharge {
    /** The fee of one message, in đồng. */
    public static final int TARIFF = 5;

    private String number;
    private String content;
    private int messageCount;
    private String freeNumber;
    private String freeContent;

    SmsCharge(String number, String content, int messageCount, String freeNumber, String freeContent) {
        this.number = number;
        this.content = content;
        this.messageCount = messageCount;
        this.freeNumber = freeNumber;
        this.freeContent = freeContent;
    }

    public String getNumber() { return number; }
    public String getContent() { return content; }
    public int getMessageCount() { return messageCount; }
    public int getUnitFee() { return TARIFF; }
    public String getFreeNumber() { return freeNumber; }
    public String getFreeContent() { return freeContent; }

    public String getNotice() {
        return "Soạn " + content + " gửi " + number + ", phí " + TARIFF + "đồng/tin.";
    }
}
