/*
 * Translates between permission categories (PermissionType) and the Android manifest permission
 * strings to request, choosing the strings by the running SDK level through SdkVersion checks.
 * Each private property is a getter, so every read builds a new array from the current SdkVersion
 * answers, and callers may modify what they receive. getPermissionsForCategory picks one getter
 * per category, getPermissionsForCategories concatenates several of them, and categoryOf maps a
 * single permission string back to its category. The media getters build on each other:
 * MediaPermissions merges the photo, video and music lists, and AppsPermissions falls back to
 * MediaPermissions below Android 11.
 */
package app.permissions

import android.Manifest
import app.permission.SdkVersion
import permission2.PermissionType

object PermissionGroups {
    /**
     * Yields an empty array below Android 10; the photo and video lists append it, so they gain
     * ACCESS_MEDIA_LOCATION only from Android 10 on.
     */
    private val MediaLocationPermissions: Array<String>
        get() = if (SdkVersion.isAndroid10OrLater()) {
            arrayOf(Manifest.permission.ACCESS_MEDIA_LOCATION)
        } else {
            arrayOf()
        }

    private val ScheduleAlarmPermissions: Array<String>
        get() = if (SdkVersion.isAndroid12OrLater()) {
            arrayOf(Manifest.permission.SCHEDULE_EXACT_ALARM)
        } else {
            arrayOf()
        }

    private val ManageStoragePermissions: Array<String>
        get() = arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE)

    private val CallLogPermissions: Array<String>
        get() = arrayOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG)

    private val CalendarPermissions: Array<String>
        get() = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

    private val SmsPermissions: Array<String>
        get() = arrayOf(Manifest.permission.READ_SMS)

    private val MediaPermissions: Array<String>
        get() {
            // A LinkedHashSet drops repeats while keeping first-insertion order. On Android 10,
            // each of the three lists holds READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE, and
            // photo and video both add ACCESS_MEDIA_LOCATION, so eight additions collapse to those
            // three strings in that order.
            val list = LinkedHashSet<String>()

            list.addAll(MediaPhotoPermissions)
            list.addAll(MediaVideoPermissions)
            list.addAll(MediaMusicPermissions)

            return list.toTypedArray()
        }

    private val PartialMediaPermissions: Array<String>
        get() = if (SdkVersion.isAndroid14OrLater()) {
            arrayOf(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        } else {
            arrayOf()
        }

    private val NotificationPermissions: Array<String>
        get() = if (SdkVersion.isAndroid13OrLater()) {
            arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            arrayOf()
        }

    private val ContactsPermissions: Array<String>
        get() = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)

    /**
     * Falls back to an empty array whenever SdkVersion.isAlwaysSupported() returns false; the same
     * gate guards InstallPackagePermissions.
     */
    private val BatteryOptimizationPermissions: Array<String>
        get() = if (SdkVersion.isAlwaysSupported()) {
            arrayOf(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        } else {
            arrayOf()
        }

    /**
     * Unlike the photo and video lists, this one never appends MediaLocationPermissions.
     */
    private val MediaMusicPermissions: Array<String>
        get() {
            return mutableListOf<String>().apply {
                when {
                    SdkVersion.isAndroid13OrLater() -> add(Manifest.permission.READ_MEDIA_AUDIO)
                    else -> add(Manifest.permission.READ_EXTERNAL_STORAGE)
                }

                // Below Android 11 the write permission is requested alongside the read one; from
                // Android 11 on only the read entry remains, so Android 12 yields just
                // READ_EXTERNAL_STORAGE here.
                if (!SdkVersion.isAndroid11OrLater()) {
                    add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }.toTypedArray()
        }

    private val MediaVideoPermissions: Array<String>
        get() {
            return mutableListOf<String>().apply {
                when {
                    SdkVersion.isAndroid13OrLater() -> add(Manifest.permission.READ_MEDIA_VIDEO)
                    else -> add(Manifest.permission.READ_EXTERNAL_STORAGE)
                }

                if (!SdkVersion.isAndroid11OrLater()) {
                    add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }

                addAll(MediaLocationPermissions)
            }.toTypedArray()
        }

    private val MediaPhotoPermissions: Array<String>
        get() {
            return mutableListOf<String>().apply {
                when {
                    SdkVersion.isAndroid13OrLater() -> add(Manifest.permission.READ_MEDIA_IMAGES)
                    else -> add(Manifest.permission.READ_EXTERNAL_STORAGE)
                }

                if (!SdkVersion.isAndroid11OrLater()) {
                    add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }

                addAll(MediaLocationPermissions)
            }.toTypedArray()
        }

    private val InstallPackagePermissions: Array<String>
        get() = if (SdkVersion.isAlwaysSupported()) {
            arrayOf(Manifest.permission.REQUEST_INSTALL_PACKAGES)
        } else {
            arrayOf()
        }

    /**
     * From Android 11 this is MANAGE_EXTERNAL_STORAGE alone; earlier it is the merged media set,
     * so on Android 10 APPS resolves to the two external-storage strings plus
     * ACCESS_MEDIA_LOCATION.
     */
    private val AppsPermissions: Array<String>
        get() = if (SdkVersion.isAndroid11OrLater()) {
            ManageStoragePermissions
        } else {
            MediaPermissions
        }

    /**
     * Reverse lookup for one permission string. READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE
     * map to MEDIA even though the photo, video and music lists also contain them, and no string
     * maps to APPS. Any string not listed here throws a RuntimeException naming that string.
     */
    fun categoryOf(permission: String) = when (permission) {
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR,
        -> PermissionType.CALENDAR

        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.WRITE_CALL_LOG,
        -> PermissionType.CALL_LOGS

        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS,
        -> PermissionType.CONTACTS

        Manifest.permission.POST_NOTIFICATIONS,
        -> PermissionType.NOTIFICATIONS

        Manifest.permission.SCHEDULE_EXACT_ALARM,
        -> PermissionType.SCHEDULE

        Manifest.permission.MANAGE_EXTERNAL_STORAGE,
        -> PermissionType.MANAGE_STORAGE

        Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        -> PermissionType.IGNORE_BATTERY_OPTIMIZATION

        Manifest.permission.REQUEST_INSTALL_PACKAGES,
        -> PermissionType.INSTALL_PACKAGE

        Manifest.permission.READ_SMS,
        -> PermissionType.SMS

        Manifest.permission.ACCESS_MEDIA_LOCATION,
        -> PermissionType.MEDIA_LOCATION

        Manifest.permission.READ_MEDIA_IMAGES,
        -> PermissionType.PHOTOS

        Manifest.permission.READ_MEDIA_VIDEO,
        -> PermissionType.VIDEOS

        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
        -> PermissionType.PARTIAL_MEDIA

        Manifest.permission.READ_MEDIA_AUDIO,
        -> PermissionType.MUSIC

        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        -> PermissionType.MEDIA

        else -> throw RuntimeException("$permission not handled")
    }

    /**
     * Concatenates each category's array in argument order without removing repeats: on Android
     * 12, PHOTOS and VIDEOS give READ_EXTERNAL_STORAGE and ACCESS_MEDIA_LOCATION twice over.
     * Passing no categories yields an empty array.
     */
    fun getPermissionsForCategories(vararg category: PermissionType): Array<String> {
        val collection = mutableListOf<String>()

        category.forEach {
            collection.addAll(getPermissionsForCategory(it))
        }

        return collection.toTypedArray()
    }

    fun getPermissionsForCategory(category: PermissionType): Array<String> {
        // This when is an expression with no else branch, so it must name every PermissionType
        // value; adding a new value requires a branch here before the code compiles.
        return when (category) {
            PermissionType.APPS -> AppsPermissions
            PermissionType.CALENDAR -> CalendarPermissions
            PermissionType.CALL_LOGS -> CallLogPermissions
            PermissionType.CONTACTS -> ContactsPermissions
            PermissionType.INSTALL_PACKAGE -> InstallPackagePermissions
            // MANAGE_STORAGE shares the APPS getter, so below Android 11 it yields the media set
            // instead of MANAGE_EXTERNAL_STORAGE.
            PermissionType.MANAGE_STORAGE -> AppsPermissions
            PermissionType.MEDIA -> MediaPermissions
            PermissionType.MEDIA_LOCATION -> MediaLocationPermissions
            PermissionType.MUSIC -> MediaMusicPermissions
            PermissionType.NOTIFICATIONS -> NotificationPermissions
            PermissionType.IGNORE_BATTERY_OPTIMIZATION -> BatteryOptimizationPermissions
            PermissionType.PHOTOS -> MediaPhotoPermissions
            PermissionType.PARTIAL_MEDIA -> PartialMediaPermissions
            PermissionType.SCHEDULE -> ScheduleAlarmPermissions
            PermissionType.SMS -> SmsPermissions
            PermissionType.VIDEOS -> MediaVideoPermissions
        }
    }
}
