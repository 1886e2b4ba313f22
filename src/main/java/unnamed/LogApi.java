/*
 * Validates an array of log entries and uploads them in one request to /v1/hadoop_log/multi.
 * Entries are checked in order, and the first bad one aborts the call with an error on the
 * handler, so either every entry is sent or none is. Each valid entry becomes {event_id,
 * json_data}, with json_data as a parsed object. The list is wrapped together with
 * SakashoSystem.getDeviceData and sent with method code 1.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログ収集機能のAPI.
 */
public class LogApi {
    private static final String tag = LogApi.class.getSimpleName();

    /** コンストラクタを隠蔽する. */
    private LogApi() {
    }

    /**
     * ログを送信する.
     *
     * @param logs ログ
     * @param responseHandler コールバック
     */
    public static void sendLogs(LogEntry[] logs, ResponseHandler responseHandler) {
        JSONArray roots = new JSONArray();

        // 要素数の検証
        if (logs.length > 10) {
            // At most 10 entries are allowed: 10 passes, while 11 returns EXCEEDED_MAX_LOGS before
            // any entry is examined. An empty array passes and sends an empty logs list.
            ErrorSender.sendErrorCode(responseHandler, ApiError.EXCEEDED_MAX_LOGS, null);
            return;
        }

        // 引数の検証とJSONの構築
        for (LogEntry log : logs) {
            String eventName = log.eventId;
            String jsonData = log.jsonData;
            boolean noJson = false;

            // An event id that is null, empty or begins with "_" is rejected, so "_init" fails
            // while "init" passes.
            if (eventName == null || eventName.length() == 0 || eventName.startsWith("_")) {
                ErrorSender.sendErrorCode(responseHandler, ApiError.INVALID_EVENT_ID, null);
                return;
            }

            // A null payload and one that does not parse as a JSON object both become
            // INVALID_JSON_DATA through noJson, so a JSON array string such as "[1]" fails too.
            if (jsonData == null) {
                noJson = true;
            } else {
                // 入力のJSONをパースしてエラーを拾う
                try {
                    new JSONObject(jsonData);
                } catch (JSONException e) {
                    noJson = true;
                }
            }

            if (noJson) {
                ErrorSender.sendErrorCode(responseHandler, ApiError.INVALID_JSON_DATA, null);
                return;
            }

            // The payload is parsed a second time to embed it as an object; since it already
            // parsed above, the empty catch is not expected to run.
            try {
                JSONObject entry = new JSONObject();

                // 入力のJSONをパースしてリクエスト用JSONに使う
                JSONObject jsonObject = new JSONObject(log.jsonData);

                entry.put("event_id", log.eventId);
                entry.put("json_data", jsonObject);

                roots.put(entry);

            } catch (JSONException e) {
                // 検証済みのため発生しない
            }
        }

        JSONObject root = new JSONObject();
        // デバイスデータ取得
        JSONObject deviceData = SakashoSystem.getDeviceData();

        // A JSONException while assembling the root is reported with its message text, not as an
        // ApiError code.
        try {
            root.put("logs", roots);
            root.put("device_data", deviceData);

        } catch (JSONException e) {
            ErrorSender.sendErrorMessage(responseHandler, e.getMessage());
            return;
        }

        new SakashoRequest()
                .setApiPath("/v1/hadoop_log/multi")
                .setHttpMethod(1)
                .setRequestBody(new CookedRequestBody(root.toString()))
                .send(new CookedResponseDelegate(responseHandler));
    }
}
