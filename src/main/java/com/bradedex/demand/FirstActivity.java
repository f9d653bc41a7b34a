/*
 * Launch screen that puts the privacy agreement and a runtime permission request in front of the
 * game, then starts the game activity named in the manifest meta-data. onCreate loads
 * PlatformConfig and shows the agreement. Its close callback either goes straight to
 * checkAndRequestPermission (API 23+) or openGame, or first shows the permission tips dialog,
 * whose know() saves a seen flag and then continues the same way. checkAndRequestPermission opens
 * the game at once when nothing is missing. Otherwise onRequestPermissionsResult opens it after
 * the system prompt, whether or not anything was granted.
 */
package com.bradedex.demand;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bradedex.demand.agreement.JkPrivacyAgreement;
import com.bradedex.demand.agreement.PrivacyAgreement;
import com.bradedex.demand.agreement.config.PlatformConfig;
import com.bradedex.demand.agreement.dialog.PermissionTipsDialog;
import com.bradedex.demand.agreement.event.ReportEventSdk;
import com.bradedex.demand.agreement.util.Logger;
import com.bradedex.demand.agreement.util.PrivacyAgreementToolSupport;
import com.bradedex.privacy.agreement.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动页：展示隐私协议，申请权限后启动 meta-data 中配置的游戏 Activity
 */
public class FirstActivity extends Activity {

    private static final String TAG = "LogUtils_" + FirstActivity.class.getName();

    /**
     * Opened lazily by the two preference helpers below. Both use the same file and key, so the
     * flag that savePermissionTipsDialogSeen writes is the one isPermissionTipsDialogSeen reads on
     * later launches.
     */
    private SharedPreferences mPreferences;
    /**
     * Built once in createDialog before the agreement is shown, so the agreement's close callback
     * finds it ready.
     */
    private PermissionTipsDialog mPermissionTipsDialog;

    private void setFlagWindow() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The LAYOUT flags let content draw under the system bars. HIDE_NAVIGATION and FULLSCREEN
        // with IMMERSIVE_STICKY hide both bars, and a swipe shows them only for a moment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // 去掉 Activity 标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features and flags must be set before setContentView, because requesting a
        // feature after content is added throws an AndroidRuntimeException.
        setFlagWindow();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        Logger.e(TAG, "onCreate");
        createDialog();
        // Must run before the close callback reads OPEN_PERMISSION_DESC_TIPS; until init runs, get
        // returns null.
        PlatformConfig.init(this);
        PrivacyAgreement.init(this).show(new JkPrivacyAgreement.JkPrivacyAgreementListener() {
            @Override
            public void close() {
                Logger.e(TAG, "用户授权许可协议，用户同意，界面关闭..");
                boolean permissionTipsSeen = isPermissionTipsDialogSeen();
                // The tips dialog is skipped when it was acknowledged on an earlier run or when
                // the config value is exactly "0". A missing key reads as null, so the dialog
                // stays on.
                if (permissionTipsSeen
                        || "0".equals(PlatformConfig.getInstance().get(PlatformConfig.OPEN_PERMISSION_DESC_TIPS))) {
                    // 权限说明已看过或已关闭
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // 进行权限请求
                        checkAndRequestPermission();
                    } else {
                        openGame();
                    }
                } else {
                    if (mPermissionTipsDialog != null) {
                        mPermissionTipsDialog.show();
                    }
                }
            }
        });
    }

    private void createDialog() {
        if (mPermissionTipsDialog == null) {
            mPermissionTipsDialog = new PermissionTipsDialog(this)
                    .setOnClickListener(new PermissionTipsDialog.OnClickListener() {
                        @Override
                        public void know() {
                            // The flag is saved before permissions are requested, so the dialog is
                            // not shown again even if the app is left during the system prompt.
                            savePermissionTipsDialogSeen();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // 进行权限请求
                                checkAndRequestPermission();
                            } else {
                                openGame();
                            }
                        }

                    });
        }
    }

    private void savePermissionTipsDialogSeen() {
        if (mPreferences == null) {
            mPreferences = getSharedPreferences("PrivacyAgreement", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("permission_tips_dialog", true);
        editor.apply();
    }

    private boolean isPermissionTipsDialogSeen() {
        if (mPreferences == null) {
            mPreferences = getSharedPreferences("PrivacyAgreement", Context.MODE_PRIVATE);
        }
        return mPreferences.getBoolean("permission_tips_dialog", false);
    }


    /**
     * 启动游戏
     */
    private void openGame() {
        Logger.e(TAG, "openGame");
        // 启动一个新的 Activity 完成自身的逻辑绘制
        Intent intent = new Intent();
        // readActivity throws IllegalStateException when the meta-data entry is absent or empty,
        // so a misconfigured manifest fails here before finish runs.
        intent.setClassName(getPackageName(), readActivity());
        // 如果是从应用市场启动，启动时将启动信息携带给游戏
        String from = getIntent().getStringExtra("fromPackage");
        if ("com.vivo.game".equals(from)) {
            intent.putExtra("fromPackage", from);
        }
        boolean launchFromOgc = getIntent().getBooleanExtra("key_launch_from_ogc", false);
        if (launchFromOgc) {
            // 启动时将启动信息携带给游戏
            intent.putExtra("key_launch_from_ogc", launchFromOgc);
        }
        Bundle bundle = getIntent().getExtras();
        // 将启动参数转接传给游戏页面
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        Logger.e(TAG, "----isTaskRoot()" + isTaskRoot());
        // 处理启动时的Intent
        ysdkHandleIntent();
        // 仅在任务根或携带启动参数时启动游戏页面
        if (isTaskRoot() || "com.vivo.game".equals(from) || launchFromOgc || bundle != null) {
            startActivity(intent);
        }
        // This screen always leaves after the hand-off, whether or not startActivity ran.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.e(TAG, "onResume");
        PrivacyAgreement.init(this).onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // 再次进入时需要回到全屏模式
        setFlagWindow();
        Logger.e(TAG, "onRestart");
    }

    /**
     * 读 Meta-data 中配置的值（具体要启动的Activity的名字）
     */
    private String readActivity() {
        String startActivity = null;
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // ApplicationInfo.metaData is null when the manifest declares no meta-data at all. The
            // resulting exception is caught, the name stays null, and the check below throws.
            startActivity = appInfo.metaData.getString("com.bradedex.demand.agreement", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (startActivity == null || "".equals(startActivity)) {
            throw new IllegalStateException("请检查配置 <meta-data> name = ‘ com.bradedex.demand.agreement ’ 是否配置");
        }
        return startActivity;
    }

    /**
     * 对启动时的Intent作处理，子类可覆盖此函数
     */
    protected void ysdkHandleIntent() {
    }


    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        Logger.e(TAG, "checkAndRequestPermission");
        List<String> lackedPermission = new ArrayList<String>();
        String[] permissions = PrivacyAgreementToolSupport.init(this).getPermissions();
        if (permissions != null && permissions.length > 0) {
            for (String permission : permissions) {
                // Each permission not yet granted is queued for the request and reported to
                // ReportEventSdk as being applied for.
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    lackedPermission.add(permission);
                    ReportEventSdk.getPermissionsReport(this).applyForPermissions(permission);
                }
            }
        }

        // 权限都已经有了，那么直接启动游戏
        if (lackedPermission.size() == 0) {
            openGame();
        } else {
            // 请求权限方法
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            //这个触发下面onRequestPermissionsResult这个回调
            requestPermissions(requestPermissions, 1028);
        }
    }

    /**
     * Returns true for an empty array, so a result with no entries counts as all granted.
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }


    /**
     * 权限申请结果回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.i(TAG, "onRequestPermissionsResult");

        // grantResults is parallel to permissions. Each entry is reported as refused or agreed,
        // only for this activity's request code.
        for (int i = 0; i < permissions.length; i++) {
            if (requestCode == 1028) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    ReportEventSdk.getPermissionsReport(this).refusedToPermissions(permissions[i]);
                } else {
                    ReportEventSdk.getPermissionsReport(this).agreePermissions(permissions[i]);
                }
            }
        }



        // Both branches open the game; denial changes only the log line. Other request codes do
        // nothing here.
        if (requestCode == 1028 && hasAllPermissionsGranted(grantResults)) {
            Logger.i(TAG, "权限申请成功");
            // 如果所需的权限都允许了
            openGame();
        } else if (requestCode == 1028) {
            Logger.e(TAG, "权限申请失败，也可以进入游戏");
            openGame();
        }
    }

}
