/*
 * Requests a per-app configuration over HTTP on a background executor. It builds the URL from the
 * app id and platform id, signs the app id plus the current Unix seconds with the app key, posts a
 * JSON body and reads "code" and "data" from the reply into the callback: onSuccess on code 0,
 * onFailed on any other code, a missing reply or an exception. The server base is the system
 * property permission.config.server when set (a server on this machine for runs and tests), else
 * the default host. doPost does the exchange and returns the body text for any status, or null
 * when it throws. The singleton gets a new single-thread executor on each getConfig call, submits
 * one task to it, then shuts it down.
 */
package com.bradedex.demand.agreement.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPermissionApplyConfigOnNetworkUtil {
    /**
     * volatile makes the instance written inside the lock visible to threads that read it in the
     * unlocked first check.
     */
    private static volatile GetPermissionApplyConfigOnNetworkUtil INSTANCE = null;

    private static final String TAG = "LogUtils_" + GetPermissionApplyConfigOnNetworkUtil.class.getName();


    // 执行网络请求
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Double-checked: the lock is taken only while the instance is still null, so concurrent first
     * calls create one object.
     */
    public static GetPermissionApplyConfigOnNetworkUtil getInstance() {
        if (INSTANCE == null) {
            synchronized (GetPermissionApplyConfigOnNetworkUtil.class) {
                if (INSTANCE == null) {
                    INSTANCE = new GetPermissionApplyConfigOnNetworkUtil();
                }
            }
        }
        return INSTANCE;
    }


    /**
     * Returns at once; request, signing and parsing all run on the executor's worker thread.
     */
    public void getConfig(final Context context, final OnGetConfigCallBack callBack) {
        Logger.e(TAG, "getPermissionApplySwitchOnNetwork");
        // A fresh pool is needed on every call because the previous one was shut down below, and a
        // shut-down executor rejects new tasks.
        executor = Executors.newFixedThreadPool(1);
        Thread permissionApplyDescSwitch = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String appId = PrivacyAgreementToolSupport.init(context).getAppid();
                    String platformId = PrivacyAgreementToolSupport.init(context).getPlatformId();
                    String appKey = PrivacyAgreementToolSupport.init(context).getAppKey();
                    // The path is base + appId + "/" + platformId; e.g. appId "123" and platformId
                    // "7" end the URL with 123/7.
                    StringBuffer permissionAgreementServerUrl = new StringBuffer(System.getProperty("permission.config.server", "https://api.sdk-provider.example") + "/v2/commonServer/app-config/get-apply-permission-content-config/");
                    // appId
                    permissionAgreementServerUrl.append(appId).append("/");
                    // platformId
                    permissionAgreementServerUrl.append(platformId);

                    long time = System.currentTimeMillis() / 1000;
                    // The signed text is the app id followed by Unix seconds: appId "123" at
                    // second 1000 gives "1231000".
                    String key = appId + time;
                    // 签名
                    String appIdSign = PrivacyAgreementToolSupport.init(context).hmacSHA1(appKey, key).trim();
                    String requestData = "";
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.putOpt("app_id", appId);
                        jsonObject.putOpt("event_time_client", time);
                        jsonObject.putOpt("signature", appIdSign);
                        // putOpt skips null values, so a null app id leaves its key out; if
                        // building fails, the body stays empty and the request is still sent.
                        requestData = jsonObject.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }

                    // Gets the body text for any HTTP status, or null when the exchange itself
                    // threw.
                    String response = doPost(permissionAgreementServerUrl.toString(), HttpMethod.POST, requestData);
                    if (response != null) {
                        // A body that isn't JSON or has no "code" throws here and lands in the
                        // final catch.
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        if (code == 0) {
                            Logger.i(TAG, "getResponse success:" + response);
                            // On code 0, "data" must exist or getJSONObject throws; is_show
                            // defaults to true and apply_content to "" when absent.
                            JSONObject dataJsonObject = jsonObject.getJSONObject("data");
                            boolean isShow = dataJsonObject.optBoolean("is_show", true);
                            String content = dataJsonObject.optString("apply_content", "");
                            callBack.onSuccess(content, isShow);
                        } else {
                            Log.e(TAG, "getResponse fail：" + response);
                            callBack.onFailed();
                        }

                    } else {
                        Log.e(TAG, "getResponse fail：" + response);
                        callBack.onFailed();
                    }
                } catch (Exception e) {
                    // Every failure in signing, connecting or parsing ends the task here with a
                    // log entry and onFailed.
                    Log.e(TAG, "UnsupportedEncodingException: " + e.getMessage());
                    e.printStackTrace();
                    callBack.onFailed();
                }
            }
        }, "许可协议开关");
        executor.execute(permissionApplyDescSwitch);
        // shutdown() still lets the task just submitted run to the end, after which the single
        // worker thread exits.
        executor.shutdown();


    }

    private enum HttpMethod {
        GET, POST
    }

    private String doPost(String sUrl, HttpMethod method, String data) {
        try {
            URL url = new URL(sUrl);
            Logger.e(TAG, "permissionApply api:" + sUrl);
            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
            // Only connecting is bounded, at 3000 ms; reading uses the connection's default read
            // timeout.
            httpUrlConnection.setConnectTimeout(3000);
            if (method == HttpMethod.GET) {
                httpUrlConnection.setRequestMethod("GET");
                httpUrlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=utf-8");
                httpUrlConnection.setRequestProperty("Accept-Charset", "utf-8");
            } else if (method == HttpMethod.POST) {
                Logger.e(TAG, "-----------------data : " + data);
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=utf-8");
                httpUrlConnection.setRequestProperty("Accept-Charset", "utf-8");
                // Length is counted in UTF-8 bytes, not chars: a 2-character Chinese string is 6
                // bytes. A null data throws here, which ends in a null return.
                httpUrlConnection.setRequestProperty("Content-Length", String.valueOf(data.getBytes("utf-8").length));
                httpUrlConnection.setDoOutput(true);
                OutputStream outputStream = httpUrlConnection.getOutputStream();
                outputStream.write(data.getBytes("utf-8"));
                outputStream.flush();
                outputStream.close();
            }

            // Reading the status completes the request; any code other than exactly 200 is read
            // from the error stream.
            int responseCode = httpUrlConnection.getResponseCode();
            Logger.e(TAG, responseCode + "");

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = httpUrlConnection.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(is, "utf-8"));

                StringBuilder total = new StringBuilder();
                for (String line; (line = r.readLine()) != null; ) {
                    // readLine strips line terminators and each line gets '\n' back, so a
                    // non-empty result always ends in a newline.
                    total.append(line).append('\n');
                }
                r.close();
                return total.toString();
            } else {
                // getErrorStream() returns null when the server sent no error body; the reader
                // then throws and the method returns null.
                InputStream is = httpUrlConnection.getErrorStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(is, "utf-8"));

                StringBuilder total = new StringBuilder();
                for (String line; (line = r.readLine()) != null; ) {
                    total.append(line).append('\n');
                }
                r.close();
                return total.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public interface OnGetConfigCallBack {
        void onSuccess(String content, boolean isShow);

        void onFailed();
    }

}
