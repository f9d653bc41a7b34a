/*
 * Builds and holds one consent view, inflated once from the context given to the first init call.
 * Its text line ends in four bracketed titles that are clickable links. A click puts a
 * "WebViewUrl" extra on an Intent and starts TheLawWebview, through the registered Activity if
 * there is one, otherwise through the stored context. Callers get the root view from
 * privacyAgreementView, can replace the title and description, and register accept and refuse
 * callbacks with userAcceptClick. Showing the view, agreeing and refusing each report an event
 * through ReportEventSdk.
 */
package com.bradedex.demand.agreement.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bradedex.demand.TheLawWebview;
import com.bradedex.demand.agreement.config.PlatformConfig;
import com.bradedex.demand.agreement.event.ReportEventSdk;
import com.bradedex.demand.agreement.util.Constant;
import com.bradedex.demand.agreement.util.Logger;
import com.bradedex.demand.agreement.util.PrivacyAgreementToolSupport;
import com.bradedex.privacy.agreement.R;

/**
 * 用户协议展示View
 */
public final class PrivacyAgreementViewV2 {
    protected static final String TAG = "LogUtils_" + PrivacyAgreementViewV2.class.getName();
    /**
     * Created by the first init call and kept from then on; the code here never resets it.
     */
    private static PrivacyAgreementViewV2 mPrivacyAgreementView;
    // 同意协议
    private Button jk_agreement_accept;
    // 不同意协议
    private Button jk_agreement_refused_to;
    // 协议全文描述
    private TextView tv_protocol_style;
    // 顶部标题提示
    private TextView tvTopTitle;
    // 协议内容提示
    private TextView tvProtocolDesc;
    // 上下文对象
    private static Context mContext;
    /**
     * Optional; when set, link pages are started from this activity instead of the stored context.
     */
    private Activity viewActivity;
    private View rootView;

    /**
     * Inflates with the static mContext, so it must run only after init has stored a context,
     * which init does.
     */
    private PrivacyAgreementViewV2() {
        // 创建View
        rootView = LayoutInflater.from(mContext).inflate(R.layout.jk_show_protocol_content_layout, null);

        // 协议样式
        tv_protocol_style = rootView.findViewById(R.id.tv_protocol_style);
        // 同意协议
        jk_agreement_accept = rootView.findViewById(R.id.btn_jk_agree);
        // 不同意协议
        jk_agreement_refused_to = rootView.findViewById(R.id.btn_jk_unagree);
        // 协议描述
        tvProtocolDesc = rootView.findViewById(R.id.tv_protocol_desc);
        // 顶部标题提示
        tvTopTitle = rootView.findViewById(R.id.tv_jk_show_protocol_top);
        // Runs last because it writes into tv_protocol_style, which is looked up just above.
        agreementDetails();
    }

    private enum Agreement {
        // 用户协议 跳转
        agreement,
        // 隐私保护 跳转
        privacy,
        // 儿童保护 跳转
        children,
        // 应用权限描述 跳转
        permissions,
    }


    // 协议链接前的说明文字
    private String jk_agreement_details_string = "当您点击“同意”，即表示您已阅读并接受协议以及政策内容，您可以阅读完整版";

    private void agreementDetails() {
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        // The four titles are 6, 6, 10 and 8 characters long counting the 《》 brackets, 30 in all.
        // The span offsets below are built from these counts, so changing a title means changing
        // the numbers.
        spannableString.append(jk_agreement_details_string + "《用户协议》《隐私政策》《儿童隐私保护声明》《应用权限说明》");

        // 根据文本样式标签，进行点击跳转。
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Logger.e(TAG, "agreement");
                openAgreementDetails(Agreement.agreement);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ds.linkColor); //通过TextPaint可设置其颜色、字号等样式
                ds.setUnderlineText(false);//设置下划线（true：下划线，false：无下划线）
            }
        }, jk_agreement_details_string.length(), jk_agreement_details_string.length() + 6, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // With L as the prefix length, the first link covers [L, L+6). Each colour span repeats
        // its click span's range. The later ranges are [L+6, L+12), [L+12, L+22) and [L+22, L+30),
        // and the last one ends at the end of the text.
        ForegroundColorSpan agreement = new ForegroundColorSpan(Color.parseColor("#4A76D8"));
        spannableString.setSpan(agreement, jk_agreement_details_string.length(), jk_agreement_details_string.length() + 6, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // 根据文本样式标签，进行点击跳转。
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Logger.e(TAG, "privacy");
                openAgreementDetails(Agreement.privacy);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ds.linkColor); //通过TextPaint可设置其颜色、字号等样式
                ds.setUnderlineText(false);//设置下划线（true：下划线，false：无下划线）
            }
        }, jk_agreement_details_string.length() + 6, jk_agreement_details_string.length() + 6 + 6, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ForegroundColorSpan privacy = new ForegroundColorSpan(Color.parseColor("#4A76D8"));
        spannableString.setSpan(privacy, jk_agreement_details_string.length() + 6, jk_agreement_details_string.length() + 6 + 6, Spanned.SPAN_INCLUSIVE_INCLUSIVE);


        // 根据文本样式标签，进行点击跳转。
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Logger.e(TAG, "children");

                openAgreementDetails(Agreement.children);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // super.updateDrawState applies the link colour and turns underline on, so
                // switching underline off afterwards draws these links the same as the first two.
                super.updateDrawState(ds);
                ds.setUnderlineText(false);//设置下划线（true：下划线，false：无下划线）
            }
        }, jk_agreement_details_string.length() + 6 + 6, jk_agreement_details_string.length() + 6 + 6 + 10, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ForegroundColorSpan children = new ForegroundColorSpan(Color.parseColor("#4A76D8"));
        spannableString.setSpan(children, jk_agreement_details_string.length() + 6 + 6, jk_agreement_details_string.length() + 6 + 6 + 10, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // 根据文本样式标签，进行点击跳转。
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Logger.e(TAG, "permissions");

                openAgreementDetails(Agreement.permissions);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);//设置下划线（true：下划线，false：无下划线）
            }
        }, jk_agreement_details_string.length() + 6 + 6 + 10, jk_agreement_details_string.length() + 6 + 6 + 10 + 8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ForegroundColorSpan permissions = new ForegroundColorSpan(Color.parseColor("#4A76D8"));
        spannableString.setSpan(permissions, jk_agreement_details_string.length() + 6 + 6 + 10, jk_agreement_details_string.length() + 6 + 6 + 10 + 8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // LinkMovementMethod sends taps to ClickableSpan.onClick; without it the links render but
        // do nothing.
        tv_protocol_style.setMovementMethod(LinkMovementMethod.getInstance());
        tv_protocol_style.setText(spannableString);


    }

    private void openAgreementDetails(Agreement mAgreement) {
        Intent intent = new Intent();
        switch (mAgreement) {
            case agreement:
                intent.putExtra("WebViewUrl", Constant.URL_AGREEMENT + "eula.html");
                break;
            case privacy:
                // Only the exact string "1" picks the fixed alternate page; a missing value or
                // anything else uses privacy.html under Constant.URL_AGREEMENT.
                if ("1".equals(PlatformConfig.getInstance().get(PlatformConfig.CHANGE_UPDATE_PRIVACY))) {
                    intent.putExtra("WebViewUrl", "https://cdn.game-publisher.example/privacy_4.html");
                } else {
                    intent.putExtra("WebViewUrl", Constant.URL_AGREEMENT + "privacy.html");
                }
                break;
            case children:
                intent.putExtra("WebViewUrl", Constant.URL_AGREEMENT + "childrenPrivacy.html");
                break;
            case permissions:
                // e.g. app id "123" and platform id "7" give PERMISSION_URL + "/123/7/1.html".
                String permission_description = String.format(Constant.PERMISSION_URL + "/%s/%s/1.html",
                        PrivacyAgreementToolSupport.init(mContext).getAppid(),
                        PrivacyAgreementToolSupport.init(mContext).getPlatformId());
                intent.putExtra("WebViewUrl", permission_description);
                break;

        }
        // Names TheLawWebview inside this app's package, which makes the Intent explicit.
        intent.setClassName(mContext.getPackageName(), TheLawWebview.class.getName());
        // With no activity registered, the context captured by the first init starts the page, in a
        // new task when that context is not an activity.
        if (viewActivity != null) {
            viewActivity.startActivity(intent);
        } else {
            if (!(mContext instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }


    }

    /**
     * 单例初始化
     *
     * @param context 上下文
     */
    public static PrivacyAgreementViewV2 init(Context context) {
        // Only the first call stores its context and builds the view; later calls return the same
        // instance and ignore their argument.
        if (mPrivacyAgreementView == null) {
            synchronized (PrivacyAgreementViewV2.class) {
                if (mPrivacyAgreementView == null) {
                    mContext = context;
                    mPrivacyAgreementView = new PrivacyAgreementViewV2();
                }
            }
        }
        return mPrivacyAgreementView;
    }


    /**
     * 设置自定义协议的提示内容
     *
     * @param title       提示标题。
     * @param description {@link Html} 提示内容。
     */
    public void setProtocolContentView(String title, String description) {
        // Null or empty arguments leave the text already in the layout unchanged.
        if (!TextUtils.isEmpty(title)) {
            tvTopTitle.setText(title);
        }
        if (!TextUtils.isEmpty(description)) {
            // The description is parsed as HTML, so e.g. "<b>x</b>" shows x in bold.
            tvProtocolDesc.setText(Html.fromHtml(description));
        }
    }


    /**
     * 设置同意与不同意按钮的点击回调
     *
     * @param mListener 返回值回调
     */
    public void userAcceptClick(Listener mListener) {
        // Each call replaces both button handlers. The listener is called without a null check, so
        // it must be non-null.
        jk_agreement_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 同意协议 上报
                ReportEventSdk.getAgreementReport(mContext).agreeAgreement();
                mListener.accept();
            }
        });
        // A one-element array lets the anonymous class update the time, because captured locals
        // must be effectively final. It starts at registration time, so refuse taps in the first
        // 1500 ms are ignored too.
        final long[] clickTime = {System.currentTimeMillis()};
        jk_agreement_refused_to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps closer than 1500 ms to the last accepted one are dropped. With registration
                // at 0 and taps at 1000 and 2000 ms, only the 2000 ms tap counts, and the next one
                // must come after 3500 ms.
                if ((System.currentTimeMillis() - clickTime[0]) > 1500) {
                    clickTime[0] = System.currentTimeMillis();
                    // 拒绝协议 上报
                    ReportEventSdk.getAgreementReport(mContext).refusedToAgreement();
                    // A refusal reports both a refusal and a game-over event before the listener
                    // runs; accept taps have no such time gap.
                    ReportEventSdk.getAgreementReport(mContext).gameOver();
                    mListener.refusedTo();
                }


            }
        });

    }


    /**
     * 隐私协议view
     */
    public View privacyAgreementView() {
        // 显示协议 上报
        ReportEventSdk.getAgreementReport(mContext).showAgreementView();
        // Every call reports a show event and returns the same view. A View can have only one
        // parent, so remove it from the old parent before adding it again.
        return rootView;
    }

    /**
     * Passing null makes link pages fall back to the stored context.
     */
    public void setViewActivity(Activity activity) {
        viewActivity = activity;
    }

    /**
     * 按钮点击返回值
     */
    public interface Listener {
        // 同意协议被点击
        void accept();

        // 不同意协议被点击
        void refusedTo();
    }
}
