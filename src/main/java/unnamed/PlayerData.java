/*
 * Fills its public fields from a JSON object. playerId is required, so a missing key throws
 * JSONException, while a missing or non-array name list yields an empty array rather than null.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerData {
	public int playerId;
	public String[] playerCounterMasterNames;

	public final void parse(final JSONObject json) throws JSONException {
		this.playerId = json.getInt("playerId");
		final JSONArray names = json.optJSONArray("playerCounterMasterNames");
		final String[] buf = new String[names != null ? names.length() : 0];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = names.getString(i);
		}
		this.playerCounterMasterNames = buf;
	}
}
