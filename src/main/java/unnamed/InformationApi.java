package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * Provides access to fetch system information
 */
public final class InformationApi {

  /**
   * Fetches a list of information.
   *
   */
  public static void listInformation(int page, int ipp, ResponseHandler callback) {
    // /v1/information?page={page_index}&ipp={items_per_page}
    StringBuilder sb = new StringBuilder();
    sb.append("/v1/information");

    // page and ipp are sent as given, with no range check. Example: page 1 and ipp 10 give
    // "/v1/information?page=1&ipp=10".
    sb.append("?page=").append(page);
    sb.append("&ipp=").append(ipp);

    new SakashoRequest()
        .setApiPath(sb.toString())
        .send(new CookedResponseDelegate(callback));
  }

  /**
   * Fetches the information specified by a given id.
   *
   */
  public static void getInformation(int informationId, ResponseHandler callback) {
    // /v1/information/{information_id}
    StringBuilder sb = new StringBuilder();
    sb.append("/v1/information");

    // Example: id 42 gives "/v1/information/42".
    sb.append('/').append(informationId);

    new SakashoRequest()
        .setApiPath(sb.toString())
        .send(new CookedResponseDelegate(callback));
  }
}
