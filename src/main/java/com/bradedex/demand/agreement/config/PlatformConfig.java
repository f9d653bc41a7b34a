/*
 * Loads the key/value pairs of the assets file TrackSdkConfig.properties once into a static map
 * and serves them as strings or parsed ints. init must run before the getters. Before it runs,
 * they return NONE_EXISTED_ID, "debug" or null.
 */
package com.bradedex.demand.agreement.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * <pre>
 * 读取 assets 中 TrackSdkConfig.properties 的配置
 * </pre>
 */
public class PlatformConfig {

    /**
     * Returned by getAppId and getPlatformId while init has not run or the file holds no such id.
     */
    public static final int NONE_EXISTED_ID = -10086;


    // 以下是 TrackSdkConfig.properties 配置的键
    public static final String CHANGE_UPDATE_PRIVACY = "change_update_privacy";
    public static final String SINGLE = "single";
    public static final String VERSION = "version";
    public static final String App_ID = "app_id";
    public static final String Platform_ID = "platform_id";
    public static final String IS_HIDE_LOGO = "hide_logo";
    public static final String OPEN_PERMISSION_DESCRIPTION = "open_permission_description";
    public static final String OPEN_PERMISSION_DESC_TIPS = "open_permission_desc_tips";

    /**
     * Static and shared by every caller. It is filled once from the properties file and never
     * changed afterward.
     */
    private static Map save;
    private static PlatformConfig instance;


    private PlatformConfig() {
    }

    public static PlatformConfig getInstance() {
        if (instance == null) {
            instance = new PlatformConfig();
        }
        return instance;
    }

    public static void init(Context context) {
        // The map is assigned before reading. If the asset is missing or unreadable, the map stays
        // empty, so the string getters see no keys instead of their pre-init defaults. Later init
        // calls do nothing.
        if (save == null) {
            save = new HashMap();
            // 读取配置
            String fileName = "TrackSdkConfig.properties";
            try {
                InputStream in = context.getAssets().open(fileName);
                Properties properties = new Properties();
                // Reading through a UTF-8 reader keeps non-ASCII values intact. Properties.load on
                // a raw stream would decode as ISO-8859-1.
                properties.load(new InputStreamReader(in, "UTF-8"));
                Iterator<Map.Entry<Object, Object>> iterator = properties.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Object, Object> entry = iterator.next();
                    save.put(entry.getKey(), entry.getValue());
                }
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public int getAppId() {
        // The value is stored as a string and parsed here, so app_id=1005 yields 1005.
        return save != null && save.get(App_ID) != null ? Integer.valueOf((String) save.get(App_ID)) : NONE_EXISTED_ID;
    }

    public int getPlatformId() {
        return save != null && save.get(Platform_ID) != null ? Integer.valueOf((String) save.get(Platform_ID)) : NONE_EXISTED_ID;
    }

    public String getVersion() {
        return save != null ? (String) save.get(VERSION) : "debug";
    }

    public String get(String key) {
        return save != null ? (String) save.get(key) : null;
    }

}
