package sms.payment.sdk.core.api;

/**
 * Stand-in for the payment SDK's factory (a billing service, not rebuilt here). It computes every
 * answer from its arguments; the free number and content come from the system properties
 * sms.freeNumber and sms.freeContent, and are null when those are unset.
 */
public class SmsChargeFactory {
    public static SmsCharge create(String shortCode, String keyword, String syntax, String serviceId, String price) {
        return new SmsCharge(shortCode, keyword + " " + syntax + " " + serviceId,
                Integer.parseInt(price) / SmsCharge.TARIFF,
                System.getProperty("sms.freeNumber"), System.getProperty("sms.freeContent"));
    }
}
