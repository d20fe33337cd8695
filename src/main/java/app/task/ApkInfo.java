package app.task;

/**
 * Describes the update package handed to the installer (nothing reads its contents yet).
 */
public final class ApkInfo {
}
