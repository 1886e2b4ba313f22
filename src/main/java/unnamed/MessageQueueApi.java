package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message delivery system API.
 * 
 */
public final class MessageQueueApi
{
    /**
     * Fetch message queue list.
     *
     * @param label label id or null.
     * @param itemsPerPage the number of message to be displayed in a page.
     * @param callback callback.
     */
    public static void listMessageQueues(Integer label, int itemsPerPage, ResponseHandler callback)
    {
        // ipp is always sent. The label is added only when non-null, so a label of 0 is still
        // sent.
        StringBuilder api = new StringBuilder();
        api.append("/v1/message_queues");
        api.append("?ipp=").append(itemsPerPage);
        
        if(label != null) {
        	api.append("&label=").append(label);
        }
        
        SakashoRequest request = new SakashoRequest();
        request
        	.setApiPath(api.toString())
        	.send(new CookedResponseDelegate(callback));
    }

    /**
     * Create message queue.
     *
     * @param recipientIds ids to be sent.
     * @param messageJsonString json data of message to be transferred.
     * @param label labels of message to be transferred or null.
     * @param expiredAt date and time of data expiration.
     * @param isServerDelete message not be removed automatically.
     * @param callback callback.
     */
    public static void createMessageQueue(int[] recipientIds, String messageJsonString, Integer label,
            String expiredAt, boolean isServerDelete, ResponseHandler callback)
    {
    	JSONObject jsonObject = new JSONObject();
    	JSONArray recipientIdsArray = new JSONArray();
    	
    	JSONObject jsonMessage;
    	try {
    		// The message must parse as a JSON object. A failure reports MESSAGE_JSON_PARSE_ERROR
    		// before anything else is built.
    		jsonMessage = new JSONObject(messageJsonString);
		} catch (JSONException e) {
			ErrorSender.sendErrorCode(callback, ApiError.MESSAGE_JSON_PARSE_ERROR, null);
			return;
		}
    	
    	try {
	    	for (int i = 0; i < recipientIds.length; i++) {
	    		recipientIdsArray.put(recipientIds[i]);
	    	}
	    	jsonObject.put("player_ids", recipientIdsArray);
	    	jsonObject.put("message", jsonMessage);
	    	
	    	if(label != null) {
	    		jsonObject.put("label", label.intValue());
	    	}
	    	
	    	jsonObject.put("expired_at", expiredAt);
	    	// Resulting body:
	    	// {"player_ids":[...],"message":{...},"label":n,"expired_at":...,"server_delete_flag":bool},
	    	// where "label" appears only when given.
	    	jsonObject.put("server_delete_flag", isServerDelete);
    	} catch(JSONException e) {
    		ErrorSender.sendErrorMessage(callback, "Can't build json object: " + e.getMessage());
    		return;
    	}
    	
        new SakashoRequest()
        	.setApiPath("/v1/message_queues")
        	.setHttpMethod(1)
        	.setRequestBody(new CookedRequestBody(jsonObject.toString()))
        	.send(new CookedResponseDelegate(callback));
    }
    
    /**
     * Transfer message to other player (the specified number).
     *
     * @param recipientIds ids to be sent.
     * @param messageJsonString json data of message to be transferred.
     * @param label labels of message to be transferred or null.
     * @param expiredAt date and time of data expiration.
     * @param isServerDelete message not be removed automatically.
     * @param ownerIds id of owners.
     * @param playerSaveDataJsonString json data of player save.
     * @param cdrfToken cdrf token.
     * @param callback callback.
     */
    public static void sendMessageToPlayers(final int[] recipientIds, final String messageJsonString, final Integer label,
            final String expiredAt, final boolean isServerDelete, final String[] ownerIds, final String playerSaveDataJsonString,
            final String cdrfToken, final ResponseHandler callback)
    {
    	try {
    		// Only ownerIds is validated here. recipientIds goes straight into the body loop
    		// below.
    		Validate.requireNonEmptyStrings(ownerIds);
		} catch(IllegalArgumentException e) {
			ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
    		return;
		}
		
    	JSONObject jsonObject = new JSONObject();
    	JSONArray recipientIdsArray = new JSONArray();
    	
    	JSONObject jsonMessage;
    	try {
    		// Parse order decides which error is reported: the message is checked first, then the
    		// player save data.
    		jsonMessage = new JSONObject(messageJsonString);
		} catch (JSONException e) {
			ErrorSender.sendErrorCode(callback, ApiError.MESSAGE_JSON_PARSE_ERROR, null);
			return;
		}
    	
    	JSONObject jsonPlayerSaveData;
    	try {
    		jsonPlayerSaveData = new JSONObject(playerSaveDataJsonString);
		} catch (JSONException e) {
			ErrorSender.sendErrorCode(callback, ApiError.PLAYER_DATA_JSON_PARSE_ERROR, null);
			return;
		}
    	
    	try {
	    	for (int i = 0; i < recipientIds.length; i++) {
	    		recipientIdsArray.put(recipientIds[i]);
	    	}
	    	jsonObject.put("player_ids", recipientIdsArray);
	    	jsonObject.put("message", jsonMessage);
	    	if(label != null) {
	    		jsonObject.put("label", label.intValue());
	    	}
	    	jsonObject.put("expired_at", expiredAt);
	    	jsonObject.put("server_delete_flag", isServerDelete);
	    	// The save data is embedded as a nested object next to the message fields.
	    	jsonObject.put("player_save_data", jsonPlayerSaveData);
    	} catch(JSONException e) {
    		ErrorSender.sendErrorMessage(callback, "Can't build json object: " + e.getMessage());
    		return;
    	}
    	
        // Owner ids are encoded and comma-joined, so {a,b} gives
        // "/v1/player/<a>,<b>/message_queues/send?dont_delete=true" using their encoded forms.
        StringBuilder path = new StringBuilder();
        path.append("/v1/player");
        for (int i = 0; i < ownerIds.length; ++i) {
            if (i == 0) {
                path.append("/").append(Encoder.encode(ownerIds[i]));
            } else {
                path.append(",").append(Encoder.encode(ownerIds[i]));
            }
        }
        path
	        .append("/message_queues/send").append("?dont_delete=true");
        
        SakashoRequest request = new SakashoRequest();
        // The cdrf token travels with this request together with the JSON body.
        request
        	.setApiPath(path.toString())
        	.setCdrfToken(cdrfToken)
        	.setHttpMethod(2)
        	.setRequestBody(new CookedRequestBody(jsonObject.toString()))
        	.send(new CookedResponseDelegate(callback));
    }
    
    /**
     * Deletes message queues of the current player.
     *
     * @param messageIds Message ID array.
     * @param callback callback.
     */
    public static void deleteMessageQueues(int[] messageIds, ResponseHandler callback)
    {
    	
    	try {
    		// Validated ids are joined into the path, so {7,8} gives "/v1/message_queues/7,8".
    		Validate.requireNonEmptyInts(messageIds);
    	} catch(IllegalArgumentException e) {
			ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
			return;
    	}
    	
    	StringBuilder path = new StringBuilder();
        path.append("/v1/message_queues");
        for (int i = 0; i < messageIds.length; ++i) {
            if (i == 0) {
                path.append("/").append(messageIds[i]);
            } else {
                path.append(",").append(messageIds[i]);
            }
        }

    	SakashoRequest request = new SakashoRequest();
        request
        	.setApiPath(path.toString())
        	.setHttpMethod(3)
        	.send(new CookedResponseDelegate(callback));
    }

    /**
     * Deletes a message queue.
     *
     * @param messageIds    Message ID array.
     * @param ownerIds      Owner ID array.
     * @param playerSaveDataJsonString json data of player save.
     * @param cdrfToken     CDRF to use.
     * @param callback      callback.
     */
    public static void deletePlayerMessageQueues(final int[] messageIds, final String[] ownerIds, final String playerSaveDataJsonString, final String cdrfToken, final ResponseHandler callback)
    {
    	try {
    		// Both arrays must pass validation. If either fails, ILLEGAL_ARGUMENT is reported and
    		// nothing is sent.
    		Validate.requireNonEmptyInts(messageIds);
    		Validate.requireNonEmptyStrings(ownerIds);
    	} catch(IllegalArgumentException e) {
			ErrorSender.sendErrorCode(callback, ApiError.ILLEGAL_ARGUMENT, null);
    		return;
		}

        JSONObject jsonObject;
        try {
            // The parsed save data becomes the whole request body, re-serialized from the parsed
            // object.
            jsonObject = new JSONObject(playerSaveDataJsonString);
        } catch (JSONException e) {
            ErrorSender.sendErrorCode(callback, ApiError.PLAYER_DATA_JSON_PARSE_ERROR, null);
            return;
        }

        StringBuilder path = new StringBuilder();
        path.append("/v1/player");
        for (int i = 0; i < ownerIds.length; ++i) {
            if (i == 0) {
                path.append("/").append(Encoder.encode(ownerIds[i]));
            } else {
                path.append(",").append(Encoder.encode(ownerIds[i]));
            }
        }
        // Message ids follow the owner segment. Owners {a} with messages {7,8} give
        // "/v1/player/<a>/message_queues/7,8?dont_delete=true".
        path.append("/message_queues");
        for (int i = 0; i < messageIds.length; ++i) {
            if (i == 0) {
                path.append("/").append(messageIds[i]);
            } else {
                path.append(",").append(messageIds[i]);
            }
        }
        path.append("?dont_delete=true");

        SakashoRequest request = new SakashoRequest();
        request
            .setApiPath(path.toString())
            .setCdrfToken(cdrfToken)
            .setHttpMethod(2)
            .setRequestBody(new CookedRequestBody(jsonObject.toString()))
            .send(new CookedResponseDelegate(callback));
    }

}
