/*
 * Static helpers that fetch master data, schedules and glob search results by building a request
 * path and sending it through SakashoRequest to the caller's handler. String and array arguments
 * are checked by Validate first; a failed check sends ILLEGAL_ARGUMENT and no request. Single
 * names are encoded with ArrayJoiner.encodeUrlPart, while lists of ids are joined with commas by
 * ArrayJoiner.joinWith.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * マスター関連のAPI
 * 
 */
public class MasterApi {
  private static final String TAG = MasterApi.class.getSimpleName();

  private MasterApi() {
  }

  /**
   * 複数のマスターデータを取得します。
   * 
   * @param masterIds マスター名の配列
   * @param callback 結果を受け取るコールバック
   */
  public static void getMastersByIds(
      final String[] masterIds, final ResponseHandler callback) {
    try {
      Validate.requireNonEmptyStrings(masterIds);
    } catch (IllegalArgumentException exception) {
      ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
      return;
    }

    final StringBuilder builder = new StringBuilder();
    // All ids go into one path segment joined by ",", so a single request covers every requested
    // master.
    builder.append("/v2/master/").append(ArrayJoiner.joinWith(masterIds, ","));

    new SakashoRequest()
        .setApiPath(builder.toString())
        .send(new CookedResponseDelegate(callback));
  }

  /**
   * マスターデータを取得します。
   * 
   * @param masterName マスター名(string)。
   * @param version バージョン
   * @param callback 結果を受け取るコールバック
   */
  public static void getMaster(
      final String masterName, final int version, final ResponseHandler callback) {
    try {
      Validate.requireNonEmpty(masterName);
    } catch (IllegalArgumentException exception) {
      ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
      return;
    }

    // version is not checked, so any int, including a negative one, is placed in the path after
    // the encoded name.
    final StringBuilder builder = new StringBuilder();
    builder.append("/v2/master");
    builder.append('/').append(ArrayJoiner.encodeUrlPart(masterName));
    builder.append('/').append(version);
    new SakashoRequest()
        .setApiPath(builder.toString())
        .send(new CookedResponseDelegate(callback));
  }

  /**
   * 指定したバージョンのマスターデータを取得します。バージョンはカンマ区切りで送られます。
   * 
   * @param masterName マスター名
   * @param version バージョンの配列
   * @param callback 結果を受け取るコールバック
   */
  public static void getMastersByVersions(
      String masterName, int[] version, final ResponseHandler callback) {
    try {
      Validate.requireNonEmpty(masterName);
      Validate.requireNonEmptyInts(version);
    } catch (IllegalArgumentException exception) {
      ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
      return;
    }
    final StringBuilder builder = new StringBuilder();
    builder.append("/v3/master");
    builder.append('/').append(ArrayJoiner.encodeUrlPart(masterName)).append('/');
    // Writes the versions separated by commas, with no trailing comma. For example, {3, 5, 7}
    // gives /v3/master/<name>/3,5,7, and a single version gives just that number.
    for (int i = 0; i < version.length; ++i) {
      if (i > 0) {
        builder.append(',');
      }
      builder.append(version[i]);
    }

    new SakashoRequest()
        .setApiPath(builder.toString())
        .send(new CookedResponseDelegate(callback));
  }

  /**
   * スケジュールを取得します。id を指定した場合は label として渡します。
   * 
   * @param id ラベル(nullの場合は指定しない)
   * @param callback 結果を受け取るコールバック
   */
  public static void getSchedules(Integer id, final ResponseHandler callback) {
    StringBuilder builder = new StringBuilder();
    builder.append("/v1/schedules");
    // With no id the label parameter is left out completely, rather than sent empty.
    if (id != null) {
      builder.append("?label=").append(id);
    }

    new SakashoRequest()
        .setApiPath(builder.toString())
        .send(new CookedResponseDelegate(callback));
  }

  /**
   * Sends the checked query, encoded, as the q parameter to /v1/masters_with_glob.
   */
  public static void searchMasters(final String query, final ResponseHandler callback) {
    try {
      Validate.requireNonEmpty(query);
    } catch (IllegalArgumentException exception) {
      ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
      return;
    }

    final StringBuilder builder = new StringBuilder();
    builder.append("/v1/masters_with_glob?q=").append(ArrayJoiner.encodeUrlPart(query));

    new SakashoRequest()
        .setApiPath(builder.toString())
        .send(new CookedResponseDelegate(callback));
  }
}
