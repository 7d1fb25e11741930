/*
 * Lists sixteen permission categories as enum constants, with no fields or behavior of their own.
 */
package permission2;

public enum PermissionType {
    MEDIA,
    PARTIAL_MEDIA,
    PHOTOS,
    VIDEOS,
    MUSIC,
    APPS,
    MANAGE_STORAGE,
    CONTACTS,
    CALENDAR,
    CALL_LOGS,
    SMS,
    SCHEDULE,
    MEDIA_LOCATION,
    NOTIFICATIONS,
    IGNORE_BATTERY_OPTIMIZATION,
    INSTALL_PACKAGE,
}
