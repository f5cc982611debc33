/*
 * Holds fixed integer identifiers as named public constants for other code to pass wherever a
 * resource identifier is expected; it has no methods or mutable state.
 */
package vn.calvoria.flutterdownloader;

/**
 * Resource identifiers for notification strings.
 */
public final class NotificationResourceIds {
    /**
     * Each value is a compile-time constant, so Java inlines it into callers, and a changed value
     * reaches already compiled callers only once they are rebuilt.
     */
    public static final int flutter_downloader_notification_started = 2131689600;
    public static final int flutter_downloader_notification_in_progress = 2131689598;
    public static final int flutter_downloader_notification_canceled = 2131689593;
    public static final int flutter_downloader_notification_paused = 2131689599;
    public static final int flutter_downloader_notification_complete = 2131689596;
    public static final int flutter_downloader_notification_failed = 2131689597;
    public static final int flutter_downloader_notification_channel_name = 2131689595;
    public static final int flutter_downloader_notification_channel_description = 2131689594;
    public static final int androidx_startup = 2131689505;
    public static final int status_bar_notification_info_overflow = 2131689873;
}
