/*
 * Not-logged-in signal; only its implicit no-argument constructor exists, so it carries no
 * message.
 */
package com.bratalix.mobile;

public class BratalixNotLoginException extends BratalixException {
    private static final long serialVersionUID = 9018610610661569521L;
}
