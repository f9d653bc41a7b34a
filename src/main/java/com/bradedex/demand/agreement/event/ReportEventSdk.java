/*
 * Reports the agreement and permission events. There is no tracking backend here: each event is
 * written to the log through Logger, with its name and, for permissions, the permission.
 */
package com.bradedex.demand.agreement.event;

import android.content.Context;

import com.bradedex.demand.agreement.util.Logger;

/**
 * 事件上报
 */
public class ReportEventSdk {

    private static final String TAG = "LogUtils_" + ReportEventSdk.class.getName();

    public static PermissionsReport getPermissionsReport(Context context) {
        return new PermissionsReport();
    }

    public static AgreementReport getAgreementReport(Context context) {
        return new AgreementReport();
    }

    private static void report(String event) {
        Logger.i(TAG, "event:" + event);
    }

    /**
     * 权限申请事件
     */
    public static class PermissionsReport {
        // 申请权限
        public void applyForPermissions(String permission) {
            report("applyForPermissions " + permission);
        }

        // 同意权限
        public void agreePermissions(String permission) {
            report("agreePermissions " + permission);
        }

        // 拒绝权限
        public void refusedToPermissions(String permission) {
            report("refusedToPermissions " + permission);
        }
    }

    /**
     * 隐私协议事件
     */
    public static class AgreementReport {
        // 展示协议
        public void showAgreementView() {
            report("showAgreementView");
        }

        // 同意协议
        public void agreeAgreement() {
            report("agreeAgreement");
        }

        // 拒绝协议
        public void refusedToAgreement() {
            report("refusedToAgreement");
        }

        // 拒绝协议后退出游戏
        public void gameOver() {
            report("gameOver");
        }
    }
}
