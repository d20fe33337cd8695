/*
 * Decides, for each ToastRequest, whether that request should be intercepted.
 */
package app.toast;

import app.toastcore.ToastRequest;

public interface ToastInterceptor {

    boolean shouldIntercept(ToastRequest request);
}
