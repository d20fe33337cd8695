package app.toastcore;

/**
 * One request to show a toast, as handed to a {@code ToastInterceptor}.
 */
public final class ToastRequest {
}
