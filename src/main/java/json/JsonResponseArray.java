package json;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSON array from a server reply whose items are objects.
 */
public class JsonResponseArray {

	private final JSONArray array;

	JsonResponseArray(JSONArray array) {
		this.array = array;
	}

	public int length() {
		return array.length();
	}

	public JsonResponse getObject(int index) throws JsonException {
		try {
			return new JsonResponse(array.getJSONObject(index));
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}
}
