package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * スレッド掲示板をつかさどる APIs.
 */
public class BbsApi {
    /**
     * Static helpers only. Every public method reports bad input through the handler and sends
     * nothing in that case.
     */
    private BbsApi() {}

    private static final String TAG = BbsApi.class.getSimpleName();

    /**
     * Zero is accepted and only negative ids fail. Whether the id exists is for the server to
     * decide.
     */
    private static boolean isValidThreadId(final int threadId) {
        return threadId >= 0;
    }

    /**
     * Mark type codes follow the same rule: zero and up pass.
     */
    private static boolean isValidMarkValue(final int v) {
        return v >= 0;
    }

    /**
     * Builds "/v1/bbs/threads/{threadId}". For example, 42 gives "/v1/bbs/threads/42". The builder
     * is returned open so callers can append a query or sub-path. A negative id throws
     * IllegalArgumentException, which every caller turns into ILLEGAL_ARGUMENT on the handler.
     */
    private static StringBuilder threadPath(final int threadId) throws IllegalArgumentException {
        if (!isValidThreadId(threadId)) {
            throw new IllegalArgumentException();
        }
        return new StringBuilder()
                .append("/v1/bbs")
                .append("/threads/").append(threadId);
    }

    /**
     * Builds "/v1/bbs/threads/{threadId}/comments/{postId}". For example, (42, 7) gives
     * "/v1/bbs/threads/42/comments/7". A negative value for either id throws
     * IllegalArgumentException.
     */
    private static StringBuilder commentPath(final int threadId, final int postId) throws IllegalArgumentException {
        boolean validPostId = postId >= 0;
        if (!isValidThreadId(threadId) || !validPostId) {
            throw new IllegalArgumentException();
        }
        return new StringBuilder()
                .append("/v1/bbs")
                .append("/threads/").append(threadId)
                .append("/comments/").append(postId);
    }

    /**
     * Return comment.
     * @param threadId Thread Id
     * @param commentId Comment Id
     * @param responseHandler Response Handler
     */
    public static void getComment(final int threadId, final int commentId, final ResponseHandler responseHandler) {
        // Invalid ids end in ILLEGAL_ARGUMENT before any request is built.
        StringBuilder sb;
        try {
            sb = commentPath(threadId, commentId);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        new SakashoRequest()
                .setApiPath(sb.toString())
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * Return comments.
     * @param threadId Thread Id
     * @param userId Writer's user Id (0 == "No filter by writer")
     * @param excludingDeletedAtComment Whether to exclude deleted comments
     * @param sortOrder Sort order (0: DESC, 1: ASC)
     * @param page Page number
     * @param itemPP Number of items per page
     * @param responseHandler Response Handler
     */
    public static void getComments(final int threadId,
                                   final int userId,
                                   final boolean excludingDeletedAtComment,
                                   final int sortOrder,
                                   final int page,
                                   final int itemPP,
                                   final ResponseHandler responseHandler) {
        // Query order is page, ipp, sort_order, then the optional writer_id and exclude_deleted.
        // For example, thread 42, page 1, itemPP 20, sortOrder 0, userId 0, false gives
        // "/v1/bbs/threads/42?page=1&ipp=20&sort_order=desc". page and itemPP are not
        // range-checked.
        StringBuilder sb;
        try {
            sb = threadPath(threadId);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        sb.append("?page=").append(page)
          .append("&ipp=").append(itemPP)
          .append("&sort_order=");
        if (sortOrder == 0) {
            sb.append("desc");
        } else if (sortOrder == 1) {
            sb.append("asc");
        } else {
            // Any sortOrder other than 0 or 1 aborts. The partly built path is dropped and nothing
            // is sent.
            ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        // 0 means no writer filter, so a writer id of 0 cannot be filtered on.
        if (userId != 0) {
            sb.append("&writer_id=").append(userId);
        }

        // The flag is sent only when true. When false, the parameter is absent.
        if (excludingDeletedAtComment) {
            sb.append("&exclude_deleted=1");
        }

        new SakashoRequest()
                .setApiPath(sb.toString())
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * Return all user's marks.
     * @param threadId Thread Id
     * @param postId Comment Id
     * @param markTypeCode Mark type (must not be negative)
     * @param page Page number
     * @param itemPP Number of items per page
     * @param responseHandler Response Handler
     */
    public static void getCommentMarks(final int threadId, final int postId, final int markTypeCode, final int page, final int itemPP, final ResponseHandler responseHandler) {
        // The mark type is checked before any path is built. Both this check and the path check
        // report the same ILLEGAL_ARGUMENT.
        if (!isValidMarkValue(markTypeCode)) {
            ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder sb;
        try {
            sb = commentPath(threadId, postId)
                    .append("/marks/").append(markTypeCode);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        // Example: (42, 7, 3, 1, 20) gives "/v1/bbs/threads/42/comments/7/marks/3?page=1&ipp=20".
        sb.append("?page=").append(page)
          .append("&ipp=").append(itemPP);

        new SakashoRequest()
                .setApiPath(sb.toString())
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * List threads.
     * @param filterType filter combination operator (0: AND, 1: OR)
     * @param threadOwnerId Filter by owner (0 == "No filter by owner")
     * @param threadGroup Filter by thread group (null == "No filter by thread group")
     * @param excludingBlockedThread Whether to exclude blocked threads
     * @param sortByType sort field type (0: last comment written at, 1: last comment updated at, 2: thread created at, 3: thread score)
     * @param sortDirectionType sort direction type (0: DESC, 1: ASC)
     * @param page Page number
     * @param itemPP Number of items per page
     * @param responseHandler Response Handler
     */
    public static void getThreads(final int filterType,
                                  final int threadOwnerId,
                                  final String threadGroup,
                                  final boolean excludingBlockedThread,
                                  final int sortByType,
                                  final int sortDirectionType,
                                  final int page,
                                  final int itemPP,
                                  final ResponseHandler responseHandler) {
        // Enum parameters are checked in the order they are appended, so the first invalid one
        // stops the call. No request goes out on any error.
        StringBuilder sb = new StringBuilder();

        sb.append("/v1/bbs")
          .append("/threads")             // threads list
          .append("?page=").append(page)  // indicates which page we pick.
          .append("&ipp=").append(itemPP) // indicates how many elements per page.
          .append("&filter_op=");
          if (filterType == 0) {
              sb.append("and");
          } else if (filterType == 1) {
              sb.append("or");
          } else {
              ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
              return;
          }

        // 0 means no owner filter.
        if (threadOwnerId != 0) {
            sb.append("&filter_by_thread_owner_id=").append(threadOwnerId);
        }

        // The group is the only free-text value in this query, so only it goes through
        // Encoder.encode. An empty string still adds the parameter.
        if (threadGroup != null) {
            sb.append("&filter_by_thread_group=").append(Encoder.encode(threadGroup));
        }

        if (excludingBlockedThread) {
            sb.append("&exclude_blocked_threads=1");
        }

        // sortByType 0 to 3 selects the field name. Any other value aborts.
        sb.append("&sort_by=");
        switch (sortByType) {
            case 0:
                sb.append("last_comment_written_at");
                break;
            case 1:
                sb.append("last_comment_updated_at");
                break;
            case 2:
                sb.append("thread_created_at");
                break;
            case 3:
                sb.append("thread_score");
                break;
            default:
                ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
                return;
        }

        sb.append("&sort_order=");
        if (sortDirectionType == 0) {
            sb.append("desc");
        } else if (sortDirectionType == 1) {
            sb.append("asc");
        } else {
            ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        new SakashoRequest()
                .setApiPath(sb.toString())
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * Create a thread.
     * @param title Thread title (required)
     * @param detail Thread detail
     * @param threadGroup Thread group (OPTIONAL)
     * @param extra Extra contents (OPTIONAL)
     * @param minBytes Minimum number of content bytes per one comment (omitted if negative)
     * @param maxBytes Maximum number of content bytes per one comment (omitted if negative)
     * @param maxComments Maximum number of comments per thread (omitted if negative)
     * @param expireDays Number of days until the thread expires (omitted if negative)
     * @param score Score of thread used for sorting
     * @param readWhitePlayerIds List of users who can read the thread (OPTIONAL)
     * @param writeWhitePlayerIds List of users who can write comments to the thread (OPTIONAL)
     * @param updateWhitePlayerIds List of users who can update comments in the thread (OPTIONAL)
     * @param blacklistOwnerUser Whether to apply the owner's blacklist (non-zero: yes, negative: omitted)
     * @param responseHandler Response Handler
     */
    public static void createThread(final String title,
                                    final String detail,
                                    final String threadGroup,
                                    final String extra,
                                    final int minBytes,
                                    final int maxBytes,
                                    final int maxComments,
                                    final int expireDays,
                                    final int score,
                                    final int[] readWhitePlayerIds,
                                    final int[] writeWhitePlayerIds,
                                    final int[] updateWhitePlayerIds,
                                    final int blacklistOwnerUser,
                                    final ResponseHandler responseHandler) {
        // Only the title is required. Every other field may be null or negative and is then left
        // out of the body.
        if (title == null) {
            ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("/v1/bbs")
          .append("/threads"); // create a new thread

        JSONObject jsonObj;
        try {
            jsonObj = buildThreadJson(title, detail, threadGroup, extra, minBytes, maxBytes, maxComments, expireDays, score, readWhitePlayerIds, writeWhitePlayerIds, updateWhitePlayerIds, blacklistOwnerUser);
        } catch (JSONException e) {
            ErrorSender.sendErrorMessage(responseHandler, "System error");
            return;
        }

        new SakashoRequest()
                .setApiPath(sb.toString())
                .setHttpMethod(1)
                .setRequestBody(new CookedRequestBody(jsonObj.toString()))
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * Shared by createThread and updateThread. Null strings, negative counts, and null or empty id
     * arrays are omitted, so an empty list can never be sent. thread_score is always written, even
     * when 0. For example, title "t", score 0, other strings null, ints -1, arrays null gives
     * {"title":"t","thread_score":0}.
     */
    private static JSONObject buildThreadJson(final String title,
                                              final String detail,
                                              final String threadGroup,
                                              final String extra,
                                              final int minBytes,
                                              final int maxBytes,
                                              final int maxComments,
                                              final int expireDays,
                                              final int score,
                                              final int[] readWhitePlayerIds,
                                              final int[] writeWhitePlayerIds,
                                              final int[] updateWhitePlayerIds,
                                              final int updateBlacklist) throws JSONException {
        JSONObject jsonObj;
        jsonObj = new JSONObject();
        if (title != null) {
            jsonObj.put("title", title);
        }
        if (detail != null) {
            jsonObj.put("detail", detail);
        }
        if (threadGroup != null) {
            jsonObj.put("thread_group", threadGroup);
        }
        if (extra != null) {
            jsonObj.put("extra", extra);
        }
        if (minBytes >= 0) {
            jsonObj.put("min_comment_bytes", minBytes);
        }
        if (maxBytes >= 0) {
            jsonObj.put("max_comment_bytes", maxBytes);
        }
        if (maxComments >= 0) {
            jsonObj.put("max_comments", maxComments);
        }
        if (expireDays >= 0) {
            jsonObj.put("expire_days", expireDays);
        }
        jsonObj.put("thread_score", score);
        if (readWhitePlayerIds != null && readWhitePlayerIds.length > 0) {
            JSONArray jsonArray = new JSONArray();
            for (int i : readWhitePlayerIds) {
                jsonArray.put(i);
            }
            jsonObj.put("read_player_ids", jsonArray);
        }
        if (writeWhitePlayerIds != null && writeWhitePlayerIds.length > 0) {
            JSONArray jsonArray = new JSONArray();
            for (int i : writeWhitePlayerIds) {
                jsonArray.put(i);
            }
            jsonObj.put("write_player_ids", jsonArray);
        }
        if (updateWhitePlayerIds != null && updateWhitePlayerIds.length > 0) {
            JSONArray jsonArray = new JSONArray();
            for (int i : updateWhitePlayerIds) {
                jsonArray.put(i);
            }
            jsonObj.put("update_player_ids", jsonArray);
        }
        // Tri-state: a negative value omits the key, 0 sends false, and any positive value sends
        // true.
        if (updateBlacklist >= 0) {
            jsonObj.put("apply_owner_blacklist", updateBlacklist != 0);
        }
        return jsonObj;
    }

    /**
     * Write a comment.
     * @param threadId Thread id you want to append comment.
     * @param content Comment content (required)
     * @param nickname Comment nickname
     * @param extra Extra (OPTIONAL)
     * @param replyTo Comment id which you are replying to (OPTIONAL, 0 == none).
     * @param ageInactive Sage flag.
     * @param responseHandler Response Handler
     */
    public static void createComment(final int threadId,
                                     final String content,
                                     final String nickname,
                                     final String extra,
                                     final int replyTo,
                                     final boolean ageInactive,
                                     final ResponseHandler responseHandler) {
        // Only content is required here. nickname, extra and replyTo may be omitted.
        if (content == null) {
            ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder sb;
        try {
            sb = threadPath(threadId); // create a new comment;
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        JSONObject jsonObj;
        try {
            jsonObj = buildCommentJson(content, nickname, extra, replyTo, ageInactive);
        } catch (JSONException e) {
            ErrorSender.sendErrorMessage(responseHandler, "System error");
            return;
        }

        new SakashoRequest()
                .setApiPath(sb.toString())
                .setHttpMethod(1)
                .setRequestBody(new CookedRequestBody(jsonObj.toString()))
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * Shared by createComment and updateComment. The content null check matters only for update,
     * where content is optional. replyTo 0 means no reply and is omitted. sage is always written,
     * so false is sent explicitly.
     */
    private static JSONObject buildCommentJson(final String content, final String nickname, final String extra, final int replyTo, final boolean ageInactive) throws JSONException {
        JSONObject jsonObj = new JSONObject();
        if (content != null) {
            jsonObj.put("content", content);
        }
        if (nickname != null) {
            jsonObj.put("nickname", nickname);
        }
        if (extra != null) {
            jsonObj.put("extra", extra);
        }
        if (replyTo != 0) {
            jsonObj.put("reply_to", replyTo);
        }
        jsonObj.put("sage", ageInactive);
        return jsonObj;
    }

    /**
     * Update a thread.
     * @param threadId Thread id you want to update.
     * @param title Thread title
     * @param detail Thread detail
     * @param threadGroup Thread group (OPTIONAL)
     * @param extra Extra contents (OPTIONAL)
     * @param minCommentBytes Minimum number of content bytes per one comment (omitted if negative)
     * @param maxCommentBytes Maximum number of content bytes per one comment (omitted if negative)
     * @param maxComments Maximum number of comments per thread (omitted if negative)
     * @param expireDays Number of days until the thread expires (omitted if negative)
     * @param score Score of thread used for sorting
     * @param readWhitePlayerIds List of users who can read the thread (OPTIONAL)
     * @param writeWhitePlayerIds List of users who can write comments to the thread (OPTIONAL)
     * @param updateWhitePlayerIds List of users who can update comments in the thread (OPTIONAL)
     * @param blacklistOwnerUser Whether to apply the owner's blacklist (non-zero: yes, negative: omitted)
     * @param responseHandler Response Handler
     */
    public static void updateThread(final int threadId,
                                    final String title,
                                    final String detail,
                                    final String threadGroup,
                                    final String extra,
                                    final int minCommentBytes,
                                    final int maxCommentBytes,
                                    final int maxComments,
                                    final int expireDays,
                                    final int score,
                                    final int[] readWhitePlayerIds,
                                    final int[] writeWhitePlayerIds,
                                    final int[] updateWhitePlayerIds,
                                    final int blacklistOwnerUser,
                                    final ResponseHandler responseHandler) {
        // Unlike createThread, the title is not required here. A null title is simply left out of
        // the body.
        StringBuilder sb;
        try {
            sb = threadPath(threadId); // update existing thread;
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        JSONObject jsonObj;
        try {
            jsonObj = buildThreadJson(title, detail, threadGroup, extra, minCommentBytes, maxCommentBytes, maxComments, expireDays, score, readWhitePlayerIds, writeWhitePlayerIds, updateWhitePlayerIds, blacklistOwnerUser);
        } catch (JSONException e) {
            ErrorSender.sendErrorMessage(responseHandler, "System error");
            return;
        }

        new SakashoRequest()
                .setApiPath(sb.toString())
                .setHttpMethod(2)
                .setRequestBody(new CookedRequestBody(jsonObj.toString()))
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * Update a comment.
     * @param threadId Thread id.
     * @param commentId Comment id.
     * @param content Comment content
     * @param nickname Comment nickname
     * @param extra Extra (OPTIONAL)
     * @param replyTo Comment id which you are replying to (OPTIONAL, 0 == none).
     * @param ageInactive Sage flag.
     * @param responseHandler Response Handler
     */
    public static void updateComment(final int threadId,
                                     final int commentId,
                                     final String content,
                                     final String nickname,
                                     final String extra,
                                     final int replyTo,
                                     final boolean ageInactive,
                                     final ResponseHandler responseHandler) {
        // content may be null here, unlike createComment. A null content is left out of the body.
        StringBuilder sb;
        try {
            sb = commentPath(threadId, commentId); // update existing comment;
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        JSONObject jsonObj;
        try {
            jsonObj = buildCommentJson(content, nickname, extra, replyTo, ageInactive);
        } catch (JSONException e) {
            ErrorSender.sendErrorMessage(responseHandler, "System error");
            return;
        }

        new SakashoRequest()
                .setApiPath(sb.toString())
                .setHttpMethod(2)
                .setRequestBody(new CookedRequestBody(jsonObj.toString()))
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * Make a new mark.
     * @param threadId Thread Id
     * @param postId Comment Id
     * @param markTypeCode Mark type (must not be negative)
     * @param responseHandler Response Handler
     */
    public static void markComment(final int threadId, final int postId, final int markTypeCode, final ResponseHandler responseHandler) {
        sendMark(threadId, postId, markTypeCode, "mark_type", responseHandler);
    }

    /**
     * Delete user's specific mark.
     * @param threadId Thread Id
     * @param postId Comment Id
     * @param markTypeCode Mark type (must not be negative)
     * @param responseHandler Response Handler
     */
    public static void unmarkComment(final int threadId, final int postId, final int markTypeCode, final ResponseHandler responseHandler) {
        sendMark(threadId, postId, markTypeCode, "unmark_type", responseHandler);
    }

    /**
     * Shared by mark and unmark. Both target ".../comments/{postId}/marks" and differ only in the
     * body key, "mark_type" or "unmark_type". For example, (42, 7, 3, "mark_type") sends
     * {"mark_type":3} to "/v1/bbs/threads/42/comments/7/marks".
     */
    private static void sendMark(final int threadId, final int postId, final int markTypeCode, final String URI_MARK_TOKEN, final ResponseHandler responseHandler) {
        if (!isValidMarkValue(markTypeCode)) {
            ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder sb;
        try {
            sb = commentPath(threadId, postId).append("/marks");
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(URI_MARK_TOKEN, markTypeCode);
        } catch (JSONException e) {
            ErrorSender.sendErrorMessage(responseHandler, "System error");
            return;
        }

        final String apiPath = sb.toString();
        new SakashoRequest()
                .setApiPath(apiPath)
                .setHttpMethod(2)
                .setRequestBody(new CookedRequestBody(jsonObj.toString()))
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * Delete thread.
     * @param threadId Thread id.
     * @param responseHandler Response Handler
     */
    public static void deleteThread(final int threadId, final ResponseHandler responseHandler) {
        // Sends no body. Only the thread path identifies what is deleted.
        StringBuilder sb;
        try {
            sb = threadPath(threadId);
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        new SakashoRequest()
                .setApiPath(sb.toString())
                .setHttpMethod(3)
                .send(new CookedResponseDelegate(responseHandler));
    }

    /**
     * Delete comment.
     * @param threadId Thread id.
     * @param commentId Comment id.
     * @param responseHandler Response Handler
     */
    public static void deleteComment(final int threadId, final int commentId, final ResponseHandler responseHandler) {
        // Sends no body. The thread and comment ids in the path identify what is deleted.
        StringBuilder sb;
        try {
            sb = commentPath(threadId, commentId); // delete existing comment;
        } catch (IllegalArgumentException e) {
            ErrorSender.sendErrorCode(responseHandler, ApiError.ILLEGAL_ARGUMENT, null);
            return;
        }

        new SakashoRequest()
                .setApiPath(sb.toString())
                .setHttpMethod(3)
                .send(new CookedResponseDelegate(responseHandler));
    }
}
