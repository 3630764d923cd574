package kd.bos.entity.botp.runtime;

/**
 * Stand-in for the Cosmic platform's draw arguments: a push into the bill of an open page.
 */
public class DrawArgs extends PushArgs {

    private String targetPageId;

    public String getTargetPageId() {
        return targetPageId;
    }

    public void setTargetPageId(String targetPageId) {
        this.targetPageId = targetPageId;
    }
}
