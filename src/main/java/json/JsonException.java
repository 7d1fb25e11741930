package json;

/**
 * A reply body that is not the JSON the caller expects (bad syntax, missing key or wrong type).
 */
public class JsonException extends Exception {

	public JsonException(String message) {
		super(message);
	}

	public JsonException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
