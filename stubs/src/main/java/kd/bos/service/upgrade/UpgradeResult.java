package kd.bos.service.upgrade;

/**
 * Stand-in for the Cosmic platform's upgrade result: success, a log (lines appended), an error and its level.
 */
public class UpgradeResult {

    private boolean success = true;
    private final StringBuilder log = new StringBuilder();
    private String errorInfo;
    private String el;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log.toString();
    }

    public void setLog(String line) {
        if (log.length() > 0) {
            log.append('\n');
        }
        log.append(line);
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }
}
