/*
 * Tests LyGameSDKModel as the platform SDK model: calls made through PlatformSdkModel or
 * LyGameSDKModel commands are logged as LySDK lines and answered with _PlatformSDK
 * DispatchLuaEvent messages. It also checks the JSON helpers that build payment, role and share
 * objects and string maps, and the default model that answers when no SDK model is set.
 */
package com.dallalia.project.lygamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dallalia.project.AppTestBase;
import com.dallalia.project.platformsdk.PlatformSdkModel;
import com.dallalia.project.platformsdk.PlatformSdkModel_Default;

import org.junit.Test;

public class LyGameSDKModelTest extends AppTestBase {
    private static final String SDK = "com.dallalia.project.platformsdk.PlatformSdkModel ";
    private static final String MODEL = "com.dallalia.project.lygamesdk.LyGameSDKModel ";
    /**
     * Role JSON without its closing brace, so each test can add guild-leader keys before closing
     * it.
     */
    private static final String ROLE = "{\"serverId\":\"s1\",\"serverName\":\"North\",\"platformUId\":\"p9\",\"roleId\":\"r7\","
            + "\"roleName\":\"Aria\",\"roleLevel\":30,\"vipLevel\":2,\"roleCTime\":1700000000000,\"loginTime\":1700000100000,"
            + "\"logoutTime\":1700000200000,\"onlineTime\":3600,\"guildId\":\"g1\",\"guildName\":\"Owls\",\"guildLevel\":4";
    /**
     * Expected toString text for every key in ROLE, in the same order.
     */
    private static final String ROLE_FIELDS = "serverId=s1, serverName=North, platformUId=p9, roleId=r7, roleName=Aria, "
            + "roleLevel=30, vipLevel=2, roleCTime=1700000000000, loginTime=1700000100000, logoutTime=1700000200000, "
            + "onlineTime=3600, guildId=g1, guildName=Owls, guildLevel=4";

    /**
     * Wraps JSON as one quoted command argument, escaping each inner double quote with a
     * backslash.
     */
    private static String quoted(String json) {
        return "\"" + json.replace("\"", "\\\"") + "\"";
    }

    @Test
    public void sdkCallsComeBackAsLuaEvents() throws Exception {
        assertTrue(PlatformSdkModel.instance() instanceof LyGameSDKModel);
        assertEquals(9, run(SDK + "getSdkId []"));
        output();
        run(SDK + "loginSdk []");
        // Login must report the userId given here and a token of 36 characters made of hex digits
        // and dashes.
        assertTrue(output().matches("(?s).*DispatchLuaEvent OnLoginSucceed:\\{\"userId\":\"guest_5a1e0d3c9b7f2e41\",\"token\":\"[-0-9a-f]{36}\"}\n.*"));
        run(SDK + "logoutSdk []");
        assertSent("_PlatformSDK DispatchLuaEvent OnLogoutSucceed:");
        run(SDK + "pay [" + quoted("{\"gameOrderId\":\"o1\",\"gameExt\":\"ext1\",\"productCode\":\"gem\",\"amount\":\"0.99\",\"currency\":\"USD\"}") + "]");
        String paid = output();
        assertTrue(paid.contains("LySDK pay googlepay SdkPaymentInfo{gameOrderId=o1, gameExt=ext1, productCode=gem, amount=0.99, currency=USD}"));
        // Pay is logged with googlepay and all five fields, and the reply is a failure with code
        // -1 that returns gameExt as gameExtra.
        assertTrue(paid.contains("DispatchLuaEvent OnPayFailed:{\"gameExtra\":\"ext1\",\"code\":-1,"));

        run(MODEL + "LogEnterGame [" + quoted(ROLE + ",\"guildLeaderName\":\"Bo\"}") + "]");
        run(MODEL + "LogRoleCreate [" + quoted(ROLE + "}") + "]");
        run(MODEL + "LogRoleUpdate [" + quoted(ROLE + ",\"guildLeaderUserId\":\"u1\",\"guildLeaderRoleId\":\"r1\"}") + "]");
        String roles = output();
        // Each role call logs the full RoleInfo plus only the guild-leader keys its own JSON had.
        assertTrue(roles.contains("LySDK onLoginServerSuc RoleInfo{" + ROLE_FIELDS + ", guildLeaderName=Bo}\n"));
        assertTrue(roles.contains("LySDK onCreateRoleSuc RoleInfo{" + ROLE_FIELDS + "}\n"));
        assertTrue(roles.contains("LySDK updateRoleInfo RoleInfo{" + ROLE_FIELDS + ", guildLeaderUserId=u1, guildLeaderRoleId=r1}\n"));

        run(MODEL + "ShareContent [" + quoted("{\"title\":\"Join\",\"shareUrl\":\"https://example.org\"}") + "]");
        run(MODEL + "MailTo [\"a@example.org\", \"Hi\", \"Body\"]");
        run(MODEL + "TrackEvent [\"level_up\", \"tk\", " + quoted("{\"level\":\"5\"}") + "]");
        // A property string that is not JSON is logged as an empty map rather than failing.
        run(MODEL + "SensorsTrack [\"login\", \"not json\"]");
        run(MODEL + "LogGameReady []");
        run(MODEL + "RateUs []");
        run(MODEL + "OpenMarketDetailPage []");
        String rest = output();
        for (String line : new String[]{"LySDK share ShareObject{sharePlatform=FB, title=Join, shareUrl=https://example.org, extra=null}",
                "UnitySendMessage _PlatformSDK DispatchLuaEvent OnShareSucceed:", "LySDK mailto a@example.org subject=Hi content=Body",
                "LySDK trackEvent level_up tk {level=5}", "LySDK sensorsTrack login {}", "LySDK onGameReady", "LySDK rateUs",
                "LySDK openMarketDetailPage"}) {
            assertTrue(line, rest.contains(line + "\n"));
        }

        // The exit dialog call returns true and finishes the activity.
        assertEquals(true, run(SDK + "showPlatformExitDialog []"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jsonConversionsStopAtTheFirstMissingRequiredKey() {
        LyGameSDKModel model = (LyGameSDKModel) PlatformSdkModel.instance();
        // Conversion stops at the first missing required key: productCode is absent, so amount
        // never reaches the object even though it is present.
        assertEquals("SdkPaymentInfo{gameOrderId=o1, gameExt=e}",
                model.JsonStr2PaymentInfo("{\"gameOrderId\":\"o1\",\"gameExt\":\"e\",\"amount\":\"1\"}").toString());
        // serverName is missing after serverId, so roleId and guildLeaderName are dropped as well.
        assertEquals("RoleInfo{serverId=s1}", model.JsonStr2RoleInfo("{\"serverId\":\"s1\",\"roleId\":\"r\",\"guildLeaderName\":\"x\"}").toString());
        // Input that cannot be parsed gives an empty object rather than null.
        assertEquals("ShareObject{}", model.JsonStr2ShareObject("nope").toString());
        // The number 1 and the array [2] come back as their JSON text, and the TreeMap sorts the
        // keys so the printed form is stable.
        assertEquals("{a=1, b=[2]}", new java.util.TreeMap<>(model.JsonStr2StringMap("{\"a\":1,\"b\":[2]}")).toString());
    }

    @Test
    public void defaultModelAnswersWhenNoSdkIsSet() throws Exception {
        set(PlatformSdkModel.class, "_instance", null);
        PlatformSdkModel model = PlatformSdkModel.instance();
        assertTrue(model instanceof PlatformSdkModel_Default);
        assertEquals(0, model.getSdkId());
        assertFalse(model.showPlatformExitDialog());
        assertFalse(activity.isFinishing());
    }
}
