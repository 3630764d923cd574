package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/**
 * Stand-in for the Cosmic platform's field editor: a control with a caption.
 */
public class FieldEdit extends Control {

    private LocaleString caption;

    public FieldEdit(String key) {
        super(key);
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
