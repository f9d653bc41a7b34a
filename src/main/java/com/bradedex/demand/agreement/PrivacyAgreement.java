/*
 * Puts the privacy agreement in front of the launch screen until the user accepts it once.
 * show() starts PrivacyAgreementActivity unless the acceptance is already saved in the
 * "PrivacyAgreement" preferences, and registers the agree and refuse buttons. Accept saves the
 * acceptance and closes the agreement screen; the launch screen's next onResume then calls the
 * listener's close(), once per show(). Refuse closes both screens, so the game is never opened.
 */
package com.bradedex.demand.agreement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.bradedex.demand.agreement.util.Logger;
import com.bradedex.demand.agreement.view.PrivacyAgreementViewV2;

/**
 * 隐私协议入口
 */
public final class PrivacyAgreement implements JkPrivacyAgreement {

    private static final String TAG = "LogUtils_" + PrivacyAgreement.class.getName();
    private static final String KEY_ACCEPTED = "privacy_agreement_accepted";

    private static PrivacyAgreement instance;

    // 最近一次 init 的上下文
    private Context mContext;
    // 调用 show 的启动页
    private Context mLaunchContext;
    // 协议展示页
    private Activity mAgreementActivity;
    private JkPrivacyAgreementListener mListener;

    private PrivacyAgreement() {
    }

    public static synchronized JkPrivacyAgreement init(Context context) {
        if (instance == null) {
            instance = new PrivacyAgreement();
        }
        instance.mContext = context;
        return instance;
    }

    private SharedPreferences preferences() {
        return mContext.getSharedPreferences("PrivacyAgreement", Context.MODE_PRIVATE);
    }

    @Override
    public void show(JkPrivacyAgreementListener listener) {
        mListener = listener;
        mLaunchContext = mContext;
        if (preferences().getBoolean(KEY_ACCEPTED, false)) {
            Logger.e(TAG, "协议已同意");
            return;
        }
        PrivacyAgreementViewV2.init(mContext.getApplicationContext()).userAcceptClick(new PrivacyAgreementViewV2.Listener() {
            @Override
            public void accept() {
                preferences().edit().putBoolean(KEY_ACCEPTED, true).apply();
                closeAgreementActivity();
            }

            @Override
            public void refusedTo() {
                mListener = null;
                closeAgreementActivity();
                if (mLaunchContext instanceof Activity) {
                    ((Activity) mLaunchContext).finish();
                }
                mLaunchContext = null;
            }
        });
        mContext.startActivity(new Intent(mContext, PrivacyAgreementActivity.class));
    }

    @Override
    public void onResume() {
        if (mListener != null && preferences().getBoolean(KEY_ACCEPTED, false)) {
            JkPrivacyAgreementListener listener = mListener;
            mListener = null;
            mLaunchContext = null;
            listener.close();
        }
    }

    /**
     * 协议界面的 View，由 PrivacyAgreementActivity 展示
     */
    public View getPrivacyAgreementView(Activity activity) {
        mAgreementActivity = activity;
        return PrivacyAgreementViewV2.init(activity.getApplicationContext()).privacyAgreementView();
    }

    private void closeAgreementActivity() {
        if (mAgreementActivity != null) {
            mAgreementActivity.finish();
            mAgreementActivity = null;
        }
    }
}
