/*
 * Unchecked base exception for the app, exposing the four usual RuntimeException constructors.
 */
package com.bratalix.mobile;

public class BratalixException extends RuntimeException {
    private static final long serialVersionUID = -7810060900481492796L;

    public BratalixException() {
    }

    public BratalixException(String msg) {
        super(msg);
    }

    public BratalixException(String msg, Throwable caught) {
        super(msg, caught);
    }

    public BratalixException(Throwable caught) {
        super(caught);
    }
}
