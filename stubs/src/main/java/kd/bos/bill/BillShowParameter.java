package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in for the Cosmic platform's bill show parameter: a bill form and the bill to show.
 */
public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
