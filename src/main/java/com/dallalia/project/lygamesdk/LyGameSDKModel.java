/*
 * Bridges the game's script layer and LySDKManager. Startup runs ShowSplashView, whose finish
 * callback sets a flag and calls TryInitSDK. That call checks three flags and posts InitSDKInMT to
 * the main thread, which registers a listener that turns each SDK result into a named event (an
 * empty or JSON string payload) through DispatchLuaEvent. Every request from the game (login, pay,
 * share, role logs, tracking) is posted through MainThreadHandler, and its JSON string is turned
 * into an SDK builder object inside the posted task. All of these pass _activity, so InitActivity
 * must run before any of them.
 */
package com.dallalia.project.lygamesdk;

import android.app.Activity;

import com.dallalia.project.platformsdk.PlatformSdkModel;
import com.dallalia.project.platformsdk.PlatformSdkModel_Default;
import com.dallalia.project.util.MainThreadHandler;
import com.lygame.core.common.entity.HistoryOrder;
import com.lygame.core.common.entity.RoleInfo;
import com.lygame.core.common.entity.SdkPaymentInfo;
import com.lygame.core.common.share.ShareObject;
import com.lygame.core.common.util.http.GsonUtil;
import com.lygame.core.entrance.listener.SdkListener;
import com.lygame.core.widget.SplashView;
import com.lygame.sdk.LySDKManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LyGameSDKModel extends PlatformSdkModel_Default {

    /**
     * Defaults to false, so getSdkId reports 9; when true it reports 0.
     */
    protected static boolean DUMMY_MODE;

    @Override
    public int getSdkId() {
        //UA测试模式 SDKId = 0
        if (DUMMY_MODE) {
            return 0;
        }
        return 9;
    }

    /**
     * Creates the model on the first call and returns that same object afterwards. The activity
     * casts the result to LyGameSDKModel, so it relies on this method making the first instance.
     */
    public static PlatformSdkModel instance() {
        if (_instance == null) {
            _instance = new LyGameSDKModel();
        }
        return _instance;
    }


    /**
     * Stays null until InitActivity; every posted SDK call passes this value along.
     */
    protected Activity _activity = null;

    public void InitActivity(Activity activity) {
        _activity = activity;
    }


    /**
     * Set only by the init success callback, and nothing in this class clears it, so after one
     * success TryInitSDK always declines.
     */
    protected boolean _initSucceed = false;
    /**
     * True from the moment TryInitSDK schedules init until the success or failure callback runs.
     */
    protected boolean _initing = false;
    /**
     * Set only when the splash finishes; until then TryInitSDK refuses to start.
     */
    protected boolean _splashFinished = false;

    public void ShowSplashView() {
        debugLog("ShowSplashView start");
        LySDKManager.getInstance().showSplashView(_activity, new SplashView.SplashFinishListener() {
            @Override
            public void onFinish() {
                // The flag must be set before TryInitSDK, or its first guard would return false
                // and init would never be scheduled from here.
                _splashFinished = true;
                debugLog("ShowSplashView finished");
                TryInitSDK();
            }
        });

    }

    //SDK 初始化，要求在主线程计时
    public void InitSDKInMT() {
        debugLog("InitSDKInMT");
        // One listener serves the whole session: init, login, logout, exit, pay, order query and
        // share results all arrive here.
        LySDKManager.getInstance().init(_activity, new SdkListener() {
            @Override
            public void onInitSuccess() {
                // Clearing _initing together with setting _initSucceed leaves TryInitSDK rejecting
                // any further attempts.
                _initing = false;
                _initSucceed = true;
                DispatchLuaEvent("OnInitSucceed", "");
            }

            @Override
            public void onInitFail(int code, String des) {
                // Only _initing is cleared, so _initSucceed stays false and a later TryInitSDK
                // call can start a fresh attempt.
                _initing = false;
                DispatchLuaEvent("OnInitFailed", "");
            }

            @Override
            public void onLogin(String userId, String token) {
                // Payload example: userId "u1" with token "t1" becomes
                // {"userId":"u1","token":"t1"}.
                JSONObject jso = new JSONObject();
                try {
                    jso.put("userId", userId);
                    jso.put("token", token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                DispatchLuaEvent("OnLoginSucceed", jso.toString());
            }

            @Override
            public void onLoginFail(int code, String des) {
                JSONObject jso = new JSONObject();
                try {
                    jso.put("code", code);
                    jso.put("des", des);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                DispatchLuaEvent("OnLoginFailed", jso.toString());
            }

            @Override
            public void onLogoutSuccess() {
                DispatchLuaEvent("OnLogoutSucceed", "");
            }

            @Override
            public void onLogoutFail() {
                DispatchLuaEvent("OnLogoutFailed", "");
            }

            @Override
            public void onExit(int which) {
                // The exit request is honoured whatever value which has.
                LySDKManager.getInstance().exitGame();
            }

            @Override
            public void onPaySuccess(String cpOrderId) {
                // The order id is dropped; the event carries an empty payload.
                DispatchLuaEvent("OnPaySucceed", "");
            }

            @Override
            public void onPayFail(String cpOrderId, int code, String des) {
                JSONObject jso = new JSONObject();
                // Starts empty, so if building the JSON throws, the event carries "" instead of a
                // partial object.
                String jsonStr = "";
                try {
                    jso.put("gameExtra", cpOrderId);//cpOrderId==gameExtra
                    jso.put("code", code);
                    jso.put("des", des);
                    jsonStr = jso.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                DispatchLuaEvent("OnPayFailed", jsonStr);
            }

            @Override
            public void onQueryOrderSuccess(List<HistoryOrder> orders) {
                // The list of orders is serialised by GsonUtil into one JSON array string for the
                // event.
                String jsons = GsonUtil.getInstance().toJson(orders);
                DispatchLuaEvent("OnQueryOrderSucceed", jsons);
            }

            @Override
            public void onQueryOrderFail() {
                DispatchLuaEvent("OnQueryOrderFailed", "");
            }

            @Override
            public void onShareSuccess(String result) {
                DispatchLuaEvent("OnShareSucceed", "");
            }

            @Override
            public void onShareCancel(String result) {
                DispatchLuaEvent("OnShareCancel", "");
            }

            @Override
            public void onShareError(String result) {
                DispatchLuaEvent("OnShareError", "");
            }
        }, null);
    }

    public boolean IsInitSucceed() {
        return _initSucceed;
    }

    public boolean IsIniting() {
        return _initing;
    }

    /**
     * Returns true only when it actually scheduled init. For example, a call before the splash
     * ends returns false, and the splash's finish callback calls it again; with the splash done,
     * no init running and no success yet, it sets _initing and returns true.
     */
    public boolean TryInitSDK() {
        if (_splashFinished == false) {
            return false;
        }
        if (IsIniting()) {
            return false;
        }
        if (IsInitSucceed()) {
            return false;
        }
        // The flag is set at once, before the posted task runs, so a second call in the meantime
        // hits the IsIniting guard and cannot schedule a duplicate init.
        _initing = true;
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                InitSDKInMT();
            }
        });
        return true;
    }

    @Override
    public boolean showPlatformExitDialog() {
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                LySDKManager.getInstance().showExitDialog(_activity);
            }
        });
        return true;
    }

    @Override
    public void loginSdk() {
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                LySDKManager.getInstance().login(_activity);
            }
        });
    }

    @Override
    public boolean logoutSdk() {
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                LySDKManager.getInstance().logout();
            }
        });
        return true;
    }

    /**
     * All five keys are required. getString throws on the first missing key, and parsing stops
     * there: if "productCode" is absent, only gameOrderId and gameExt are set. The builder is
     * still built and returned. Invalid JSON sets no field at all.
     */
    protected SdkPaymentInfo JsonStr2PaymentInfo(String jsonStr) {
        SdkPaymentInfo.Builder builder = new SdkPaymentInfo.Builder();

        try {
            JSONObject jso = new JSONObject(jsonStr);
            builder.gameOrderId(jso.getString("gameOrderId"));
            builder.gameExt(jso.getString("gameExt"));
            builder.productCode(jso.getString("productCode"));
            builder.amount(jso.getString("amount"));
            builder.currency(jso.getString("currency"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return builder.build();
    }

    @Override
    public void pay(final String jsonStr) {
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                SdkPaymentInfo payInfo = JsonStr2PaymentInfo(jsonStr);
                // The payment always goes through the fixed "googlepay" channel string, whatever
                // the JSON holds.
                LySDKManager.getInstance().pay(_activity, payInfo, "googlepay");
            }
        });
    }


    /**
     * The keys from serverId to guildLevel are required and read in order; a missing or mistyped
     * one throws and skips every later key, including the three optional guild-leader keys. Those
     * three are set only when present.
     */
    protected RoleInfo JsonStr2RoleInfo(String jsonStr) {
        RoleInfo.Builder builder = new RoleInfo.Builder();
        try {
            JSONObject json = new JSONObject(jsonStr);
            builder.serverId(json.getString("serverId"));
            builder.serverName(json.getString("serverName"));
            builder.platformUId(json.getString("platformUId"));
            builder.roleId(json.getString("roleId"));
            builder.roleName(json.getString("roleName"));
            builder.roleLevel(json.getInt("roleLevel"));

            builder.vipLevel(json.getInt("vipLevel"));
            // The time fields are read as longs and the level fields as ints, so the game must
            // send them as numbers that fit those types.
            builder.roleCTime(json.getLong("roleCTime"));
            builder.loginTime(json.getLong("loginTime"));
            builder.logoutTime(json.getLong("logoutTime"));
            builder.onlineTime(json.getLong("onlineTime"));

            builder.guildId(json.getString("guildId"));
            builder.guildName(json.getString("guildName"));
            builder.guildLevel(json.getInt("guildLevel"));

            if (json.has("guildLeaderUserId")) {
                builder.guildLeaderUserId(json.getString("guildLeaderUserId"));
            }
            if (json.has("guildLeaderRoleId")) {
                builder.guildLeaderRoleId(json.getString("guildLeaderRoleId"));
            }
            if (json.has("guildLeaderName")) {
                builder.guildLeaderName(json.getString("guildLeaderName"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return builder.build();
    }

    public void LogEnterGame(final String jsonStr) {
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                // Parsing runs inside the posted task, so a malformed string only prints a stack
                // trace on the main thread, and an incomplete RoleInfo is still reported.
                RoleInfo roleInfo = JsonStr2RoleInfo(jsonStr);
                LySDKManager.getInstance().onLoginServerSuc(roleInfo);
            }
        });
    }

    public void LogRoleCreate(final String jsonStr) {
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                RoleInfo roleInfo = JsonStr2RoleInfo(jsonStr);
                LySDKManager.getInstance().onCreateRoleSuc(roleInfo);
            }
        });
    }

    public void LogRoleUpdate(final String jsonStr) {
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                RoleInfo roleInfo = JsonStr2RoleInfo(jsonStr);
                LySDKManager.getInstance().updateRoleInfo(roleInfo);
            }
        });
    }

    public void LogGameReady() {
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                LySDKManager.getInstance().onGameReady();
            }
        });
    }

    /**
     * Title, description, URLs and image fields are optional and are set only when present. The
     * platform is set inside the try, after parsing, so invalid JSON leaves the object without a
     * platform and with no fields.
     */
    protected ShareObject JsonStr2ShareObject(String jsonStr) {
        ShareObject.Builder builder = new ShareObject.Builder();
        try {
            JSONObject jso = new JSONObject(jsonStr);
            builder.sharePlatform("FB");

            if (jso.has("title")) {
                builder.title(jso.getString("title"));
            }

            if (jso.has("des")) {
                builder.des(jso.getString("des"));
            }

            if (jso.has("shareUrl")) {
                builder.shareUrl(jso.getString("shareUrl"));
            }

            if (jso.has("imgPath")) {
                builder.imgPath(jso.getString("imgPath"));
            }

            if (jso.has("imgUrl")) {
                builder.imgUrl(jso.getString("imgUrl"));
            }

            // The extra field is always set to null, whatever the input holds.
            builder.extra(null);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return builder.build();

    }

    public void ShareContent(final String jsonStr) {
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                ShareObject obj = JsonStr2ShareObject(jsonStr);
                LySDKManager.getInstance().share(_activity, obj);
            }
        });
    }

    public void MailTo(final String mailAddresss, final String subject, final String content) {
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                // The three strings pass through to the SDK unchanged.
                LySDKManager.getInstance().mailto(_activity, mailAddresss, subject, content);
            }
        });
    }

    /**
     * Copies every top-level key of the object into a map of strings. For example,
     * {"a":"1","b":"x"} gives a→"1" and b→"x". An empty object gives an empty map. Invalid JSON
     * also gives an empty map, and a failure partway keeps the entries already read.
     */
    protected Map<String, String> JsonStr2StringMap(String jsonString) {
        Map<String, String> map = new HashMap<String, String>();

        try {
            JSONObject jso = new JSONObject(jsonString);

            Iterator<String> nameItr = jso.keys();

            while (nameItr.hasNext()) {
                String key = nameItr.next();
                String value = jso.getString(key);
                map.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return map;
    }

    public void TrackEvent(final String eventName, final String eventToken, final String extendParamsJsonStr) {
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                // The parameters are parsed on the main thread; bad JSON sends the event with an
                // empty or partial map instead of dropping it.
                Map<String, String> extendParams = JsonStr2StringMap(extendParamsJsonStr);
                LySDKManager.getInstance().trackEvent(eventName, eventToken, extendParams);
            }
        });
    }

    public void SensorsTrack(final String eventId, final String propertiesJsonStr) {
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                // The properties get the same lenient parsing as TrackEvent: the event is still
                // sent when the string is not valid JSON.
                Map<String, String> properties = JsonStr2StringMap(propertiesJsonStr);
                LySDKManager.getInstance().sensorsTrack(eventId, properties);
            }
        });
    }

    public void RateUs() {
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                // Like the other posted calls, this depends on _activity having been set through
                // InitActivity.
                LySDKManager.getInstance().rateUs(_activity);
            }
        });
    }

    public void OpenMarketDetailPage() {
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                // The market page is opened through the SDK with the stored activity, on the main
                // thread.
                LySDKManager.getInstance().openMarketDetailPage(_activity);
            }

        });
    }


}
