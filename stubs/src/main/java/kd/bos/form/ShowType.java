package kd.bos.form;

/**
 * Stand-in for the Cosmic platform's ways of opening a form.
 */
public enum ShowType {
    MainNewTabPage, Modal, NonModal, NewWindow, NewTabPage, InContainer, Floating, InCurrentForm
}
