package kd.bos.form.control;

/**
 * Stand-in for the Cosmic platform's form control: a key, visible and enabled.
 */
public class Control {

    private final String key;
    private boolean visible = true;
    private boolean enable = true;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
