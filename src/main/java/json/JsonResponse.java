package json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object from a server reply, read by key; every failure is a JsonException.
 */
public class JsonResponse {

	private final JSONObject object;

	public JsonResponse(String body) throws JsonException {
		try {
			object = new JSONObject(body);
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	JsonResponse(JSONObject object) {
		this.object = object;
	}

	public boolean has(String key) {
		return object.has(key);
	}

	public String getString(String key) throws JsonException {
		try {
			return object.getString(key);
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	public JsonResponseArray getArray(String key) throws JsonException {
		try {
			return new JsonResponseArray(object.getJSONArray(key));
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	@Override
	public String toString() {
		return object.toString();
	}
}
