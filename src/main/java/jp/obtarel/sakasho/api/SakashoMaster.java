package jp.obtarel.sakasho.api;

import unnamed.MasterApi;
import unnamed.ApiCallbackAdapter;

/**
 * Sakasho Master API Class.<br/>
 */
public class SakashoMaster {
    /**
     * Static entry points only, so the class is never instantiated.
     */
    private SakashoMaster() {
    }

    /**
     * Get Master List
     *
     * @param names      Master names
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getMasters(
        String[] names,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        // The id is taken first so the returned context and the callback adapter share it. The
        // response arrives later through the callbacks, not through the returned context.
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // The master names are passed unchanged to the ids-based lookup.
        MasterApi.getMastersByIds(names, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }


    /**
     * Get Master record
     *
     * @param name       Master name
     * @param id         Record ID
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getMasterRecord(
        String name,
        int id,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        MasterApi.getMaster(name, id, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * This is the shared path for both public schedule overloads. A null label sends the request
     * without a label value; the int overload boxes its value.
     */
    private static SakashoAPICallContext getDistributionSchedulesByLabel(
        Integer label,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        MasterApi.getSchedules(label, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }


    /**
     * Get Master Distribution Schedules
     *
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getDistributionSchedules(
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        // The null label selects the unfiltered form of the schedule request.
        return getDistributionSchedulesByLabel(null, onSuccess, onError);
    }

    /**
     * Get Master Distribution Schedules
     *
     * @param label      Label ID
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getDistributionSchedules(
        int label,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        return getDistributionSchedulesByLabel(label, onSuccess, onError);
    }


    /**
     * Get Master Records of specified IDs
     *
     * @param name       Master name
     * @param ids        Record IDs
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getMasterRecords(
        String name,
        int[] ids,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // The record ids go to the versions-based call exactly as given; no filtering or
        // deduplication happens here.
        MasterApi.getMastersByVersions(name, ids, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }


    /**
     * Master search
     *
     * @param query      Glob pattern
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getMastersWithGlob(
        String query,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // The glob query is forwarded as is and is not checked or escaped on this side.
        MasterApi.searchMasters(query, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

}
