/*
 * The privacy agreement as the launch screen sees it: show it once with a listener, forward the
 * launch screen's onResume, and get close() once the user has accepted.
 */
package com.bradedex.demand.agreement;

public interface JkPrivacyAgreement {

    /**
     * 展示隐私协议，已同意过则不再展示
     */
    void show(JkPrivacyAgreementListener listener);

    /**
     * 启动页 onResume 时调用，协议已同意则回调 close
     */
    void onResume();

    interface JkPrivacyAgreementListener {
        // 协议已同意，协议界面关闭
        void close();
    }
}
