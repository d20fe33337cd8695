/*
 * Checked IOException subtype whose three constructors pass a message, a cause, or both straight
 * to IOException.
 */
package app.error;

import java.io.IOException;

/**
 * 模块专属异常
 */
public final class AppIoException extends IOException {

    private static final long serialVersionUID = 1L;

    public AppIoException(String message) {
        super(message);
    }

    public AppIoException(String message, Throwable cause) {
        super(message, cause);
    }

    public AppIoException(Throwable cause) {
        super(cause);
    }
}
