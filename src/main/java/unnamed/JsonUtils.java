/*
 * Reads optional values from org.json objects and filters a raw UTF-8 JSON body down to its
 * SAKASHO_-prefixed keys.
 */
package unnamed;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private static final String TAG = JsonUtils.class.getSimpleName();

    private JsonUtils() {}

    /**
     * isNull is true for both a missing key and a JSON null, so either case returns defaultStr;
     * any other value is turned into a string by optString.
     */
    public static String getStringOrDefault(JSONObject json, String key, String defaultStr) {
        String value = defaultStr;
        if (!json.isNull(key)) {
            value = json.optString(key);
        }
        return value;
    }

    /**
     * Only a key that is present and JSON null gives null; a missing key reaches getString, which
     * throws JSONException.
     */
    public static String getStringOrNull(JSONObject json, String key) throws JSONException {
        if (json.has(key) && json.isNull(key)) {
            return null;
        } else {
            return json.getString(key);
        }
    }

    /**
     * A missing or null key gives null; a present value that cannot be read as a number comes back
     * as 0 through optInt.
     */
    public static Integer getInteger(JSONObject json, String key) {
        if (!json.isNull(key)) {
            return Integer.valueOf(json.optInt(key));
        } else {
            return null;
        }
    }

    /**
     * The result is never null: null, empty or unparsable content gives an empty object because
     * the JSONException is swallowed. Example: {"SAKASHO_A":1,"b":2} yields {"SAKASHO_A":1}.
     */
    public static JSONObject extractSakashoParams(byte[] content) {
        JSONObject params = new JSONObject();
        if (content != null && content.length > 0) {
            String contentStr = Utf8Codec.decodeUtf8(content);
            try {
                JSONObject jsonObj = new JSONObject(contentStr);
                Iterator<String> keys = jsonObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.startsWith("SAKASHO_")) {
                        params.put(key, jsonObj.get(key));
                    }
                }
            } catch (JSONException e) {
            }
        }
        return params;
    }
}
