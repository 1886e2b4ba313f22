package jp.obtarel.sakasho.api;

import unnamed.ApiError;
import unnamed.ErrorSender;
import unnamed.MessageQueueApi;
import unnamed.ApiCallbackAdapter;

/**
 * SakashoMessageQueue　Class of message queue.<br/>
 */
public class SakashoMessageQueue {
    /**
     * Static entry points only, so the class is never instantiated.
     */
    private SakashoMessageQueue() {
    }

    /**
     * Acquire a Queue Message
     *
     * @param ipp        　Number of messages to be acquired
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getMessageQueues(int ipp, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        // A freshly created criteria is never null, so the ILLEGAL_ARGUMENT branch of the criteria
        // overload cannot fire from here.
        return getMessageQueues(new SakashoMessageCriteria(), ipp, onSuccess, onError);
    }

    /**
     * Queue Message Transmission
     *
     * @param playerIds        　Player IDs of the receivers of the message
     * @param message          　Message msg
     * @param expiredAt        　Queue expiration date
     * @param serverDeleteFlag 　Server Dump flag
     * @param onSuccess        Callback on success
     * @param onError          Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext sendMessageQueues(
        int[] playerIds,
        String message,
        String expiredAt,
        boolean serverDeleteFlag,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        // The null matches the Integer label parameter, so this resolves to the labelled overload
        // and sends no label.
        return sendMessageQueues(playerIds, message, null, expiredAt, serverDeleteFlag, onSuccess, onError);
    }

    /**
     * Send message/Send player save data/Conditionless Lock
     *
     * @param playerIds        　Player IDs of the receivers of the message
     * @param message          　Message msg
     * @param expiredAt        　Queue expiration date
     * @param serverDeleteFlag 　Server Dump flag
     * @param names            　Names
     * @param playerSaveData   　Save data
     * @param onSuccess        Callback on success
     * @param onError          Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext sendMessageQueuesAndSave(
        int[] playerIds,
        String message,
        String expiredAt,
        boolean serverDeleteFlag,
        String[] names,
        String playerSaveData,
        String token,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        // Sends no label but forwards the caller's token, which may be null.
        return sendMessageQueuesAndSaveWithLabel(playerIds, message, null, expiredAt, serverDeleteFlag, names, playerSaveData, token, onSuccess, onError);
    }

    /**
     * Send message/Send player save data/Conditionless Lock
     *
     * @param playerIds        　Player IDs of the receivers of the message
     * @param message          　Message msg
     * @param expiredAt        　Queue expiration date
     * @param serverDeleteFlag 　Server Dump flag
     * @param names            　Names
     * @param playerSaveData   　Save data
     * @param onSuccess        Callback on success
     * @param onError          Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext sendMessageQueuesAndSave(
        int[] playerIds,
        String message,
        String expiredAt,
        boolean serverDeleteFlag,
        String[] names,
        String playerSaveData,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        // Sends both the label and the token as null. Callers that need a token must use the
        // overload that takes one.
        return sendMessageQueuesAndSaveWithLabel(playerIds, message, null, expiredAt, serverDeleteFlag, names, playerSaveData, null, onSuccess, onError);
    }

    /**
     * Acquired queue message deletion
     *
     * @param ids       Acquired queue message ID list
     * @param onSuccess Callback on success
     * @param onError   Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext deleteMessageQueues(
        int[] ids,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        // The request id is shared by the context and the adapter so the result can be matched to
        // this call.
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        MessageQueueApi.deleteMessageQueues(ids, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Delete the queue message/Send player save data/Conditionless Lock
     *
     * @param ids            　Acquired queue message ID list
     * @param names            　Names
     * @param playerSaveData   　Save data
     * @param onSuccess        Callback on success
     * @param onError          Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext deleteMessageQueuesAndSave(
        int[] ids,
        String[] names,
        String playerSaveData,
        String token,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // Deleting messages and saving player data go out as one request, together with the
        // optional token.
        MessageQueueApi.deletePlayerMessageQueues(ids, names, playerSaveData, token, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }

    /**
     * Delete queue messages/Send player save data/Conditionless Lock
     *
     * @param ids        　Acquired queue message ID list
     * @param names            　Names
     * @param playerSaveData   　Save data
     * @param onSuccess        Callback on success
     * @param onError          Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext deleteMessageQueuesAndSave(
        int[] ids,
        String[] names,
        String playerSaveData,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        // Same as the token overload, with the token passed as null.
        return deleteMessageQueuesAndSave(ids, names, playerSaveData, null, onSuccess, onError);
    }

    /**
     * Acquire a Queue Message
     *
     * @param criteria   Criteria
     * @param ipp        　Number of messages to be acquired
     * @param onSuccess  Callback on success
     * @param onError    Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext getMessageQueues(SakashoMessageCriteria criteria, int ipp, SakashoSystem.OnSuccess onSuccess, SakashoSystem.OnError onError) {
        // The id and the adapter are created before the argument check, so even a rejected call
        // reports through the same callback and request id.
        final int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        final SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        ApiCallbackAdapter listener = new ApiCallbackAdapter(onSuccess, onError, requestId);
        if (criteria == null) {
            // A null criteria never reaches the server. The error is delivered to onError with
            // ILLEGAL_ARGUMENT, and the context is still returned.
            ErrorSender.sendErrorCode(listener, ApiError.ILLEGAL_ARGUMENT, null);
        } else {
            // Only the label is read from the criteria. ipp is forwarded without a range check.
            MessageQueueApi.listMessageQueues(criteria.getLabel(), ipp, listener);
        }
        return ctx;
    }


    /**
     * Queue Message Transmission
     *
     * @param playerIds        　Player IDs of the receivers of the message
     * @param message          　Message msg
     * @param expiredAt        　Queue expiration date
     * @param serverDeleteFlag 　Server Dump flag
     * @param onSuccess        Callback on success
     * @param onError          Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext sendMessageQueues(
        int[] playerIds,
        String message,
        Integer label,
        String expiredAt,
        boolean serverDeleteFlag,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        // This path carries only the message and has no save data or token. The save variants use
        // sendMessageToPlayers instead.
        MessageQueueApi.createMessageQueue(playerIds, message, label, expiredAt, serverDeleteFlag, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }


    /**
     * Send message/Send player save data/Conditionless Lock
     *
     * @param playerIds        　Player IDs of the receivers of the message
     * @param message          　Message msg
     * @param expiredAt        　Queue expiration date
     * @param serverDeleteFlag 　Server Dump flag
     * @param names            　Names
     * @param playerSaveData   　Save data
     * @param onSuccess        Callback on success
     * @param onError          Callback on error
     * @return Processing the request.
     */
    public static SakashoAPICallContext sendMessageQueuesAndSave(
        int[] playerIds,
        String message,
        Integer label,
        String expiredAt,
        boolean serverDeleteFlag,
        String[] names,
        String playerSaveData,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        // Forwards the caller's label, which may be null, and sends the token as null.
        return sendMessageQueuesAndSaveWithLabel(playerIds, message, label, expiredAt, serverDeleteFlag, names, playerSaveData, null, onSuccess, onError);
    }

    /**
     * All "AndSave" send variants end here. The label and token may each be null, and one request
     * carries both the message and the save data.
     */
    private static SakashoAPICallContext sendMessageQueuesAndSaveWithLabel(
        int[] playerIds,
        String message,
        Integer label,
        String expiredAt,
        boolean serverDeleteFlag,
        String[] names,
        String playerSaveData,
        String token,
        SakashoSystem.OnSuccess onSuccess,
        SakashoSystem.OnError onError
    ) {
        // A fresh request id is drawn for each call, so the returned context identifies this send
        // only.
        int requestId = jp.obtarel.sakasho.core.SakashoSystem.nextRequestId();
        SakashoAPICallContext ctx = new SakashoAPICallContext(requestId);
        MessageQueueApi.sendMessageToPlayers(playerIds, message, label, expiredAt, serverDeleteFlag, names, playerSaveData, token, new ApiCallbackAdapter(onSuccess, onError, requestId));
        return ctx;
    }
}
