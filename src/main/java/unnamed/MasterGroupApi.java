/*
 * Fetches master groups, either all of them or a chosen set by id, through SakashoRequest. Results
 * reach the caller's handler through CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * マスターグループ関連のAPI
 * 
 */
public class MasterGroupApi {
  private static final String TAG = MasterGroupApi.class.getSimpleName();

  private MasterGroupApi() {
  }

  /**
   * マスターグループの一覧を取得します。
   */
  public static void getMasterGroups(final ResponseHandler callback) {
    new SakashoRequest()
        .setApiPath("/v1/master_groups")
        .send(new CookedResponseDelegate(callback));
  }

  /**
   * 指定したIDのマスターグループを取得します。
   */
  public static void getMasterGroupsByIds(
      final String[] masterGroupIds, final ResponseHandler callback) {
    // An IllegalArgumentException from the id check is reported as ILLEGAL_ARGUMENT, and nothing
    // is sent.
    try {
      Validate.requireNonEmptyStrings(masterGroupIds);
    } catch (IllegalArgumentException exception) {
      ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
      return;
    }
    final StringBuilder builder = new StringBuilder();
    // The ids become one comma-joined path segment after /v1/master_groups/.
    builder.append("/v1/master_groups").append('/').append(ArrayJoiner.joinWith(masterGroupIds, ","));

    new SakashoRequest()
        .setApiPath(builder.toString())
        .send(new CookedResponseDelegate(callback));
  }
}
