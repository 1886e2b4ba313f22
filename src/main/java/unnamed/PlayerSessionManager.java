/*
 * Manages the player identity and server session. It checks status, creates a player or logs in
 * with a passphrase, then resets the session and creates a new one. The token and device name are
 * kept per game id in SakashoSystem settings: buildPlayerTokens reads them into requests, and
 * backupPlayerTokens copies them to .backup keys once before removing the current values. Player
 * creation and passphrase login both finish in PlayerCreateCallback, which stores the new values
 * and then calls loginAndCreateSession. When SakashoSystem.dependsOnMobage() is true, most public
 * entry points refuse to run, either by reporting UNSUPPORTED_API_CALLED or by returning silently.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerSessionManager {
  final static String TAG = PlayerSessionManager.class.getSimpleName();

  /**
   * Values written to is_created: 0 when the status check found no player, 2 when it found an
   * invalid player token.
   */
  private static int CREATED_NEW = 0;
  private static int CREATED_EXISTING = 2;

  private PlayerSessionManager() {
  }

  /**
   * /v1/status でプレイヤーの状態を確認する。プレイヤートークンが無効な場合は前のユーザーのデータを削除する。
   * 
   * @param callback 結果を受け取るコールバック
   */
  public static void checkStatus(final ResponseHandler callback) {
    if (SakashoSystem.dependsOnMobage()) {
      ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
      return;
    }

    // false means the previous user's stored token and device name are backed up and removed if
    // the token proves invalid.
    new SakashoRequest()
        .setApiPath("/v1/status")
        .send(new CookedResponseDelegate(new StatusCheckCallback(callback, false)));
  }

  /**
   * checkStatus と同じだが、前のユーザーのデータは削除しない。
   * 
   * @param callback 結果を受け取るコールバック
   */
  public static void checkStatusKeepData(final ResponseHandler callback) {
    if (SakashoSystem.dependsOnMobage()) {
      ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
      return;
    }

    new SakashoRequest()
        .setApiPath("/v1/status")
        .send(new CookedResponseDelegate(new StatusCheckCallback(callback, true)));
  }

  /**
   * Turns two status failures into a success payload. PLAYER_NOT_FOUND and INVALID_PLAYER_TOKEN
   * reach onSuccess with is_created set. Every other failure is forwarded, and so are an invalid
   * token without active_game_id and a failed cleanup.
   */
  static final class StatusCheckCallback implements ResponseHandler {
    private ResponseHandler callback;
    private boolean skipCleanup;

    public StatusCheckCallback(ResponseHandler callback, boolean skipCleanup) {
      this.callback = callback;
      this.skipCleanup = skipCleanup;
    }

    @Override
    public void onSuccess(byte[] bytes) {
      // A null callback makes this wrapper drop every result silently.
      if (callback != null)
        callback.onSuccess(bytes);
    }

    @Override
    public void onFailure(int errorCode, String errorMessage, byte[] json) {
      if (callback == null)
        return;

      String code = ResponseBuilder.resolveErrorCode(null, json);
      JSONObject detail = ResponseBuilder.extractErrorDetail(json);

      // A SESSION_NOT_FOUND code is narrowed by the detail message. Only the three listed messages
      // are kept; anything else, including a missing message, becomes NETWORK_ERROR.
      if (code.equals(ApiError.SESSION_NOT_FOUND.getMessage())) {
        code = JsonUtils.getStringOrDefault(detail, "message", null);
        if (!ApiError.INVALID_PLAYER_TOKEN.getMessage().equals(code)
            && !ApiError.PLAYER_NOT_FOUND.getMessage().equals(code)
            && !ApiError.ACTIVE_GAME_NOT_FOUND.getMessage().equals(code)) {
          code = ApiError.NETWORK_ERROR.getMessage();
        }
      }

      // Only these two codes go on. ACTIVE_GAME_NOT_FOUND, although kept above, is forwarded here
      // as a failure. The original errorCode is kept, but the message is replaced by the resolved
      // code.
      if (!code.equals(ApiError.INVALID_PLAYER_TOKEN.getMessage())
          && !code.equals(ApiError.PLAYER_NOT_FOUND.getMessage())) {
        callback.onFailure(errorCode, code, json);
        return;
      }

      int created = CREATED_NEW;
      // For an invalid token the failure detail must name active_game_id. That game's stored
      // credentials are then backed up and removed, unless skipCleanup is set.
      if (code.equals(ApiError.INVALID_PLAYER_TOKEN.getMessage())) {
        created = CREATED_EXISTING;
        String activeGameId = JsonUtils.getStringOrDefault(detail, "active_game_id", null);
        if (activeGameId == null) {
          ErrorSender.sendErrorCode(
              callback,
              ApiError.INTERNAL_SERVER_ERROR,
              "Illegal JSON response: " + Utf8Codec.decodeUtf8(json));
          // Stops here, so nothing is cleaned up and is_created is never reported.
          return;
        }

        // ゲーム固有のローカルデータを削除
        if (!skipCleanup && !backupPlayerTokens(activeGameId)) {
          ErrorSender.sendErrorMessage(callback, "Unable to delete previous user's data");
          return;
        }
      }

      // PLAYER_NOT_FOUND reaches this point with is_created 0 and no cleanup. The failure body
      // itself becomes the success payload.
      handleResponse(json, created);
    }

    @Override
    public int getRetryCount() {
      // The retry count comes from the wrapped callback, or is 0 when there is none.
      return (callback != null) ? callback.getRetryCount() : 0;
    }

    /**
     * Keeps only the top-level keys that start with SAKASHO_ and adds is_created. For example,
     * {"SAKASHO_X":1,"other":2} with created 2 becomes {"SAKASHO_X":1,"is_created":2}.
     */
    private void handleResponse(byte[] bytes, int created) {
      String jsonText = Utf8Codec.decodeUtf8(bytes);
      try {
        final JSONObject json = new JSONObject(jsonText);
        // "SAKASHO_" から始まるキー以外は不要なので削除
        JSONArray names = json.names();
        // names is a separate array, so removing keys from json inside this loop does not skip any
        // entries.
        for (int i = 0; i < names.length(); ++i) {
          String key = names.getString(i);
          if (!key.startsWith("SAKASHO_")) {
            json.remove(key);
          }
        }
        json.put("is_created", created);
        callback.onSuccess(Utf8Codec.encodeUtf8(json.toString()));
      } catch (JSONException exception) {
        // A body that is not a JSON object is reported as INTERNAL_SERVER_ERROR together with the
        // raw text.
        ErrorSender.sendErrorCode(
            callback, ApiError.INTERNAL_SERVER_ERROR, "Can't create JSON: " + jsonText);
      }
    }
  }

  /**
   * /v1/token/player でプレイヤーを作成し、成功したらセッションを作成する。
   * 
   * @param callback 結果を受け取るコールバック
   */
  public static void createPlayer(final ResponseHandler callback) {
    if (SakashoSystem.dependsOnMobage()) {
      ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
      return;
    }

    // プレイヤー作成用のリクエスト送信

    final String deviceName = SakashoSystem.newDeviceName();
    // The body carries the new device name, the tokens stored for the current game id, and, under
    // previous_game_version_info, the tokens collected for getGameIds("").
    JSONObject json = new JSONObject();
    try {
      json.put("device_name", deviceName);
      json.put("player_tokens", buildPlayerTokens(SakashoSystem.getGameId()));
      json.put("previous_game_version_info", buildPlayerTokens(""));
    } catch (JSONException exception) {
      ErrorSender.sendErrorMessage(
          callback, "Can't build json object: " + exception.getMessage());
      return;
    }

    // The raw response goes straight to PlayerCreateCallback without a CookedResponseDelegate. The
    // device name travels with it so it can be stored once the server accepts the player.
    new SakashoRequest()
        .setApiPath("/v1/token/player")
        .setActiveGameId(SakashoSystem.getActiveGameId())
        .setHttpMethod(1)
        .setRequestBody(new RawRequestBody(json.toString()))
        .sendDirect(new PlayerCreateCallback(callback, deviceName));
  }

  /**
   * Shared success path for creating a player and for passphrase login. It parses player_token and
   * active_game_id, sets the active game, backs up and clears the old credentials, stores the new
   * ones, and then starts a session.
   */
  static final class PlayerCreateCallback implements ResponseHandler {
    private ResponseHandler callback;
    private String deviceName;

    public PlayerCreateCallback(ResponseHandler callback, String deviceName) {
      this.callback = callback;
      this.deviceName = deviceName;
    }

    @Override
    public void onSuccess(byte[] bytes) {
      String response = Utf8Codec.decodeUtf8(bytes);

      String playerToken, activeGameId;
      try {
        final JSONObject json = new JSONObject(response);
        // getString throws when either field is missing; that is reported as INTERNAL_SERVER_ERROR
        // with the raw response.
        playerToken = json.getString("player_token");
        activeGameId = json.getString("active_game_id");
      } catch (JSONException e) {
        ErrorSender.sendErrorCode(
            callback, ApiError.INTERNAL_SERVER_ERROR, "Can't parse response JSON: " + response);
        return;
      }

      // The active game id is set before the backup, so it stays changed even if a later step
      // fails.
      SakashoSystem.setActiveGameId(activeGameId);
      // Nothing is stored unless backupPlayerTokens(activeGameId) returns true.
      if (!backupPlayerTokens(activeGameId)) {
        ErrorSender.sendErrorMessage(callback, "Can't clear old player values");
        return;
      }

      // Both values must be saved. If the first put fails, && skips the second, and the rollback
      // below removes both keys anyway.
      if (SakashoSystem.putSetting("SAKASHO_TOKEN_KEY", playerToken)
          && SakashoSystem.putSetting("sakasho_random_uuid", deviceName)) {
        // The session flow starts only after the new token and device name are both stored.
        loginAndCreateSession(callback);
      } else {
        // Rollback
        SakashoSystem.removeSetting("SAKASHO_TOKEN_KEY");
        SakashoSystem.removeSetting("sakasho_random_uuid");
        ErrorSender.sendErrorMessage(
            callback, "Can't store player token or device name: " + playerToken + ", " + deviceName);
      }
    }

    @Override
    public void onFailure(int errorCode, String errorMessage, byte[] json) {
      if (callback != null)
        callback.onFailure(errorCode, errorMessage, json);
    }

    @Override
    public int getRetryCount() {
      return (callback != null) ? callback.getRetryCount() : 0;
    }
  }

  /**
   * ログイン処理の後、/v2/token/session でセッションを作成する。
   * 
   * @param callback 結果を受け取るコールバック
   */
  public static void loginAndCreateSession(final ResponseHandler callback) {
    if (SakashoSystem.dependsOnMobage()) {
      ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
      return;
    }

    // Two steps: SakashoLogin.resetSession must succeed before /v2/token/session is posted. A failure in
    // either step reaches the callback unchanged.
    SakashoLogin.resetSession(
        new ResponseHandler() {
          @Override
          public void onSuccess(byte[] bytes) {
            // 新しくセッションを作成

            JSONObject json = new JSONObject();
            // The session request carries the tokens stored for the current game id; if building
            // them fails, the flow ends with an error message.
            try {
              json.put("player_tokens", buildPlayerTokens(SakashoSystem.getGameId()));
            } catch (JSONException exception) {
              ErrorSender.sendErrorMessage(
                  callback, "Can't build json object: " + exception.getMessage());
              return;
            }

            new SakashoRequest()
                .setApiPath("/v2/token/session")
                .setActiveGameId(SakashoSystem.getActiveGameId())
                .addDeviceData(true)
                .setHttpMethod(1)
                .setRequestBody(new RawRequestBody(json.toString()))
                .sendDirect(
                    new ResponseHandler() {
                      @Override
                      public void onSuccess(byte[] bytes) {
                        String response = Utf8Codec.decodeUtf8(bytes);

                        String activeGameId;
                        JSONObject settings;
                        try {
                          final JSONObject json = new JSONObject(response);
                          // A missing active_game_id or setting field fails the whole login before
                          // any state is changed.
                          activeGameId = json.getString("active_game_id");
                          settings = json.getJSONObject("setting");
                        } catch (JSONException e) {
                          ErrorSender.sendErrorCode(
                              callback,
                              ApiError.INTERNAL_SERVER_ERROR,
                              "Can't parse response JSON: " + response);
                          return;
                        }
                        // The active game id is updated before the session id check, so it stays
                        // changed if that check fails.
                        SakashoSystem.setActiveGameId(activeGameId);

                        // The id is read from SakashoRequest.getSessionId() rather than from the
                        // response body; null ends the flow with an error.
                        String sessionId = SakashoRequest.getSessionId();
                        if (sessionId == null) {
                          ErrorSender.sendErrorCode(
                              callback, ApiError.INTERNAL_SERVER_ERROR, "Can't get session id");
                          return;
                        }

                        // 成功時の処理
                        // The new session id is recorded before the cache is cleared and settings
                        // are applied, so responses cached before this session are not served
                        // afterwards.
                        SakashoLogin.updateSessionId(sessionId);

                        // 全キャッシュを削除
                        ResponseCache.instance.clear();

                        // A settings error is ignored: the new session stays in place and the
                        // caller still gets success.
                        try {
                          SakashoSystem.applySessionSettings(settings);
                        } catch (JSONException e) {
                          // Settings errored.
                        }

                        // The caller receives the unmodified bytes of the session response.
                        if (callback != null) {
                          // Forward response body
                          callback.onSuccess(bytes);
                        }
                      }

                      @Override
                      public void onFailure(int status, String error, byte[] body) {
                        if (callback != null)
                          callback.onFailure(status, error, body);
                      }

                      @Override
                      public int getRetryCount() {
                        return (callback != null) ? callback.getRetryCount() : 0;
                      }
                    });
          }

          @Override
          public void onFailure(int errorCode, String errorMessage, byte[] json) {
            if (callback != null)
              callback.onFailure(errorCode, errorMessage, json);
          }

          @Override
          public int getRetryCount() {
            return (callback != null) ? callback.getRetryCount() : 0;
          }
        });
  }

  /**
   * ステータス確認の後、/v1/token/passphrase でパスフレーズからプレイヤーを作成する。
   * 
   * @param passphrase パスフレーズ
   * @param callback 結果を受け取るコールバック
   */
  public static void loginWithPassphrase(final String passphrase, final ResponseHandler callback) {
    if (SakashoSystem.dependsOnMobage()) {
      ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
      return;
    }

    // The passphrase request is sent only after checkStatus reports success, which includes the
    // invalid-token and player-not-found cases it converts. For an invalid token, the old
    // credentials have by then been backed up and removed.
    checkStatus(
        new ResponseHandler() {
          @Override
          public void onSuccess(byte[] bytes) {
            String deviceName;
            // The stored device name is preferred; SakashoSystem.newDeviceName() is used only when
            // none is found.
            if (SakashoSystem.getGameStore() != null) {
              deviceName = SakashoSystem.getSetting("sakasho_random_uuid");
            } else {
              deviceName = null;
            }
            if (deviceName == null) {
              deviceName = SakashoSystem.newDeviceName();
            }

            JSONObject json = new JSONObject();
            try {
              json.put("device_name", deviceName);
              json.put("passphrase", passphrase);
              json.put("player_tokens", buildPlayerTokens(SakashoSystem.getGameId()));
            } catch (JSONException exception) {
              ErrorSender.sendErrorMessage(
                  callback, "Can't build json object: " + exception.getMessage());
              return;
            }

            // Method code 2 with PlayerCreateCallback, so a successful passphrase login stores its
            // token and device name just as createPlayer does.
            new SakashoRequest()
                .setApiPath("/v1/token/passphrase")
                .setActiveGameId(SakashoSystem.getActiveGameId())
                .setHttpMethod(2)
                .setRequestBody(new RawRequestBody(json.toString()))
                .sendDirect(new PlayerCreateCallback(callback, deviceName));
          }

          @Override
          public void onFailure(int errorCode, String errorMessage, byte[] json) {
            if (callback != null)
              callback.onFailure(errorCode, errorMessage, json);
          }

          @Override
          public int getRetryCount() {
            return (callback != null) ? callback.getRetryCount() : 0;
          }
        });
  }

  /**
   * Builds one {game_id, player_token, device_name} object for each id from
   * getGameIds(activeGameId) that has both values stored. Ids missing either value are skipped, so
   * the array can be empty.
   */
  private static JSONArray buildPlayerTokens(String activeGameId) throws JSONException {
    JSONArray result = new JSONArray();

    for (String gameId : SakashoSystem.getGameIds(activeGameId)) {
      String token = SakashoSystem.getSetting(gameId, "SAKASHO_TOKEN_KEY");
      String deviceName = SakashoSystem.getSetting(gameId, "sakasho_random_uuid");

      if (token == null || deviceName == null) {
        continue;
      }

      JSONObject playerTokenJson = new JSONObject();
      playerTokenJson.put("game_id", gameId);
      playerTokenJson.put("player_token", token);
      playerTokenJson.put("device_name", deviceName);

      result.put(playerTokenJson);
    }

    return result;
  }

  /**
   * Copies the current token and device name to .backup keys only when neither backup key exists
   * yet, so an earlier backup is never overwritten. It then removes the current values. Returns
   * false if any put or remove fails, and a failed backup skips the removals. With backups already
   * present, only the two removals run.
   */
  public static boolean backupPlayerTokens(String gameId) {
    boolean result = true;

    // Backup token and device name
    String prevKey = "SAKASHO_TOKEN_KEY.backup";
    String prevName = "sakasho_random_uuid.backup";
    if (SakashoSystem.getSetting(gameId, prevKey) == null && SakashoSystem.getSetting(gameId, prevName) == null) {
      if (!SakashoSystem.putSetting(gameId, prevKey, SakashoSystem.getSetting(gameId, "SAKASHO_TOKEN_KEY"))) {
        result = false;
      }
      if (!SakashoSystem.putSetting(gameId, prevName, SakashoSystem.getSetting(gameId, "sakasho_random_uuid"))) {
        result = false;
      }
    }

    if (result) {
      // Remove current token and device name
      if (!SakashoSystem.removeSetting(gameId, "SAKASHO_TOKEN_KEY")) {
        result = false;
      }
      if (!SakashoSystem.removeSetting(gameId, "sakasho_random_uuid")) {
        result = false;
      }
    }

    return result;
  }

  /**
   * The result of SakashoLogin.resetSession is discarded and never retried.
   */
  public static void clearSession() {
    if (SakashoSystem.dependsOnMobage()) {
      return;
    }

    // The local response cache is cleared before the server session reset, whatever the outcome of
    // that reset.
    SakashoSystem.clearResponseCache();
    SakashoLogin.resetSession(
        new ResponseHandler() {
          @Override
          public void onSuccess(byte[] bytes) {}

          @Override
          public void onFailure(int errorCode, String errorMessage, byte[] json) {}

          @Override
          public int getRetryCount() {
            return 0;
          }
        });
  }

  /**
   * 保存されている device name を {"device_name": ...} の形で返す。
   */
  public static void getDeviceName(String activeGameId, ResponseHandler callback) {
    if (SakashoSystem.dependsOnMobage()) {
      ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
      return;
    }

    String deviceName = SakashoSystem.getSetting(activeGameId, "sakasho_random_uuid");
    // A missing value is written as JSON null, giving {"device_name":null}; a plain Java null
    // would drop the key instead.
    Object json = (deviceName == null) ? JSONObject.NULL : deviceName;
    try {
      JSONObject result = new JSONObject();
      result.put("device_name", json);
      callback.onSuccess(Utf8Codec.encodeUtf8(result.toString()));
    } catch (JSONException exception) {
      ErrorSender.sendErrorCode(callback, ApiError.INTERNAL_CLIENT_ERROR, null);
    }
  }

  /**
   * 保存されている user token を {"user_token": ...} の形で返す。
   */
  public static void getUserToken(String activeGameId, ResponseHandler callback) {
    if (SakashoSystem.dependsOnMobage()) {
      ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
      return;
    }

    String token = SakashoSystem.getSetting(activeGameId, "SAKASHO_TOKEN_KEY");
    // As in getDeviceName, a missing token is written as JSON null, so the user_token key is
    // always present.
    Object json = (token == null) ? JSONObject.NULL : token;
    try {
      JSONObject result = new JSONObject();
      result.put("user_token", json);
      callback.onSuccess(Utf8Codec.encodeUtf8(result.toString()));
    } catch (JSONException exception) {
      ErrorSender.sendErrorCode(callback, ApiError.INTERNAL_CLIENT_ERROR, null);
    }
  }

  /**
   * device name を手動で設定する。
   */
  public static void setDeviceName(String deviceName, String activeGameId) {
    if (SakashoSystem.dependsOnMobage()) {
      return;
    }

    // The result of putSetting is discarded, so the caller cannot tell whether the value was
    // stored.
    SakashoSystem.putSetting(activeGameId, "sakasho_random_uuid", deviceName);
  }

  /**
   * user token を手動で設定する。
   */
  public static void setUserToken(String userToken, String activeGameId) {
    if (SakashoSystem.dependsOnMobage()) {
      return;
    }

    // The result of putSetting is discarded here too.
    SakashoSystem.putSetting(activeGameId, "SAKASHO_TOKEN_KEY", userToken);
  }
}
