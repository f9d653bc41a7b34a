/*
 * Shows the privacy agreement view as a centered, full-width, wrap-height panel over a fullscreen
 * immersive window, and it does not close on Back. The view comes from PrivacyAgreement, is
 * detached from any earlier parent, and becomes the content. The activity then registers itself
 * with PrivacyAgreementViewV2.
 */
package com.bradedex.demand.agreement;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.bradedex.demand.agreement.util.Logger;
import com.bradedex.demand.agreement.view.PrivacyAgreementViewV2;

public final class PrivacyAgreementActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFlagWindow();
        Logger.e("LogUtils_PrivacyAgreementActivity", "onCreate");
        Window win = getWindow();
        Configuration cf = getResources().getConfiguration(); //获取设置的配置信息
        // In landscape the side padding centers a 400dp column. For example, 1920px wide at
        // density 3 is 640dp, (640 - 400) / 2 = 120dp, and 120dp is 360px on each side.
        if (cf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏幕
            int paddingDp = (landWidth() - 400) / 2;
            int paddingPx = dpToPx(paddingDp);
            win.getDecorView().setPadding(paddingPx, 0, paddingPx, 0);
        } else {
            // In portrait the padding is 50 raw pixels, not dp.
            win.getDecorView().setPadding(50, 0, 50, 0);
        }
        // Width MATCH_PARENT keeps the padding above as the only horizontal inset, and
        // WRAP_CONTENT with CENTER_VERTICAL sizes and centers the panel on its content.
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER_VERTICAL;
        win.setAttributes(lp);
        View view = ((PrivacyAgreement) PrivacyAgreement.init(this)).getPrivacyAgreementView(this);
        if (view != null) {
            // A view can have only one parent, and setContentView would throw if the shared view
            // were still attached elsewhere.
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);

            setContentView(view);
        }
        PrivacyAgreementViewV2.init(this).setViewActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 拦截 Back 事件
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }


    private void setFlagWindow() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.e("LogUtils_PrivacyAgreementActivity", "onResume");
        setFlagWindow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.e("LogUtils_PrivacyAgreementActivity", "onDestroy");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The padding set in onCreate is not recomputed here, so a rotation handled by this method
        // keeps the old insets.
        Logger.e("LogUtils_PrivacyAgreementActivity", "onConfigurationChanged");
    }

    // 手机横屏宽度
    private int landWidth() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return pxToDp(dm.widthPixels); // 屏幕宽度（像素）
    }


    // 根据手机的分辨率从 px转成为 dp
    private int pxToDp(int px) {
        float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest dp. For example, 1080px at density
        // 2.75 is 392.7, which becomes 393.
        return (int) (px / scale + 0.5f);
    }

    //dp转成px
    private int dpToPx(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
