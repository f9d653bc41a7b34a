/*
 * Reads what the agreement screens need from the app itself: the permissions that its manifest
 * requests, and the app id, platform id and app key of TrackSdkConfig.properties. It also
 * signs request data for the config server with HMAC-SHA1.
 */
package com.bradedex.demand.agreement.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.bradedex.demand.agreement.config.PlatformConfig;

import java.nio.charset.StandardCharsets;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PrivacyAgreementToolSupport {

    private static final String TAG = "LogUtils_" + PrivacyAgreementToolSupport.class.getName();

    private static PrivacyAgreementToolSupport instance;

    private Context mContext;

    /**
     * Keeps the application context of the latest call, and loads PlatformConfig from it.
     */
    public static synchronized PrivacyAgreementToolSupport init(Context context) {
        if (instance == null) {
            instance = new PrivacyAgreementToolSupport();
        }
        instance.mContext = context.getApplicationContext();
        PlatformConfig.init(instance.mContext);
        return instance;
    }

    /**
     * 清单中申请的权限。安装时已授予的普通权限由调用方按 checkSelfPermission 略过，余下的即运行时权限。
     */
    public String[] getPermissions() {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "getPermissions:" + e.getMessage());
            return null;
        }
    }

    public String getAppid() {
        return PlatformConfig.getInstance().get(PlatformConfig.App_ID);
    }

    public String getPlatformId() {
        return PlatformConfig.getInstance().get(PlatformConfig.Platform_ID);
    }

    public String getAppKey() {
        return PlatformConfig.getInstance().get("app_key");
    }

    /**
     * HMAC-SHA1 of data keyed with key, in Base64 (ending in a line break, which callers trim).
     */
    public String hmacSHA1(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] sign = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(sign, Base64.DEFAULT);
    }
}
