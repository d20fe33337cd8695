package app.toast;

import android.app.Application;

import app.toastcore.ToastRequest;

public interface ToastManager {

    /**
     * Returns a handle for the toast shown from this config.
     */
    ToastHandle show(ToastConfig<?> config);

    void dismiss();

    void setInterceptor(ToastRequest interceptor);

    void init(Application application);
}
