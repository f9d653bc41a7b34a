/*
 * Shows a full-screen dialog with a permission description and one acknowledge button, and the
 * user can't dismiss it any other way. onCreate applies the window flags first, then sets the
 * layout, blocks cancel and back, finds the views and wires the button. The button closes the
 * dialog and calls the listener registered through setOnClickListener, so that listener must be
 * set before show(); without it the button does nothing.
 */
package com.bradedex.demand.agreement.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bradedex.privacy.agreement.R;

public class PermissionTipsDialog extends Dialog {

    private TextView tv_permission_desc;
    private Button btn_know;

    private OnClickListener mListener;


    /**
     * Uses the library's own dialog theme; the second constructor accepts any theme resource.
     */
    public PermissionTipsDialog(@NonNull Context context) {
        this(context, R.style.JK_PermissionTipsDialog);
    }

    public PermissionTipsDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * 设置全屏显示
     */
    private void setFlagWindow() {
        // The whole setup is skipped when no window is available.
        if (this.getWindow() != null) {
            //隐藏状态栏
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // The immersive flags need API 19, so older devices get only FLAG_FULLSCREEN and the
            // navigation bar stays visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //全屏后隐藏状态栏和导航栏，参数介绍：
                //SYSTEM_UI_FLAG_VISIBLE                0
                //SYSTEM_UI_FLAG_LOW_PROFILE            1
                //SYSTEM_UI_FLAG_HIDE_NAVIGATION        2
                //SYSTEM_UI_FLAG_FULLSCREEN             4
                //SYSTEM_UI_FLAG_IMMERSIVE              2048
                //SYSTEM_UI_FLAG_IMMERSIVE_STICKY       4096
                //SYSTEM_UI_FLAG_LIGHT_STATUS_BAR       8192
                this.getWindow().getDecorView().setSystemUiVisibility(
                        // 全屏：隐藏状态栏 Hide the status bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                                // 全屏：隐藏导航栏
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                // 布局保持稳定
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                // Sets the window layout to look like it looks when the status bar is hidden.
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                // 布局延伸到导航栏区域
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                // 从屏幕边缘滑起时,临时显示状态栏和导航栏
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before setContentView so the window already carries the full-screen flags when the
        // layout is attached.
        setFlagWindow();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.jk_dialog_layout_permission);
        // With the key listener below, these leave the button as the only way to close the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initView();
        initEvent();
    }

    private void initEvent() {
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Returning true for BACK consumes it; every other key returns false and gets
                // default handling.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        btn_know.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // Dismisses before calling back, so code in know() runs with the dialog
                    // already closed.
                    dismiss();
                    mListener.know();
                }

            }
        });
    }

    private void initView() {
        tv_permission_desc = findViewById(R.id.tv_permission_desc);
        // The text comes from a string resource, so the description is fixed per build and locale.
        tv_permission_desc.setText(getContext().getResources().getString(R.string.jk_permission_desc));

        // Must be found here before initEvent attaches the click handler to it.
        btn_know = findViewById(R.id.btn_know);
    }


    private void getPermissionApplySwitch() {
    }


    /**
     * Returns this so it can be chained with show(); a later call replaces the earlier listener.
     */
    public PermissionTipsDialog setOnClickListener(OnClickListener listener) {
        this.mListener = listener;
        return this;
    }

    public interface OnClickListener {
        void know();
    }


}
