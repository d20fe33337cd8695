package app.toast;

/**
 * A toast that has been shown by a {@link ToastManager}.
 */
public interface ToastHandle {
}
