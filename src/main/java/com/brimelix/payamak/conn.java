/*
 * Wraps each server endpoint in a method that sends the au() value and its arguments through the
 * Retrofit-made RS, then turns the reply into strings. Every method hands a Call lambda to json,
 * which runs the request, reads the body and parses it. map, list and count then take a
 * JSONObject, a JSONArray of objects or the count field, and fall back to an empty result for any
 * other shape. Picture and file addresses are built as plain URLs on svr, without a request. Calls
 * block the calling thread, which is why FriendsRequest makes them from worker threads; only toast
 * touches the main thread.
 */
package com.brimelix.payamak;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

/**
 * The app's REST client over RestService. Every request runs on the caller's thread; a failed
 * request gives an empty map or list (0 for a count), never null and never an exception. A refusal
 * {"error": text} from the server is shown as a toast on the main looper.
 */
public class conn {

    /**
     * The RestService proxy built by Retrofit; every endpoint method goes through it.
     */
    public RestService RS;
    Context ctx;
    /**
     * The bare getSvr root, without the /server/v1 suffix, used for picture and file URLs.
     */
    String svr;

    public conn(Context context) {
        // REST calls go under /server/v1 on the same root that svr keeps for picture and file
        // addresses.
        this(context, new fn(context).getSvr() + "/server/v1");
    }

    public conn(Context context, String base) {
        ctx = context;
        svr = new fn(context).getSvr();
        // Each conn builds its own OkHttpClient and RestAdapter, so one conn held by an activity
        // reuses them for all of its calls.
        RestAdapter restAdapter = new RestAdapter.Builder().setClient(new OkClient(new OkHttpClient())).setEndpoint(base).build();
        RS = restAdapter.create(RestService.class);
    }

    public Boolean isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // No active network gives null and therefore false. The check covers only the device's
        // network, not whether the server answers.
        return netInfo != null && netInfo.isConnected() && netInfo.isAvailable();
    }

    // ---- accounts (the form field data carries a JSON object) ----

    public HashMap<String, String> userRegister(String user_name, String user_user, String user_pass, String user_email) {
        // The device id is sent as an empty string when it cannot be read, so registration still
        // goes through.
        return map(() -> RS.userRegister(data("user_name", user_name, "user_user", user_user, "user_pass", user_pass,
                "user_email", user_email, "device_id", deviceId())));
    }

    public HashMap<String, String> userLogin(String user_user, String user_pass) {
        return map(() -> RS.userLogin(data("user_user", user_user, "user_pass", user_pass)));
    }

    public HashMap<String, String> userRecovery(String user_email) {
        return map(() -> RS.userRecovery(data("user_email", user_email)));
    }

    public HashMap<String, String> userEdit(String user_name, String user_user, String user_pass, String user_email) {
        return map(() -> RS.userEdit(data("aucode", au(), "user_name", user_name, "user_user", user_user,
                "user_pass", user_pass, "user_email", user_email)));
    }

    public HashMap<String, String> getProfileData() {
        return map(() -> RS.getProfileData(data("aucode", au())));
    }

    public HashMap<String, String> getSplashData() {
        // The version code is read inside the Call, so a failed package lookup ends in an empty
        // map, the same as a network failure.
        return map(() -> RS.getSplashData(data("aucode", au(), "device_id", deviceId(),
                "version", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode)));
    }

    public HashMap<String, String> getUserAccountUP() {
        return map(() -> RS.getUserAccountUP(data("device_id", deviceId())));
    }

    // ---- SMS ----

    public ArrayList<HashMap<String, String>> getSms(Integer c_id, Integer from, Integer end, Integer limit) {
        // RS takes limit first, then c_id, from and end, which is not this method's parameter
        // order. A change to either signature must keep the two in step.
        return list(() -> RS.getSms(au(), s(limit), s(c_id), s(from), s(end)));
    }

    public ArrayList<HashMap<String, String>> getSearchSms(String text, Integer c_id, int limit) {
        return list(() -> RS.getSearchSms(au(), text, s(c_id), s(limit)));
    }

    public ArrayList<HashMap<String, String>> getSmsCats(int cat_pid) {
        return list(() -> RS.getSmsCats(au(), s(cat_pid)));
    }

    public ArrayList<HashMap<String, String>> getTopSms(Integer c_id, int limit) {
        return list(() -> RS.getTopSms(au(), s(c_id), s(limit)));
    }

    public ArrayList<HashMap<String, String>> getSmsRate(Integer c_id, Integer from, Integer end, Integer limit) {
        return list(() -> RS.getSmsRate(au(), s(c_id), s(from), s(end), s(limit)));
    }

    public ArrayList<HashMap<String, String>> getSmsUpdate(Integer c_id, Integer from, int limit) {
        return list(() -> RS.getSmsUpdate(au(), s(c_id), s(from), s(limit)));
    }

    public HashMap<String, String> getSmsData(Integer c_id) {
        return map(() -> RS.getSmsData(au(), s(c_id)));
    }

    public ArrayList<HashMap<String, String>> getUserSms(Integer c_id, Integer from, Integer id, Integer code, int limit) {
        return list(() -> RS.getUserSms(au(), s(c_id), s(from), s(id), s(code), s(limit)));
    }

    public ArrayList<HashMap<String, String>> getSmsRateList(String sms_id) {
        return list(() -> RS.getSmsRateList(au(), sms_id));
    }

    public HashMap<String, String> getSmsAcceptAdmin(String sms_id) {
        return map(() -> RS.getSmsAcceptAdmin(au(), sms_id));
    }

    public ArrayList<HashMap<String, String>> getSmsCatCount() {
        return list(() -> RS.getSmsCatCount(au()));
    }

    /** One count per category, in the order of cat_ids; last_ids are the newest local ids. */
    public ArrayList<Integer> getCatsNewSmsCount(ArrayList<Integer> last_ids, ArrayList<Integer> cat_ids) {
        // Sent as one JSON text. For example, last_ids [120, 85] and cat_ids [3, 5] give
        // {"last_ids":[120,85],"cat_ids":[3,5]}. A reply [2, 0] gives the list [2, 0].
        ArrayList<Integer> counts = new ArrayList<>();
        Object v = json(() -> RS.getCatsNewSmsCount(au(), new JSONObject().put("last_ids", new JSONArray(last_ids))
                .put("cat_ids", new JSONArray(cat_ids)).toString()));
        // Any reply that is not an array, including an error object or a failed request, gives an
        // empty list. The result can therefore be shorter than cat_ids.
        if (v instanceof JSONArray)
            for (int i = 0; i < ((JSONArray) v).length(); i++)
                counts.add(((JSONArray) v).optInt(i));
        return counts;
    }

    public HashMap<String, String> sendSms(String text, String c_id, String code) {
        return map(() -> RS.sendSms(au(), text, c_id, code));
    }

    public HashMap<String, String> sendSmsRate(Integer sms_id, int rate_value) {
        return map(() -> RS.sendSmsRate(au(), s(sms_id), s(rate_value)));
    }

    public HashMap<String, String> sendSmsReport(String sms_id) {
        return map(() -> RS.sendSmsReport(au(), sms_id));
    }

    public HashMap<String, String> sendFeed(String text, int type) {
        return map(() -> RS.sendFeed(au(), text, s(type)));
    }

    public ArrayList<HashMap<String, String>> getSentSms(Integer from, int limit) {
        return list(() -> RS.getSentSms(au(), s(from), s(limit)));
    }

    public HashMap<String, String> sendSentSmsReview(String box_id) {
        return map(() -> RS.sendSentSmsReview(au(), box_id));
    }

    public HashMap<String, String> sendSentSmsRemove(String box_id) {
        return map(() -> RS.sendSentSmsRemove(au(), box_id));
    }

    public ArrayList<HashMap<String, String>> getUserSentSmsCats(String user_id) {
        return list(() -> RS.getUserSentSmsCats(au(), user_id));
    }

    public ArrayList<HashMap<String, String>> getUserSentSms(Integer user_id, Integer cat_id, Integer from, int limit) {
        return list(() -> RS.getUserSentSms(au(), s(user_id), s(cat_id), s(from), s(limit)));
    }

    public HashMap<String, String> getAdminSmsBoxList() {
        return map(() -> RS.getAdminSmsBoxList(au()));
    }

    public HashMap<String, String> sendSmsBoxAccept(String box_id) {
        return map(() -> RS.sendSmsBoxAccept(au(), box_id));
    }

    public HashMap<String, String> sendSmsBoxEdit(String box_id, String text, String cat_id) {
        return map(() -> RS.sendSmsBoxEdit(au(), box_id, text, cat_id));
    }

    public HashMap<String, String> sendSmsBoxRemove(String reason, String box_id) {
        return map(() -> RS.sendSmsBoxRemove(au(), reason, box_id));
    }

    // ---- counters, service, ads ----

    public HashMap<String, String> getCounter() {
        return map(() -> RS.getCounter(au()));
    }

    public Integer getNotifyCount() {
        // Returns 0 both when there is nothing new and when the request fails.
        return count(() -> RS.getNotifyCount(au()));
    }

    public HashMap<String, String> getServiceData(String pid, String gid) {
        return map(() -> RS.getServiceData(au(), pid, gid));
    }

    public ArrayList<HashMap<String, String>> getAds(int code) {
        return list(() -> RS.getAds(au(), s(code)));
    }

    // ---- users, profile, settings, payments ----

    public HashMap<String, String> getUserInfo(String id, int code) {
        return map(() -> RS.getUserInfo(au(), id, s(code)));
    }

    public HashMap<String, String> getUserInfoAdmin(String id, int code) {
        return map(() -> RS.getUserInfoAdmin(au(), id, s(code)));
    }

    public HashMap<String, String> getUserProfile() {
        return map(() -> RS.getUserProfile(au()));
    }

    public HashMap<String, String> getUserSettings() {
        return map(() -> RS.getUserSettings(au()));
    }

    public HashMap<String, String> sendUserSettings(int type, String value) {
        return map(() -> RS.sendUserSettings(au(), s(type), value));
    }

    public HashMap<String, String> getUserPaysInfo() {
        return map(() -> RS.getUserPaysInfo(au()));
    }

    public HashMap<String, String> sendBuyChangeName() {
        return map(() -> RS.sendBuyChangeName(au()));
    }

    public HashMap<String, String> sendBuyChangeImg() {
        return map(() -> RS.sendBuyChangeImg(au()));
    }

    public HashMap<String, String> sendBuyDonate(String money) {
        return map(() -> RS.sendBuyDonate(au(), money));
    }

    public HashMap<String, String> sendBuyUserExchange(String user_id) {
        return map(() -> RS.sendBuyUserExchange(au(), user_id));
    }

    public HashMap<String, String> sendBuyTransferMoney(String user_id, String money) {
        return map(() -> RS.sendBuyTransferMoney(au(), user_id, money));
    }

    public ArrayList<HashMap<String, String>> getSearchUsers(String text, int limit) {
        return list(() -> RS.getSearchUsers(au(), text, s(limit)));
    }

    public ArrayList<HashMap<String, String>> getBlockUsersList() {
        return list(() -> RS.getBlockUsersList(au()));
    }

    public HashMap<String, String> sendUserBlock(String user_id) {
        return map(() -> RS.sendUserBlock(au(), user_id));
    }

    public HashMap<String, String> sendUserUnblock(String user_id) {
        return map(() -> RS.sendUserUnblock(au(), user_id));
    }

    public HashMap<String, String> sendUserReport(String msg_id, String code) {
        return map(() -> RS.sendUserReport(au(), msg_id, code));
    }

    // ---- friends ----

    public ArrayList<HashMap<String, String>> getUserFriends(Integer from, int limit) {
        return list(() -> RS.getUserFriends(au(), s(from), s(limit)));
    }

    public ArrayList<HashMap<String, String>> getUserFriendsSearch(String text, int limit) {
        return list(() -> RS.getUserFriendsSearch(au(), text, s(limit)));
    }

    public Integer getFriendRequestCount() {
        return count(() -> RS.getFriendRequestCount(au()));
    }

    public HashMap<String, String> sendFriendAdd(String user_id) {
        return map(() -> RS.sendFriendAdd(au(), user_id));
    }

    public HashMap<String, String> sendFriendRemove(String friend_id) {
        return map(() -> RS.sendFriendRemove(au(), friend_id));
    }

    public ArrayList<HashMap<String, String>> getUserFriendRequest(Integer from, int limit) {
        // FriendsRequest passes 0 for the first page and the last row's friend_id after that.
        return list(() -> RS.getUserFriendRequest(au(), s(from), s(limit)));
    }

    public HashMap<String, String> sendFriendRequestResponse(String friend_id, String type) {
        return map(() -> RS.sendFriendRequestResponse(au(), friend_id, type));
    }

    // ---- pictures ----

    public ArrayList<HashMap<String, String>> getUserImgs(Integer from, int limit) {
        return list(() -> RS.getUserImgs(au(), s(from), s(limit)));
    }

    public HashMap<String, String> sendUserImgUpload(String image, String user_id, String type) {
        return map(() -> RS.sendUserImgUpload(au(), image, user_id, type));
    }

    public HashMap<String, String> sendUserImgActive(String img_id) {
        return map(() -> RS.sendUserImgActive(au(), img_id));
    }

    /** true when the server removed the picture (its reply holds result_msg). */
    public Boolean sendUserImgRemove(String user_id, String code) {
        // Returns false alike for a network failure, an error reply and any reply without
        // result_msg.
        return map(() -> RS.sendUserImgRemove(au(), user_id, code)).containsKey("result_msg");
    }

    public ArrayList<HashMap<String, String>> getAdminUserImgList(Integer from, int limit) {
        return list(() -> RS.getAdminUserImgList(au(), s(from), s(limit)));
    }

    public HashMap<String, String> sendUserImgAccept(String img_id) {
        return map(() -> RS.sendUserImgAccept(au(), img_id));
    }

    public HashMap<String, String> sendUserImgDelete(String img_id) {
        return map(() -> RS.sendUserImgDelete(au(), img_id));
    }

    /** type 1: a user's active picture by user id, 2: a group's picture by group id; size 1 small, 2 large. */
    public String getImg(String id, int size, int type) {
        // Built locally, with no request. For example, getImg("42", 1, 1) ends in
        // "?type=1&size=1&aucode=", then the au() value, then "&id=42". The parameters are ordered
        // id, size, type, but the query lists type first.
        return svr + "/imgs/img.php?type=" + type + "&size=" + size + "&aucode=" + au() + "&id=" + id;
    }

    public String getImgAdmin(String img_id, int size) {
        return svr + "/imgs/img.php?admin=1&size=" + size + "&aucode=" + au() + "&img_id=" + img_id;
    }

    /** A sent picture: owner_id is the peer (type 1) or the group (type 2). */
    public String getFile(String file_id, String owner_id, int size, int type) {
        // Built the same way as getImg, with file_id added after the owner id.
        return svr + "/files/get_file.php?type=" + type + "&size=" + size + "&aucode=" + au() + "&id=" + owner_id + "&file_id=" + file_id;
    }

    public String getFileAdmin(String file_id, int size) {
        return svr + "/files/get_file.php?admin=1&size=" + size + "&aucode=" + au() + "&file_id=" + file_id;
    }

    // ---- private messages ----

    public ArrayList<HashMap<String, String>> getUserInbox() {
        return list(() -> RS.getUserInbox(au()));
    }

    public ArrayList<HashMap<String, String>> getPrivateMsg(Integer u_id, Integer start, Integer typing) {
        // RS takes start before u_id, the reverse of this method's parameter order.
        return list(() -> RS.getPrivateMsg(au(), s(start), s(u_id), s(typing)));
    }

    public HashMap<String, String> sendMsg(String text, String user_id) {
        return map(() -> RS.sendMsg(au(), text, user_id));
    }

    public HashMap<String, String> sendMsgDelivery(Integer msg_id) {
        return map(() -> RS.sendMsgDelivery(au(), s(msg_id)));
    }

    /** The ids of list1/list2 the server now reports delivered. */
    public ArrayList<String> getDeliveryMsgs(ArrayList<String> list1, ArrayList<String> list2) {
        ArrayList<String> ids = new ArrayList<>();
        // Each list is sent as one comma-joined field; for example, ["4","9"] becomes "4,9". Reply
        // entries are read with optString, so numeric ids come back as text.
        Object v = json(() -> RS.getDeliveryMsgs(au(), TextUtils.join(",", list1), TextUtils.join(",", list2)));
        if (v instanceof JSONArray)
            for (int i = 0; i < ((JSONArray) v).length(); i++)
                ids.add(((JSONArray) v).optString(i));
        return ids;
    }

    public HashMap<String, String> sendUserSendImage(String user_id, String image, String type) {
        return map(() -> RS.sendUserSendImage(au(), user_id, image, type));
    }

    public ArrayList<HashMap<String, String>> getMsgLockedUsers(Integer from, int limit) {
        return list(() -> RS.getMsgLockedUsers(au(), s(from), s(limit)));
    }

    public HashMap<String, String> sendPrivateMsgLock(String reason, String msg_id) {
        return map(() -> RS.sendPrivateMsgLock(au(), reason, msg_id));
    }

    public HashMap<String, String> sendPrivateMsgUnLock(String user_id) {
        return map(() -> RS.sendPrivateMsgUnLock(au(), user_id));
    }

    public ArrayList<HashMap<String, String>> getPrivateMsgReported(Integer from, int limit) {
        return list(() -> RS.getPrivateMsgReported(au(), s(from), s(limit)));
    }

    public ArrayList<HashMap<String, String>> getPrivateMsgFromReported(Integer from, Integer uid1, Integer uid2, int limit, int type) {
        return list(() -> RS.getPrivateMsgFromReported(au(), s(from), s(uid1), s(uid2), s(limit), s(type)));
    }

    // ---- groups ----

    public ArrayList<HashMap<String, String>> getGroupsList(Integer from, int limit) {
        return list(() -> RS.getGroupsList(au(), s(from), s(limit)));
    }

    public HashMap<String, String> getGroupInfo(Integer group_id) {
        return map(() -> RS.getGroupInfo(au(), s(group_id)));
    }

    public ArrayList<HashMap<String, String>> getGroupMsgs(Integer from, Integer group_id, int limit) {
        return list(() -> RS.getGroupMsgs(au(), s(from), s(group_id), s(limit)));
    }

    public ArrayList<HashMap<String, String>> getGroupMembers(Integer group_id, Integer from, int limit) {
        return list(() -> RS.getGroupMembers(au(), s(group_id), s(from), s(limit)));
    }

    public ArrayList<HashMap<String, String>> getGroupRequestList(Integer group_id) {
        return list(() -> RS.getGroupRequestList(au(), s(group_id)));
    }

    public Integer getGroupMemberRequestCount(Integer group_id) {
        return count(() -> RS.getGroupMemberRequestCount(au(), s(group_id)));
    }

    public HashMap<String, String> sendGroupCreate(String group_name) {
        return map(() -> RS.sendGroupCreate(au(), group_name));
    }

    public HashMap<String, String> sendGroupMemberRequest(String group_id) {
        return map(() -> RS.sendGroupMemberRequest(au(), group_id));
    }

    public HashMap<String, String> sendGroupMsg(String text, String group_id) {
        return map(() -> RS.sendGroupMsg(au(), text, group_id));
    }

    public HashMap<String, String> sendGroupMsgDelivery(Integer msg_id, int type) {
        return map(() -> RS.sendGroupMsgDelivery(au(), s(msg_id), s(type)));
    }

    public HashMap<String, String> sendGroupInfoNotifyCheck(int checked, Integer group_id) {
        return map(() -> RS.sendGroupInfoNotifyCheck(au(), s(checked), s(group_id)));
    }

    public HashMap<String, String> sendGroupRequestResult(Integer member_id, Integer value) {
        return map(() -> RS.sendGroupRequestResult(au(), s(member_id), s(value)));
    }

    public HashMap<String, String> sendGroupExit(Integer group_id) {
        return map(() -> RS.sendGroupExit(au(), s(group_id)));
    }

    public HashMap<String, String> sendGroupDisable(String group_id) {
        return map(() -> RS.sendGroupDisable(au(), group_id));
    }

    public HashMap<String, String> sendGroupMemberDelete(String member_id) {
        return map(() -> RS.sendGroupMemberDelete(au(), member_id));
    }

    public HashMap<String, String> sendGroupChangeName(String group_id, String group_name) {
        return map(() -> RS.sendGroupChangeName(au(), group_id, group_name));
    }

    public ArrayList<HashMap<String, String>> getAdminGroupMsgs(Integer group_id, Integer from, int limit) {
        return list(() -> RS.getAdminGroupMsgs(au(), s(group_id), s(from), s(limit)));
    }

    public ArrayList<HashMap<String, String>> getGroupMsgReported(Integer from, int limit) {
        return list(() -> RS.getGroupMsgReported(au(), s(from), s(limit)));
    }

    // ---- chat room ----

    public ArrayList<HashMap<String, String>> getChatRooms() {
        return list(() -> RS.getChatRooms(au()));
    }

    public ArrayList<HashMap<String, String>> getChatMsgs(Integer from, int limit, Integer room_id) {
        return list(() -> RS.getChatMsgs(au(), s(from), s(limit), s(room_id)));
    }

    public ArrayList<HashMap<String, String>> getChatMoreMsgs(Integer from, int limit, Integer room_id) {
        return list(() -> RS.getChatMoreMsgs(au(), s(from), s(limit), s(room_id)));
    }

    public Integer getChatOnlineCount(Integer room_id) {
        return count(() -> RS.getChatOnlineCount(au(), s(room_id)));
    }

    public ArrayList<HashMap<String, String>> getChatOnlineList(Integer room_id) {
        return list(() -> RS.getChatOnlineList(au(), s(room_id)));
    }

    public HashMap<String, String> sendChatMsg(String text, Integer room_id) {
        return map(() -> RS.sendChatMsg(au(), text, s(room_id)));
    }

    public HashMap<String, String> sendUserChatMute(String type, String chat_id) {
        return map(() -> RS.sendUserChatMute(au(), type, chat_id));
    }

    public HashMap<String, String> sendUserChatUnMute(String user_id) {
        return map(() -> RS.sendUserChatUnMute(au(), user_id));
    }

    public HashMap<String, String> sendUserChatLock(String reason, String chat_id) {
        return map(() -> RS.sendUserChatLock(au(), reason, chat_id));
    }

    public HashMap<String, String> sendUserChatUnLock(String lock_id) {
        return map(() -> RS.sendUserChatUnLock(au(), lock_id));
    }

    public ArrayList<HashMap<String, String>> getChatUserLocks(String user_id) {
        return list(() -> RS.getChatUserLocks(au(), user_id));
    }

    public ArrayList<HashMap<String, String>> getChatMutedUsers(Integer from, int limit) {
        return list(() -> RS.getChatMutedUsers(au(), s(from), s(limit)));
    }

    public ArrayList<HashMap<String, String>> getChatReportedMsgs(Integer from, int limit) {
        return list(() -> RS.getChatReportedMsgs(au(), s(from), s(limit)));
    }

    public ArrayList<HashMap<String, String>> getChatAdminUserMsgs(Integer from, Integer user_id, int limit, int type) {
        return list(() -> RS.getChatAdminUserMsgs(au(), s(from), s(user_id), s(limit), s(type)));
    }

    public HashMap<String, String> sendChatReportNotice(String text, String user_id, String report_id) {
        return map(() -> RS.sendChatReportNotice(au(), text, user_id, report_id));
    }

    // ---- staff ----

    public ArrayList<HashMap<String, String>> getAdminList(String type) {
        return list(() -> RS.getAdminList(au(), type));
    }

    public ArrayList<HashMap<String, String>> getAdminInbox(Integer from, Integer type, int limit) {
        return list(() -> RS.getAdminInbox(au(), s(from), s(type), s(limit)));
    }

    public Integer getAdminInboxCount(Integer from, int type) {
        return count(() -> RS.getAdminInboxCount(au(), s(from), s(type)));
    }

    public ArrayList<HashMap<String, String>> getAdminInboxUserMsgs(Integer from, Integer user_id, Integer type, int limit) {
        return list(() -> RS.getAdminInboxUserMsgs(au(), s(from), s(user_id), s(type), s(limit)));
    }

    public HashMap<String, String> sendAdminsFeedReplyMsg(String text, String user_id, String feed_id, String type) {
        return map(() -> RS.sendAdminsFeedReplyMsg(au(), text, user_id, feed_id, type));
    }

    public ArrayList<HashMap<String, String>> getLockedUsers(Integer from, int limit) {
        return list(() -> RS.getLockedUsers(au(), s(from), s(limit)));
    }

    public HashMap<String, String> sendUserFullLock(String reason, String user_id) {
        return map(() -> RS.sendUserFullLock(au(), reason, user_id));
    }

    public HashMap<String, String> sendUserChangeName(String user_id, String user_name) {
        return map(() -> RS.sendUserChangeName(au(), user_id, user_name));
    }

    public HashMap<String, String> sendUserChangeType(String user_id, Integer type, String cats) {
        return map(() -> RS.sendUserChangeType(au(), user_id, s(type), cats));
    }

    public ArrayList<HashMap<String, String>> getUserExchangeList(Integer from, int limit) {
        return list(() -> RS.getUserExchangeList(au(), s(from), s(limit)));
    }

    public HashMap<String, String> sendUserExchangeAccept(String ex_id) {
        return map(() -> RS.sendUserExchangeAccept(au(), ex_id));
    }

    public HashMap<String, String> sendUserExchangeRemove(String ex_id) {
        return map(() -> RS.sendUserExchangeRemove(au(), ex_id));
    }

    // ---- replies ----

    public HashMap<String, String> parseJsonMap(Response res) {
        try {
            // For callers that already hold a raw Response. An array reply, bad JSON or an
            // unreadable body all give an empty map, and unlike json no error toast is shown.
            return toMap(new JSONObject(body(res)));
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    public void showError(RetrofitError e) {
        // Shows the same fixed connection-error text whatever the error was.
        toast("خطا در اتصال به سرور");
    }

    /**
     * Defers both the request and the building of its arguments into json's try block, so
     * exceptions from data or getPackageInfo are caught along with network failures.
     */
    interface Call {
        Response run() throws Exception;
    }

    /** The reply as a JSONObject or JSONArray, null when the request or the JSON failed. */
    private Object json(Call call) {
        try {
            // nextValue can also return a plain string, number or boolean for a reply that is not
            // an object or array; map, list and count treat those as empty.
            Object v = new JSONTokener(body(call.run())).nextValue();
            // The error object is still returned after the toast, so map gives a map holding
            // "error" and none of the result keys that callers check for.
            if (v instanceof JSONObject && ((JSONObject) v).has("error"))
                toast(((JSONObject) v).optString("error"));
            return v;
        } catch (Exception e) {
            // Any exception becomes null: a RetrofitError, an I/O failure while reading, or text
            // that is not JSON.
            return null;
        }
    }

    private HashMap<String, String> map(Call call) {
        Object v = json(call);
        return v instanceof JSONObject ? toMap((JSONObject) v) : new HashMap<String, String>();
    }

    private ArrayList<HashMap<String, String>> list(Call call) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        Object v = json(call);
        if (v instanceof JSONArray)
            for (int i = 0; i < ((JSONArray) v).length(); i++)
                if (((JSONArray) v).optJSONObject(i) != null)
                    rows.add(toMap(((JSONArray) v).optJSONObject(i)));
        return rows;
    }

    private Integer count(Call call) {
        Object v = json(call);
        // {"count":3} gives 3; an array reply, a missing key or a failure gives 0.
        return v instanceof JSONObject ? ((JSONObject) v).optInt("count") : 0;
    }

    private HashMap<String, String> toMap(JSONObject o) {
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // JSON null values are left out, so a null field looks the same to callers as an
            // absent one. Every other value becomes text: 5 gives "5", true gives "true", and a
            // nested object gives its JSON text.
            if (!o.isNull(key))
                map.put(key, String.valueOf(o.opt(key)));
        }
        return map;
    }

    private String body(Response res) throws Exception {
        // Reads the whole body into memory 4 KB at a time and decodes it as UTF-8 only at the end,
        // so a multibyte character split across two reads still decodes correctly.
        InputStream in = res.getBody().in();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; )
            out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    /** The data field: a JSON object of the given name/value pairs. */
    private String data(Object... pairs) throws Exception {
        JSONObject o = new JSONObject();
        // Arguments alternate name, value. An odd count throws ArrayIndexOutOfBoundsException,
        // which json catches. org.json removes the name when put is given a null value, so null
        // fields are left out of the object.
        for (int i = 0; i < pairs.length; i += 2)
            o.put((String) pairs[i], pairs[i + 1]);
        return o.toString();
    }

    private String au() {
        // Sent as the first argument of nearly every RS call and inside every picture and file
        // URL.
        return fn.getAucode(ctx);
    }

    private String deviceId() {
        try {
            // Any failure, such as a SecurityException when the phone-state permission is missing,
            // gives an empty string, and so does a null id.
            String id = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    private static String s(Object o) {
        // Keeps null as null instead of the text "null": s(null) is null and s(20) is "20".
        return o == null ? null : o.toString();
    }

    private void toast(final String text) {
        // Posted to the main looper so that worker threads, where every request runs, can show
        // toasts.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show());
    }
}
