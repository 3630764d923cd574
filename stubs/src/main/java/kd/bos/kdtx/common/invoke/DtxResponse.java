package kd.bos.kdtx.common.invoke;

/**
 * Stand-in for the Cosmic platform's eventual-consistency reply: success and a message.
 */
public class DtxResponse {

    private boolean success = true;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
