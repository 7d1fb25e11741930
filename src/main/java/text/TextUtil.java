package text;

/**
 * Text checks used by the settings dialogs.
 */
public final class TextUtil {

	private TextUtil() {
	}

	/** True when the text is null, empty or only whitespace. */
	public static boolean isBlank(CharSequence text) {
		return text == null || text.toString().trim().length() == 0;
	}
}
