package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * Login bonus control API.
 * 
 */
public final class LoginBonusApi
{
	/**
	 * Obtain list of login bonus statuses for current player.
	 * 
	 * @param page page to display
	 * @param itemsPerPage the amount of entries to display per page
	 * @param callback callback.
	 */
	public static void listLoginBonuses(int page, int itemsPerPage, ResponseHandler callback)
	{
		// Page and ipp are always sent as given, with no range check here.
		StringBuilder api = new StringBuilder();
		api.append("/v1/login_bonuses");
    	api.append("?page=").append(page);
    	api.append("&ipp=").append(itemsPerPage);
    	
    	SakashoRequest request = new SakashoRequest();
    	request
	    	.setApiPath(api.toString())
	    	.send(new CookedResponseDelegate(callback));
	}
	
	/**
	 * Obtain login bonus status information for current player.
	 * 
	 * @param idx login bonus index
	 * @param startFromHead whether to start from the head.
	 * @param page page to display
	 * @param itemsPerPage the amount of entries to display per page
	 * @param callback callback.
	 */
	public static void getLoginBonus(int idx, boolean startFromHead, int page, int itemsPerPage, ResponseHandler callback)
	{
		StringBuilder api = new StringBuilder();
		api
			.append("/v1/login_bonuses")
			.append('/').append(idx);
		// The query follows the index segment. For idx 2, page 1 and ipp 20 the path is
		// "/v1/login_bonuses/2?page=1&ipp=20".
		api.append("?page=").append(page);
		api.append("&ipp=").append(itemsPerPage);
		
		// "start=head" is added only when true. False omits the parameter.
		if(startFromHead) {
			api.append("&start=head");
		}

		SakashoRequest request = new SakashoRequest();
        request
            .setApiPath(api.toString())
            .send(new CookedResponseDelegate(callback));
	}

	/**
	 * Obtain information on available login bonuses.
	 * 
	 * @param callback callback.
	 */
	public static void fetchLoginBonuses(ResponseHandler callback)
	{
	    // This uses the same path as listLoginBonuses, but with a different HTTP method setting
	    // and no paging query.
	    SakashoRequest request = new SakashoRequest();
	    request
	    	.setApiPath("/v1/login_bonuses")
	    	.setHttpMethod(1)
	    	.send(new CookedResponseDelegate(callback));
	}

	/**
	 * Obtain information on login bonuses for current player.
	 * 
	 * @param ids id array
	 * @param callback callback.
	 */
	public static void fetchLoginBonusStatuses(int[] ids, ResponseHandler callback)
	{
		final StringBuilder api = new StringBuilder();
		try {
			// An empty or rejected ids array yields ILLEGAL_ARGUMENT and no request is sent.
			Validate.requireNonEmptyInts(ids);
		} catch(IllegalArgumentException e) {
			ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
			return;
		}

		api.append("/v1/login_bonuses/");
		for(int i = 0; i < ids.length; i++) {
			if(i > 0) {
				api.append(',');
			}
			api.append(ids[i]);
		}
		// The suffix follows the joined ids, so {1,2} gives "/v1/login_bonuses/1,2/status".
		api.append("/status");
		
	    SakashoRequest request = new SakashoRequest();
	    request
	        .setApiPath(api.toString())
	        .send(new CookedResponseDelegate(callback));
	}

	/**
	 * Attempt to receive login bonuses for current player.
	 * 
	 * @param ids login bonus id array
	 * @param callback callback.
	 */
	public static void receiveLoginBonuses(int[] ids, ResponseHandler callback)
	{
		final StringBuilder api = new StringBuilder();
		try {
			Validate.requireNonEmptyInts(ids);
		} catch(IllegalArgumentException e) {
			ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
			return;
		}

		// This is the same joined path as the status call, without "/status", and sent with
		// another method setting.
		api.append("/v1/login_bonuses/");
		for(int i = 0; i < ids.length; i++) {
			if(i > 0) {
				api.append(',');
			}
			api.append(ids[i]);
		}
		
		SakashoRequest request = new SakashoRequest();
		request
            .setApiPath(api.toString())
            .setHttpMethod(1)
            .send(new CookedResponseDelegate(callback));
	}
}
