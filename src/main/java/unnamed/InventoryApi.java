package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * Static request builders for inventories. Each method sends at most one request, and every
 * outcome, including argument errors, is reported through the given callback.
 */
public final class InventoryApi
{
    /**
     * Obtain inventory list.
     *
     * @param page page to be displayed.
     * @param itemsPerPage the number of inventory to be displayed in a page.
     * @param onlyUnreceived if a return value of this method includes received inventory or not.
     * @param typeId inventory type, used when typeIds is null or empty.
     * @param typeIds array of inventory type ids.
     * @param callback callback.
     */
    public static void listInventories(int page, int itemsPerPage, boolean onlyUnreceived, int typeId,
            int[] typeIds, ResponseHandler callback)
    {
    	StringBuilder api = new StringBuilder();
    	api.append("/v1/inventories");
    	api.append("?page=").append(page);
    	api.append("&ipp=").append(itemsPerPage);
    	
    	// A non-empty typeIds always takes priority over typeId. A negative typeId with no typeIds
    	// sends no type filter at all. For example, typeIds {3,5} appends "&type=3,5".
    	if(typeIds != null && typeIds.length > 0) {
    		String join = Utf8Codec.joinInts(typeIds, ",");
    		api.append("&type=").append(join);
        } else if(typeId >= 0) {
        	api.append("&type=").append(typeId);
        }
    	
    	// Only the false case is written to the query. True leaves the parameter out entirely.
    	if(!onlyUnreceived) {
    		api.append("&only_unreceived=false");
    	}
    	
    	SakashoRequest request = new SakashoRequest();
    	request
	    	.setApiPath(api.toString())
	    	.send(new CookedResponseDelegate(callback));
    }
    

    /**
     * Obtain inventory list.
     *
     * @param ids array to be obtained inventory id.
     * @param callback callback.
     */
    public static void fetchInventories(int[] ids, ResponseHandler callback)
    {
        final StringBuilder api = new StringBuilder();
        try {
            // A rejected ids array ends with ILLEGAL_ARGUMENT and no request is sent.
            Validate.requireNonEmptyInts(ids);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        api.append("/v1/inventories/");
        // Ids are comma-joined into the path, so {4,9} gives "/v1/inventories/4,9".
        for (int i = 0; i < ids.length; i++) {
            if(i > 0) {
                api.append(',');
            }
            api.append(ids[i]);
        }

        final SakashoRequest request = new SakashoRequest();
        request
            .setApiPath(api.toString())
            .send(new CookedResponseDelegate(callback));
    }

    /**
     * Obtain inventory list for standalone games.
     *
     * @param ids array to be obtained inventory id.
     * @param callback callback.
     */
    public static void fetchInventoriesIfStandalone(int[] ids, ResponseHandler callback) {
        // The platform check runs before argument validation, so on Mobage this error is reported
        // even for bad ids.
        if (SakashoSystem.dependsOnMobage()) {
            ErrorSender.sendErrorCode(callback, ApiError.UNSUPPORTED_API_CALLED, null);
            return;
        }

        try {
            Validate.requireNonEmptyInts(ids);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        final StringBuilder api = new StringBuilder();
        api.append("/v1/inventories/");
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                api.append(',');
            }
            api.append(ids[i]);
        }

        final SakashoRequest request = new SakashoRequest();
        request.setApiPath(api.toString()).setHttpMethod(2).send(new CookedResponseDelegate(callback));
    }
    
}
