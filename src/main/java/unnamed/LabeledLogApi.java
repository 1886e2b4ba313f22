/*
 * Uploads labeled log entries after filtering them against server log settings. uploadLogs first
 * checks the array locally, which must be non-empty and hold at most 10 entries. It then requests
 * /v1/log/settings, and an anonymous handler receives the settings. That handler keeps only the
 * entries whose label verbosity passes the global verbosity, then posts them to /v1/log/multi or
 * /v1/log. Each validation or parse failure is reported through the caller's handler and ends the
 * upload before any log request is sent.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabeledLogApi
{
    private static final String TAG = LabeledLogApi.class.getSimpleName();

    /**
     * The class has only static methods, and the private constructor prevents instances.
     */
    private LabeledLogApi() {}

    /**
     * Upload logs.
     *
     * @param logs array of log format.
     * @param isMulti upload flag.
     * @param callback callback.
     */
    public static void uploadLogs(LabeledLogEntry[] logs, final boolean isMulti, final ResponseHandler callback)
    {
        // An array the validator rejects is reported as ILLEGAL_ARGUMENT before any network call.
        try {
            Validate.requireNonEmptyObjects(logs);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        // Eleven or more entries are rejected with EXCEEDED_MAX_LOGS, while exactly 10 passes. The
        // count is taken before filtering, so entries that are later dropped still count toward
        // it.
        if(logs.length > 10) {
            ErrorSender.sendErrorCode(callback, ApiError.EXCEEDED_MAX_LOGS, null);
            return;
        }

        // Wraps the caller's handler. Success is intercepted to filter and send the logs, while
        // failure and the retry count pass straight through to the caller.
        final ResponseHandler settingsCallback = new ResponseHandler() {
            @Override
            public final void onSuccess(byte[] response)
            {
                final String responseString = Utf8Codec.decodeUtf8(response);
                
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(responseString);
                    
                    // The settings body must look like {"verbosity": n, "verbosity_map": {label:
                    // n, ...}}. A missing key or a non-integer value throws JSONException, which
                    // the outer catch reports.
                    final int verbosity = jsonObject.getInt("verbosity");
                    final JSONObject verbosityMap = jsonObject.getJSONObject("verbosity_map");

                    final List<LabeledLogEntry> list = new ArrayList<LabeledLogEntry>();
                    for(LabeledLogEntry entry : logs) {
                        
                        final String label = entry.label;
                        final String jsonData = entry.jsonData;
                        
                        // Entries are validated inside the filtering loop. An empty label or empty
                        // data in a later entry therefore aborts the whole upload, even after
                        // earlier entries were kept.
                        try {
                            Validate.requireNonEmpty(label);
                            Validate.requireNonEmpty(jsonData);
                        } catch(IllegalArgumentException e) {
                            ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
                            return;
                        }
                        
                        // Every label must appear in the server's map. An unknown label aborts the
                        // upload with LABEL_NOT_FOUND.
                        if(!verbosityMap.has(label)) {
                            ErrorSender.sendErrorCode(callback, ApiError.LABEL_NOT_FOUND, null);
                            return;
                        }
                        
                        // a label verbosity of 100 is always sent
                        final int labelverbosity = verbosityMap.getInt(label);
                        // For example, with a global verbosity of 2, a label set to 3 is dropped,
                        // labels set to 2 or 1 are kept, and a label set to 100 is kept even when
                        // the global verbosity is 0.
                        if(labelverbosity == 100 || verbosity >= labelverbosity) {
                            list.add(entry);
                        }
                    }

                    if (list.size() > 0) {
                        // Multi mode sends every kept entry in one body of the form {"logs":
                        // [{"label": ..., "json_data": {...}}, ...]}. The other branch builds its
                        // body from list.get(0).
                        if (isMulti) {
                            final JSONArray logsArray = new JSONArray();
                            for (final LabeledLogEntry entry : list) {
                                // Size is measured in UTF-8 bytes, not characters, so a
                                // 65,536-byte payload passes and a 65,537-byte one fails. Only the
                                // multi branch applies this check.
                                int jsonLen = Utf8Codec.encodeUtf8(entry.jsonData).length;
                                if (jsonLen > 65536) {
                                    ErrorSender.sendErrorCode(callback, ApiError.EXCEEDED_MAX_JSON_DATA_SIZE, null);
                                    return;
                                }
                                try {
                                    final JSONObject logElement = new JSONObject();
                                    // The data is re-parsed so it is embedded as a JSON object
                                    // rather than as a quoted string. Invalid JSON gives
                                    // LOG_JSON_PARSE_ERROR.
                                    final JSONObject jsonData = new JSONObject(entry.jsonData);
                                    logElement.put("label", entry.label);
                                    logElement.put("json_data", jsonData);
                                    logsArray.put(logElement);
                                } catch (JSONException e) {
                                    ErrorSender.sendErrorCode(callback, ApiError.LOG_JSON_PARSE_ERROR, null);
                                    return;
                                }
                            }
                            final JSONObject jsonData = new JSONObject();
                            try {
                                jsonData.put("logs", logsArray);
                            } catch (JSONException e) {
                                ErrorSender.sendErrorMessage(callback, e.getMessage());
                                return;
                            }
                            SakashoRequest request = new SakashoRequest();
                            request
                                .setApiPath("/v1/log/multi")
                                .setHttpMethod(1)
                                .setRequestBody(new CookedRequestBody(jsonData.toString()))
                                .send(new CookedResponseDelegate(callback));
                        } else {
                            // This branch sends {"label": ..., "json_data": {...}} for the first
                            // kept entry to /v1/log.
                            final LabeledLogEntry entry = list.get(0);
                            JSONObject jsonData;
                            try {
                                jsonData = new JSONObject(entry.jsonData);
                            } catch (JSONException e) {
                                ErrorSender.sendErrorCode(callback, ApiError.LOG_JSON_PARSE_ERROR, null);
                                return;
                            }

                            final JSONObject logObject = new JSONObject();
                            try {
                                logObject.put("label", entry.label);
                                logObject.put("json_data", jsonData);
                            } catch (JSONException e) {
                                ErrorSender.sendErrorMessage(callback, "System error");
                                return;
                            }
                            
                            final SakashoRequest request = new SakashoRequest();
                            request
                                .setApiPath("/v1/log")
                                .setHttpMethod(1)
                                .setRequestBody(new CookedRequestBody(logObject.toString()))
                                .send(new CookedResponseDelegate(callback));
                        }
                    } else {
                        // When filtering drops every entry, no log request is made and the caller
                        // receives an empty JSON success.
                        callback.onSuccess(Utf8Codec.EMPTY_JSON);
                    }
                } catch(JSONException e) {
                    // This covers a settings body that is not JSON and a verbosity or label value
                    // that is missing or not an integer. The raw body is included in the message.
                    ErrorSender.sendErrorMessage(callback, "Can't parse response JSON or Label value not integer: " + responseString);
                }
            }

            // A failed settings request reaches the caller unchanged, and no logs are sent.
            @Override
            public final void onFailure(int errorCode, String errorMessage, byte[] response)
            {
                callback.onFailure(errorCode, errorMessage, response);
            }

            @Override
            public final int getRetryCount()
            {
                return callback.getRetryCount();
            }
        };
        
        StringBuilder path = new StringBuilder();
        path
            .append("/v1/log/settings");
        // This settings request only starts the chain. The log upload itself is sent from
        // settingsCallback once the settings arrive.
        new SakashoRequest()
            .setApiPath(path.toString())
            .enableCache(true).setCacheKey("log")
            .send(new CookedResponseDelegate(settingsCallback));
    }

}
