package kd.bos.entity.botp.runtime;

/**
 * Stand-in for the Cosmic platform's conversion report line.
 */
public class ConvertReport {

    private final String message;

    public ConvertReport(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
