/*
 * Shows toasts from a config, dismisses them, and accepts an interceptor and the Application.
 */
package app.toast;

import android.app.Application;

public interface ToastManager {

    ToastHandle show(ToastConfig<?> config);

    void dismiss();

    void setInterceptor(ToastInterceptor interceptor);

    void init(Application application);
}
