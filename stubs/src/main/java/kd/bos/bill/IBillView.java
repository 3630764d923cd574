package kd.bos.bill;

import kd.bos.form.IFormView;

/**
 * Stand-in for the Cosmic platform's bill view.
 */
public interface IBillView extends IFormView {
}
