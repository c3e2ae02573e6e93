/*
 * Declares the HTTP contract the app uses to reach its backend: a Retrofit 1 interface whose
 * annotated methods each map to one server path, so a proxy built by a RestAdapter turns a method
 * call into a request and hands back the reply. Reads are GET requests with query parameters,
 * writes are form-encoded POSTs, and most calls pass the caller's credential in the Authorization
 * header. Every method but getCounter1 returns the unconverted retrofit.client.Response and blocks
 * until the exchange ends. No state is kept here; callers supply the credential, ids and paging
 * values as strings on each call.
 */
package com.brimelix.payamak;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Retrofit builds the implementation at runtime, so adding an endpoint means adding an annotated
 * method here. Because the return type is Response, no converter runs, and callers read the status
 * and body stream themselves. In Retrofit 1 a synchronous call that gets a non-2xx status or an
 * I/O failure throws RetrofitError instead of returning. These calls block the calling thread, so
 * on Android they must run off the main thread. Paths begin with a slash and resolve against the
 * endpoint set on the adapter.
 */
public interface RestService {

    /**
     * The account calls carry no Authorization header. Their whole payload travels in one form
     * field named data, so the POST body is data=<encoded value>. How that string is built is left
     * to the caller, and nothing in this interface inspects it.
     */
    @FormUrlEncoded
    @POST("/user_register")
    public Response userRegister(@Field("data") String data);

    /**
     * Has the same single-field shape as registration. Whatever the server returns comes back as
     * the raw Response, so the caller has to parse the body itself.
     */
    @FormUrlEncoded
    @POST("/user_login")
    public Response userLogin(@Field("data") String data);

    /**
     * Also sends no credential; only the data field identifies the request.
     */
    @FormUrlEncoded
    @POST("/user_recovery")
    public Response userRecovery(@Field("data") String data);

    /**
     * Is header-less like the other user_* posts, so any proof of identity must be inside the data
     * string the caller supplies.
     */
    @FormUrlEncoded
    @POST("/user_edit")
    public Response userEdit(@Field("data") String data);

    /**
     * Query values are appended in parameter order and URL-encoded. For example, getSms("tok",
     * "20", "5", "0", "40") issues GET /get_sms?limit=20&c_id=5&from=0&end=40 with the header
     * Authorization: tok. Nothing here checks that from, end or limit are numeric or ordered.
     */
    @GET("/get_sms")
    public Response getSms(@Header("Authorization") String Authorization,
                           @Query("limit") String limit, @Query("c_id") String c_id,
                           @Query("from") String from, @Query("end") String end);

    /**
     * text is sent as a query value, so Retrofit percent-encodes it into the URL. The argument
     * order here (text, c_id, limit) differs from getSms, so positional calls must follow this
     * signature.
     */
    @GET("/get_search_sms")
    public Response getSearchSms(@Header("Authorization") String Authorization,
                                 @Query("text") String text, @Query("c_id") String c_id, @Query("limit") String limit);

    /**
     * cat_pid is the only parameter besides the credential and is passed through unchanged.
     */
    @GET("/get_sms_cats")
    public Response getSmsCats(@Header("Authorization") String Authorization,
                               @Query("cat_pid") String cat_pid);

    @GET("/get_top_sms")
    public Response getTopSms(@Header("Authorization") String Authorization,
                              @Query("c_id") String c_id, @Query("limit") String limit);

    /**
     * Takes the same four values as getSms but with limit last. Reusing getSms's argument order by
     * habit would send limit as c_id and shift every other value by one.
     */
    @GET("/get_sms_rate")
    public Response getSmsRate(@Header("Authorization") String Authorization,
                               @Query("c_id") String c_id, @Query("from") String from, @Query("end") String end, @Query("limit") String limit);

    /**
     * Like getSmsRate without end: only c_id, a starting from and a limit go into the query.
     */
    @GET("/get_sms_update")
    Response getSmsUpdate(@Header("Authorization") String Authorization,
                          @Query("c_id") String c_id, @Query("from") String from, @Query("limit") String limit);

    @GET("/get_sms_data")
    Response getSmsData(@Header("Authorization") String Authorization,
                        @Query("c_id") String c_id);

    /**
     * id and code are sent as separate query values in that order, after the header.
     */
    @GET("/get_user_info")
    public Response getUserInfo(@Header("Authorization") String Authorization,
                                @Query("id") String id, @Query("code") String code);

    /**
     * Takes exactly the same parameters as getUserInfo and differs only in path, so the method
     * chosen decides which server path receives the call.
     */
    @GET("/get_user_info_admin")
    public Response getUserInfoAdmin(@Header("Authorization") String Authorization,
                                     @Query("id") String id, @Query("code") String code);

    /**
     * Five query values follow the header in the order c_id, from, id, code, limit. Since all are
     * strings of the same type, the compiler cannot catch a swapped pair.
     */
    @GET("/get_user_sms")
    public Response getUserSms(@Header("Authorization") String Authorization,
                               @Query("c_id") String c_id, @Query("from") String from, @Query("id") String id,
                               @Query("code") String code, @Query("limit") String limit);

    /**
     * Sends no query parameters, so the request differs between callers only by the credential.
     * Several other reads below share this header-only form.
     */
    @GET("/get_user_profile")
    public Response getUserProfile(@Header("Authorization") String Authorization);

    @GET("/get_sms_rate_list")
    Response getSmsRateList(@Header("Authorization") String Authorization,
                            @Query("sms_id") String sms_id);

    @GET("/get_user_settings")
    public Response getUserSettings(@Header("Authorization") String Authorization);

    @GET("/get_msg_locked_users")
    Response getMsgLockedUsers(@Header("Authorization") String Authorization,
                               @Query("from") String from, @Query("limit") String limit);

    /**
     * Uses start rather than from as its paging key, plus u_id and typing. The annotation strings
     * are the wire names and are sent verbatim, so they must match the server's keys exactly.
     */
    @GET("/get_private_msg")
    Response getPrivateMsg(@Header("Authorization") String Authorization,
                           @Query("start") String start, @Query("u_id") String u_id, @Query("typing") String typing);

    @GET("/get_user_pays_info")
    Response getUserPaysInfo(@Header("Authorization") String Authorization);

    @GET("/get_user_sent_sms_cats")
    Response getUserSentSmsCats(@Header("Authorization") String Authorization,
                                @Query("user_id") String user_id);

    @GET("/get_user_sent_sms")
    Response getUserSentSms(@Header("Authorization") String Authorization,
                            @Query("user_id") String user_id, @Query("cat_id") String cat_id, @Query("from") String from, @Query("limit") String limit);

    @GET("/get_block_users_list")
    Response getBlockUsersList(@Header("Authorization") String Authorization);

    @GET("/get_user_friends")
    Response getUserFriends(@Header("Authorization") String Authorization,
                            @Query("from") String from, @Query("limit") String limit);

    @GET("/get_user_friend_request")
    Response getUserFriendRequest(@Header("Authorization") String Authorization,
                                  @Query("from") String from, @Query("limit") String limit);

    @GET("/get_user_exchange_list")
    Response getUserExchangeList(@Header("Authorization") String Authorization,
                                 @Query("from") String from, @Query("limit") String limit);

    @GET("/get_user_imgs")
    Response getUserImgs(@Header("Authorization") String Authorization,
                         @Query("from") String from, @Query("limit") String limit);

    @GET("/get_admin_inbox")
    Response getAdminInbox(@Header("Authorization") String Authorization,
                           @Query("from") String from, @Query("type") String type, @Query("limit") String limit);

    /**
     * Takes the same from and type as getAdminInbox but no limit, so a count and a page can be
     * requested with matching filters.
     */
    @GET("/get_admin_inbox_count")
    Response getAdminInboxCount(@Header("Authorization") String Authorization,
                                @Query("from") String from, @Query("type") String type);

    @GET("/get_admin_inbox_user_msgs")
    Response getAdminInboxUserMsgs(@Header("Authorization") String Authorization,
                                   @Query("from") String from, @Query("user_id") String user_id, @Query("type") String type, @Query("limit") String limit);

    @GET("/get_sent_sms")
    Response getSentSms(@Header("Authorization") String Authorization,
                        @Query("from") String from, @Query("limit") String limit);

    @GET("/get_private_msg_reported")
    Response getPrivateMsgReported(@Header("Authorization") String Authorization,
                                   @Query("from") String from, @Query("limit") String limit);

    @GET("/get_search_users")
    Response getSearchUsers(@Header("Authorization") String Authorization,
                            @Query("text") String text, @Query("limit") String limit);

    @GET("/get_user_friends_search")
    Response getUserFriendsSearch(@Header("Authorization") String Authorization,
                                  @Query("text") String text, @Query("limit") String limit);

    @GET("/get_chat_rooms")
    public Response getChatRooms(@Header("Authorization") String Authorization);

    @GET("/get_chat_msgs")
    Response getChatMsgs(@Header("Authorization") String Authorization,
                         @Query("from") String from, @Query("limit") String limit, @Query("room_id") String room_id);

    @GET("/get_user_inbox")
    Response getUserInbox(@Header("Authorization") String Authorization);

    @GET("/get_groups_list")
    Response getGroupsList(@Header("Authorization") String Authorization,
                           @Query("from") String from, @Query("limit") String limit);

    @GET("/get_group_info")
    Response getGroupInfo(@Header("Authorization") String Authorization,
                          @Query("group_id") String group_id);

    @GET("/get_group_msgs")
    Response getGroupMsgs(@Header("Authorization") String Authorization,
                          @Query("from") String from, @Query("group_id") String group_id, @Query("limit") String limit);

    @GET("/get_group_members")
    Response getGroupMembers(@Header("Authorization") String Authorization,
                             @Query("group_id") String group_id, @Query("from") String from, @Query("limit") String limit);

    @GET("/get_admin_list")
    Response getAdminList(@Header("Authorization") String Authorization,
                          @Query("type") String type);

    /**
     * Has the same three query values as getChatMsgs, in the same order, and differs only in path.
     */
    @GET("/get_chat_more_msgs")
    Response getChatMoreMsgs(@Header("Authorization") String Authorization,
                             @Query("from") String from, @Query("limit") String limit, @Query("room_id") String room_id);

    @GET("/get_chat_online_count")
    Response getChatOnlineCount(@Header("Authorization") String Authorization,
                                @Query("room_id") String room_id);

    @GET("/get_chat_online_list")
    Response getChatOnlineList(@Header("Authorization") String Authorization,
                               @Query("room_id") String room_id);

    @GET("/get_ads")
    Response getAds(@Header("Authorization") String Authorization, @Query("code") String code);

    @GET("/get_group_request_list")
    Response getGroupRequestList(@Header("Authorization") String Authorization,
                                 @Query("group_id") String group_id);

    @GET("/get_locked_users")
    Response getLockedUsers(@Header("Authorization") String Authorization,
                            @Query("from") String from, @Query("limit") String limit);

    @GET("/get_admin_user_img_list")
    Response getAdminUserImgList(@Header("Authorization") String Authorization,
                                 @Query("from") String from, @Query("limit") String limit);

    @GET("/get_sms_accept_admin")
    Response getSmsAcceptAdmin(@Header("Authorization") String Authorization,
                               @Query("sms_id") String sms_id);

    @GET("/get_admin_group_msgs")
    Response getAdminGroupMsgs(@Header("Authorization") String Authorization,
                               @Query("group_id") String group_id, @Query("from") String from, @Query("limit") String limit);

    @GET("/get_group_msg_reported")
    Response getGroupMsgReported(@Header("Authorization") String Authorization,
                                 @Query("from") String from, @Query("limit") String limit);

    /**
     * rep_max is a single query value passed unchanged; this interface gives it no meaning.
     */
    @GET("/get_sms_delete_ids")
    Response getSmsDeleteIds(@Header("Authorization") String Authorization,
                             @Query("rep_max") String rep_max);

    @GET("/get_sms_cat_count")
    Response getSmsCatCount(@Header("Authorization") String Authorization);

    /**
     * Here data is a query parameter on a GET, unlike the form field of the same name on the POST
     * endpoints, so it ends up URL-encoded in the URL rather than in a body.
     */
    @GET("/get_cats_new_sms_count")
    Response getCatsNewSmsCount(@Header("Authorization") String Authorization,
                                @Query("data") String data);

    @GET("/get_group_member_request_count")
    Response getGroupMemberRequestCount(@Header("Authorization") String Authorization,
                                        @Query("group_id") String group_id);

    @GET("/get_admin_sms_box_list")
    Response getAdminSmsBoxList(@Header("Authorization") String Authorization);

    @GET("/get_chat_user_locks")
    Response getChatUserLocks(@Header("Authorization") String Authorization,
                              @Query("user_id") String user_id);

    @GET("/get_chat_reported_msgs")
    Response getChatReportedMsgs(@Header("Authorization") String Authorization,
                                 @Query("from") String from, @Query("limit") String limit);

    /**
     * Takes five positional strings. For example, getPrivateMsgFromReported("tok", "0", "3", "9",
     * "20", "1") requests /get_private_msg_from_reported?from=0&uid1=3&uid2=9&limit=20&type=1.
     */
    @GET("/get_private_msg_from_reported")
    Response getPrivateMsgFromReported(@Header("Authorization") String Authorization,
                                       @Query("from") String from, @Query("uid1") String uid1,
                                       @Query("uid2") String uid2, @Query("limit") String limit, @Query("type") String type);

    @GET("/get_chat_admin_user_msgs")
    Response getChatAdminUserMsgs(@Header("Authorization") String Authorization,
                                  @Query("from") String from, @Query("user_id") String user_id,
                                  @Query("limit") String limit, @Query("type") String type);

    @GET("/get_chat_muted_users")
    Response getChatMutedUsers(@Header("Authorization") String Authorization,
                               @Query("from") String from, @Query("limit") String limit);

    @GET("/get_notify_count")
    Response getNotifyCount(@Header("Authorization") String Authorization);

    @GET("/get_friend_request_count")
    Response getFriendRequestCount(@Header("Authorization") String Authorization);

    /**
     * Despite the get_ path, this is a form POST with only the data field and no Authorization
     * header, so the interface needs no credential to issue it.
     */
    @FormUrlEncoded
    @POST("/get_profile_data")
    Response getProfileData(@Field("data") String data);

    @GET("/get_service_data")
    Response getServiceData(@Header("Authorization") String Authorization,
                            @Query("pid") String pid, @Query("gid") String gid);

    /**
     * Has the same header-less single-field POST shape as getProfileData.
     */
    @FormUrlEncoded
    @POST("/get_splash_data")
    Response getSplashData(@Field("data") String data);

    /**
     * Is the asynchronous twin of getCounter; both hit /get_counter. A void return with a trailing
     * Callback makes Retrofit 1 run the request on its executor and report through
     * callback.success or callback.failure instead of blocking or throwing. On Android the
     * callback runs on the main thread by default.
     */
    @GET("/get_counter")
    void getCounter1(@Header("Authorization") String Authorization, Callback<Response> callback);

    /**
     * Is the blocking form of the same request. Call it only from a background thread, where a
     * failure arrives as a thrown RetrofitError.
     */
    @GET("/get_counter")
    Response getCounter(@Header("Authorization") String Authorization);

    /**
     * Is a form POST with the credential in the header and a body of list1=<value>&list2=<value>.
     * Each list is one string, so any joining of ids is the caller's job.
     */
    @FormUrlEncoded
    @POST("/get_delivery_msgs")
    Response getDeliveryMsgs(@Header("Authorization") String Authorization,
                             @Field("list1") String list1, @Field("list2") String list2);

    /**
     * Is another header-less POST whose only field is data, matching the user_* account calls.
     */
    @FormUrlEncoded
    @POST("/get_user_account_up")
    Response getUserAccountUP(@Field("data") String data);

    /**
     * Is issued as a GET with only the credential, so it carries no body and no parameters.
     * sendBuyChangeImg has the same form.
     */
    @GET("/send_buy_change_name")
    Response sendBuyChangeName(@Header("Authorization") String Authorization);

    /**
     * money is a plain string field. No formatting or bounds are applied before it goes into the
     * form body.
     */
    @FormUrlEncoded
    @POST("/send_buy_donate")
    Response sendBuyDonate(@Header("Authorization") String Authorization, @Field("money") String money);

    @FormUrlEncoded
    @POST("/send_feed")
    Response sendFeed(@Header("Authorization") String Authorization,
                      @Field("text") String text, @Field("type") String type);

    @FormUrlEncoded
    @POST("/send_admins_feed_reply_msg")
    Response sendAdminsFeedReplyMsg(@Header("Authorization") String Authorization,
                                    @Field("text") String text, @Field("user_id") String user_id,
                                    @Field("feed_id") String feed_id, @Field("type") String type);

    @GET("/send_buy_change_img")
    Response sendBuyChangeImg(@Header("Authorization") String Authorization);

    @FormUrlEncoded
    @POST("/send_sms_rate")
    Response sendSmsRate(@Header("Authorization") String Authorization, @Field("sms_id") String sms_id, @Field("rate_value") String rate_value);

    /**
     * Form fields are encoded in declaration order. For example, sendMsg("tok", "hello", "7")
     * posts text=hello&user_id=7 to /send_msg.
     */
    @FormUrlEncoded
    @POST("/send_msg")
    Response sendMsg(@Header("Authorization") String Authorization, @Field("text") String text, @Field("user_id") String user_id);

    @FormUrlEncoded
    @POST("/send_msg_delivery")
    Response sendMsgDelivery(@Header("Authorization") String Authorization, @Field("msg_id") String msg_id);

    /**
     * code is sent as a third form field after text and c_id. Other endpoints also take a code,
     * and each passes it through unchanged.
     */
    @FormUrlEncoded
    @POST("/send_sms")
    Response sendSms(@Header("Authorization") String Authorization, @Field("text") String text, @Field("c_id") String c_id, @Field("code") String code);

    @FormUrlEncoded
    @POST("/send_sent_sms_review")
    Response sendSentSmsReview(@Header("Authorization") String Authorization, @Field("box_id") String box_id);

    @FormUrlEncoded
    @POST("/send_sent_sms_remove")
    Response sendSentSmsRemove(@Header("Authorization") String Authorization, @Field("box_id") String box_id);

    @FormUrlEncoded
    @POST("/send_sms_report")
    Response sendSmsReport(@Header("Authorization") String Authorization, @Field("sms_id") String sms_id);

    @FormUrlEncoded
    @POST("/send_user_block")
    Response sendUserBlock(@Header("Authorization") String Authorization, @Field("user_id") String user_id);

    @FormUrlEncoded
    @POST("/send_user_unblock")
    Response sendUserUnblock(@Header("Authorization") String Authorization, @Field("user_id") String user_id);

    @FormUrlEncoded
    @POST("/send_friend_add")
    Response sendFriendAdd(@Header("Authorization") String Authorization, @Field("user_id") String user_id);

    @FormUrlEncoded
    @POST("/send_user_exchange_accept")
    Response sendUserExchangeAccept(@Header("Authorization") String Authorization, @Field("ex_id") String ex_id);

    @FormUrlEncoded
    @POST("/send_user_exchange_remove")
    Response sendUserExchangeRemove(@Header("Authorization") String Authorization, @Field("ex_id") String ex_id);

    @FormUrlEncoded
    @POST("/send_friend_remove")
    Response sendFriendRemove(@Header("Authorization") String Authorization, @Field("friend_id") String friend_id);

    /**
     * Sends one setting per call as a type and value pair of form fields, so changing several
     * settings takes several requests.
     */
    @FormUrlEncoded
    @POST("/send_user_settings")
    Response sendUserSettings(@Header("Authorization") String Authorization, @Field("type") String type, @Field("value") String value);

    @FormUrlEncoded
    @POST("/send_sms_box_accept")
    Response sendSmsBoxAccept(@Header("Authorization") String Authorization, @Field("box_id") String box_id);

    @FormUrlEncoded
    @POST("/send_private_msg_lock")
    Response sendPrivateMsgLock(@Header("Authorization") String Authorization, @Field("reason") String reason, @Field("msg_id") String msg_id);

    /**
     * image goes into a URL-encoded form field, not a multipart part. The caller must supply it
     * already converted to text, and any character outside the unreserved set grows when escaped.
     */
    @FormUrlEncoded
    @POST("/send_user_img_upload")
    Response sendUserImgUpload(@Header("Authorization") String Authorization, @Field("image") String image, @Field("user_id") String user_id, @Field("type") String type);

    @FormUrlEncoded
    @POST("/send_user_img_active")
    Response sendUserImgActive(@Header("Authorization") String Authorization, @Field("img_id") String img_id);

    @FormUrlEncoded
    @POST("/send_user_img_delete")
    Response sendUserImgDelete(@Header("Authorization") String Authorization, @Field("img_id") String img_id);

    @FormUrlEncoded
    @POST("/send_buy_user_exchange")
    Response sendBuyUserExchange(@Header("Authorization") String Authorization, @Field("user_id") String user_id);

    @FormUrlEncoded
    @POST("/send_user_chat_mute")
    Response sendUserChatMute(@Header("Authorization") String Authorization, @Field("type") String type, @Field("chat_id") String chat_id);

    @FormUrlEncoded
    @POST("/send_chat_msg")
    Response sendChatMsg(@Header("Authorization") String Authorization, @Field("text") String text, @Field("room_id") String room_id);

    @FormUrlEncoded
    @POST("/send_group_create")
    Response sendGroupCreate(@Header("Authorization") String Authorization, @Field("group_name") String group_name);

    @FormUrlEncoded
    @POST("/send_group_member_request")
    Response sendGroupMemberRequest(@Header("Authorization") String Authorization, @Field("group_id") String group_id);

    @FormUrlEncoded
    @POST("/send_group_msg")
    Response sendGroupMsg(@Header("Authorization") String Authorization,
                          @Field("text") String text, @Field("group_id") String group_id);

    @FormUrlEncoded
    @POST("/send_group_info_notify_check")
    Response sendGroupInfoNotifyCheck(@Header("Authorization") String Authorization,
                                      @Field("checked") String checked, @Field("group_id") String group_id);

    /**
     * member_id and value are both strings; whatever accept or reject encoding the caller uses is
     * sent as given.
     */
    @FormUrlEncoded
    @POST("/send_group_request_result")
    Response sendGroupRequestResult(@Header("Authorization") String Authorization,
                                    @Field("member_id") String member_id, @Field("value") String value);

    @FormUrlEncoded
    @POST("/send_group_exit")
    Response sendGroupExit(@Header("Authorization") String Authorization, @Field("group_id") String group_id);

    @FormUrlEncoded
    @POST("/send_group_disable")
    Response sendGroupDisable(@Header("Authorization") String Authorization, @Field("group_id") String group_id);

    @FormUrlEncoded
    @POST("/send_group_member_delete")
    Response sendGroupMemberDelete(@Header("Authorization") String Authorization,
                                   @Field("member_id") String member_id);

    @FormUrlEncoded
    @POST("/send_group_change_name")
    Response sendGroupChangeName(@Header("Authorization") String Authorization,
                                 @Field("group_id") String group_id, @Field("group_name") String group_name);

    @FormUrlEncoded
    @POST("/send_friend_request_response")
    Response sendFriendRequestResponse(@Header("Authorization") String Authorization,
                                       @Field("friend_id") String friend_id, @Field("type") String type);

    @FormUrlEncoded
    @POST("/send_user_full_lock")
    Response sendUserFullLock(@Header("Authorization") String Authorization,
                              @Field("reason") String reason, @Field("user_id") String user_id);

    @FormUrlEncoded
    @POST("/send_user_img_remove")
    Response sendUserImgRemove(@Header("Authorization") String Authorization,
                               @Field("user_id") String user_id, @Field("code") String code);

    @FormUrlEncoded
    @POST("/send_user_report")
    Response sendUserReport(@Header("Authorization") String Authorization,
                            @Field("msg_id") String msg_id, @Field("code") String code);

    @FormUrlEncoded
    @POST("/send_chat_report_notice")
    Response sendChatReportNotice(@Header("Authorization") String Authorization,
                                  @Field("text") String text, @Field("user_id") String user_id, @Field("report_id") String report_id);

    @FormUrlEncoded
    @POST("/send_user_chat_lock")
    Response sendUserChatLock(@Header("Authorization") String Authorization,
                              @Field("reason") String reason, @Field("chat_id") String chat_id);

    @FormUrlEncoded
    @POST("/send_user_chat_unlock")
    Response sendUserChatUnLock(@Header("Authorization") String Authorization,
                                @Field("lock_id") String lock_id);

    @FormUrlEncoded
    @POST("/send_user_chat_unmute")
    Response sendUserChatUnMute(@Header("Authorization") String Authorization,
                                @Field("user_id") String user_id);

    @FormUrlEncoded
    @POST("/send_user_change_name")
    Response sendUserChangeName(@Header("Authorization") String Authorization,
                                @Field("user_id") String user_id, @Field("user_name") String user_name);

    /**
     * cats is a single string field alongside user_id and type, so any list has to be packed into
     * one value by the caller.
     */
    @FormUrlEncoded
    @POST("/send_user_change_type")
    Response sendUserChangeType(@Header("Authorization") String Authorization,
                               @Field("user_id") String user_id, @Field("type") String type, @Field("cats") String cats);

    @FormUrlEncoded
    @POST("/send_group_msg_delivery")
    Response sendGroupMsgDelivery(@Header("Authorization") String Authorization,
                                  @Field("msg_id") String msg_id, @Field("type") String type);

    @FormUrlEncoded
    @POST("/send_private_msg_unlock")
    Response sendPrivateMsgUnLock(@Header("Authorization") String Authorization,
                                  @Field("user_id") String user_id);

    /**
     * Sends user_id and then money as form fields. As with sendBuyDonate, the amount is not
     * validated here.
     */
    @FormUrlEncoded
    @POST("/send_buy_transfer_money")
    Response sendBuyTransferMoney(@Header("Authorization") String Authorization,
                                  @Field("user_id") String user_id, @Field("money") String money);

    @FormUrlEncoded
    @POST("/send_user_img_accept")
    Response sendUserImgAccept(@Header("Authorization") String Authorization,
                               @Field("img_id") String img_id);

    @FormUrlEncoded
    @POST("/send_user_send_image")
    Response sendUserSendImage(@Header("Authorization") String Authorization,
                               @Field("user_id") String user_id, @Field("image") String image, @Field("type") String type);

    /**
     * Every edit call passes box_id, text and cat_id together, in that order.
     */
    @FormUrlEncoded
    @POST("/send_sms_box_edit")
    Response sendSmsBoxEdit(@Header("Authorization") String Authorization,
                            @Field("box_id") String box_id, @Field("text") String text, @Field("cat_id") String cat_id);

    /**
     * Takes reason before box_id, the reverse of sendSmsBoxEdit where box_id comes first.
     * Positional arguments must follow this order or the two values swap on the wire.
     */
    @FormUrlEncoded
    @POST("/send_sms_box_remove")
    Response sendSmsBoxRemove(@Header("Authorization") String Authorization,
                              @Field("reason") String reason, @Field("box_id") String box_id);

}
