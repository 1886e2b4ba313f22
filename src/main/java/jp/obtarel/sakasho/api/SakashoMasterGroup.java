package jp.obtarel.sakasho.api;

import unnamed.MasterGroupApi;
import unnamed.ApiCallbackAdapter;

/**
 * Sakasho Master Group API Class.<br/>
 */
public class SakashoMasterGroup {
    /**
     * Static entry points only, so the class is never instantiated.
     */
    private SakashoMasterGroup() {
    }

    /**
     * Get Master Groups
     *
     * @param onSuccess Callback on success
     * @param onError   Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getMasterGroups(
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        // The request id is shared by the returned context and the callback adapter, so the
        // callback can be matched to this call.
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        MasterGroupApi.getMasterGroups(new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Get Master Group
     *
     * @param masterGroupNames Names of Master Groups
     * @param onSuccess        Callback on success
     * @param onError          Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getMasterGroupRecords(
        String[] masterGroupNames,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // The group names are forwarded unchanged to the ids-based group lookup.
        MasterGroupApi.getMasterGroupsByIds(masterGroupNames, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }
}
