package model

/**
 * String resources of the permission dialogs: getSettingsMessage() is the message of the
 * open-settings dialog, getRationaleMessage() and getRationaleTitle() the message and title of the
 * rationale dialog.
 */
class DialogConfig(
    private val settingsMessage: Int,
    private val rationaleMessage: Int,
    private val rationaleTitle: Int
) {
    fun getSettingsMessage(): Int = settingsMessage

    fun getRationaleMessage(): Int = rationaleMessage

    fun getRationaleTitle(): Int = rationaleTitle
}
