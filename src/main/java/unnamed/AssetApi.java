/*
 * Fetches a named asset listing from the server and can also turn it into a change set against a
 * listing the caller already holds. fetchAssetDiff wraps the caller's handler. On a successful
 * fetch it decodes the raw bytes as UTF-8, compares them with the earlier JSON through
 * computeDiffJson, and re-encodes the result before passing it on. Failures and the retry count go
 * straight through to the caller's handler. computeDiffJson keys both listings by their "file"
 * name through parseFileMap, then reports new or changed entries and vanished names in one JSON
 * object.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AssetApi {

    public static void fetchAsset(String assetName, ResponseHandler handler) {
        try {
            // An empty name is reported to the handler as ILLEGAL_ARGUMENT, and the method returns
            // before any request is built, so the server is never contacted.
            Validate.requireNonEmpty(assetName);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        // The name goes through ArrayJoiner.encodeUrl before it becomes the last path segment, so
        // a name like "a b" is not appended raw.
        StringBuilder apiPath = new StringBuilder();
        apiPath.append("/v1/assets/")
                .append(ArrayJoiner.encodeUrl(assetName));

        new SakashoRequest()
                .setApiPath(apiPath.toString())
                .send(new CookedResponseDelegate(handler));
    }

    public static void fetchAssetDiff(final String assetName, final String previousJson, final ResponseHandler handler) {
        fetchAsset(assetName, new ResponseHandler() {
            @Override
            public void onSuccess(byte[] response) {
                try {
                    // Decoding, diffing and re-encoding share one try, so malformed JSON in either
                    // the fresh response or previousJson reaches the caller as an ILLEGAL_ARGUMENT
                    // error instead of escaping this callback. computeDiffJson reports such JSON
                    // as IllegalArgumentException.
                    String responseJson = Utf8Codec.decodeUtf8(response);
                    String diff = computeDiffJson(previousJson, responseJson);
                    handler.onSuccess(Utf8Codec.encodeUtf8(diff));
                } catch (IllegalArgumentException e) {
                    ErrorSender.sendErrorCode(handler, ApiError.ILLEGAL_ARGUMENT, null);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, byte[] data) {
                handler.onFailure(errorCode, errorMessage, data);
            }

            @Override
            public int getRetryCount() {
                return handler.getRetryCount();
            }
        });
    }

    /**
     * Builds {"files": [...], "removed_files": [{"file": name}, ...]}. Example: the old listing
     * has a (hash 1) and b (hash 2), and the new one has a (hash 1) and c. Then a is skipped as
     * unchanged, c is added, and b is still in fromFiles after the first loop, so it lands in
     * removed_files. Every JSON error while parsing or building becomes a bare
     * IllegalArgumentException.
     */
    static String computeDiffJson(String fromJson, String toJson) throws IllegalArgumentException {
        Map<String, JSONObject> fromFiles = null;
        try {
            fromFiles = parseFileMap(fromJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }
        Map<String, JSONObject> toFiles = null;
        try {
            toFiles = parseFileMap(toJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }

        // 新規追加または更新ファイルを計算
        JSONArray addedFiles = new JSONArray();
        for (String toFile : toFiles.keySet()) {
            JSONObject addedFile = toFiles.get(toFile);
            JSONObject oldFile = fromFiles.get(toFile);
            // A matched name is removed from fromFiles, so after this loop fromFiles holds only
            // names missing from the new listing; the removal loop below depends on that.
            if (oldFile == null) {
                // 新規ファイル
                addedFiles.put(addedFile);
            } else {
                // 以前から同名のファイルがあった場合
                fromFiles.remove(toFile);
                String oldHashValue = JsonUtils.getStringOrDefault(oldFile, "hash_value", null);
                String newHashValue = JsonUtils.getStringOrDefault(addedFile, "hash_value", null);
                // An entry counts as unchanged only when both sides carry a hash_value and the two
                // are equal; a missing hash on either side makes it be sent again as updated.
                if (oldHashValue != null && newHashValue != null && oldHashValue.equals(newHashValue)) {
                    // ファイルが変わっていない場合
                    continue;
                } else {
                    // ファイルが更新されている場合
                    addedFiles.put(addedFile);
                }
            }
        }

        // 削除対象となるファイルを計算
        JSONArray removedFiles = new JSONArray();
        // Each remaining old name is reported as a fresh object holding only its "file" field; the
        // rest of the old entry is not copied.
        for (String removedFile: fromFiles.keySet()) {
            JSONObject jsonRemovedFile = new JSONObject();
            try {
                jsonRemovedFile.put("file", removedFile);
                removedFiles.put(jsonRemovedFile);
            } catch (JSONException e) {
                throw new IllegalArgumentException();
            }
        }

        // 差分JSONを作成
        JSONObject diff = new JSONObject();
        try {
            diff.put("files", addedFiles);
            diff.put("removed_files", removedFiles);
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }

        return diff.toString();
    }

    /**
     * Indexes the "files" array by each element's "file" string; org.json's getJSONArray,
     * getJSONObject and getString throw JSONException when a key is missing or an element has the
     * wrong type.
     */
    private static Map<String, JSONObject> parseFileMap(String originJson) throws JSONException {
        JSONObject json = new JSONObject(originJson);
        JSONArray files = json.getJSONArray("files");
        if (files == null) {
            throw new JSONException("");
        }

        Map<String, JSONObject> fileMap = new HashMap<String, JSONObject>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject fileObj = files.getJSONObject(i);
            // When two elements share a file name, the later one overwrites the earlier, so
            // duplicates collapse into one entry.
            fileMap.put(fileObj.getString("file"), fileObj);
        }

        return fileMap;
    }
}
