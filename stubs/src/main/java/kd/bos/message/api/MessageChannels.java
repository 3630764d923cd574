package kd.bos.message.api;

/**
 * Stand-in for the Cosmic platform's message channels.
 */
public enum MessageChannels {
    MC("msg"), EMAIL("email"), SMS("sms"), WEIXIN("weixin");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
