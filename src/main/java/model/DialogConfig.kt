package model

/**
 * String resources of the permission dialogs: a() is the message of the open-settings dialog,
 * b() and c() the message and title of the rationale dialog.
 */
class DialogConfig(
    private val settingsMessage: Int,
    private val rationaleMessage: Int,
    private val rationaleTitle: Int
) {
    fun a(): Int = settingsMessage

    fun b(): Int = rationaleMessage

    fun c(): Int = rationaleTitle
}
