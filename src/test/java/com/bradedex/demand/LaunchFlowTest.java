package com.bradedex.demand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bradedex.demand.agreement.PrivacyAgreementActivity;
import com.bradedex.demand.agreement.config.PlatformConfig;
import com.bradedex.demand.agreement.dialog.PermissionTipsDialog;
import com.bradedex.demand.agreement.event.ReportEventSdk;
import com.bradedex.demand.agreement.util.Constant;
import com.bradedex.demand.agreement.view.PrivacyAgreementViewV2;
import com.bradedex.privacy.agreement.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    private static final String GAME = "com.bradedex.demand.stub.GameActivity";
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();

    private static PrivacyAgreementActivity openAgreement(FirstActivity first) {
        Intent intent = shadowOf(first).getNextStartedActivity();
        assertEquals(PrivacyAgreementActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PrivacyAgreementActivity.class, intent).setup().get();
    }

    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogUtils_" + ReportEventSdk.class.getName())) {
            events.add(item.msg.replace("event:", ""));
        }
        return events;
    }

    @Test
    public void firstLaunchShowsAgreementThenTipsThenRequestsAndStartsGame() {
        Intent launch = new Intent(app, FirstActivity.class).putExtra("key_launch_from_ogc", true);
        // The device grants normal permissions at install; the runtime ones are left to ask for.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class, launch).setup();
        FirstActivity first = controller.get();
        PrivacyAgreementActivity agreement = openAgreement(first);

        Spanned consent = (Spanned) ((TextView) agreement.findViewById(R.id.tv_protocol_style)).getText();
        assertTrue(consent.toString().endsWith("《用户协议》《隐私政策》《儿童隐私保护声明》《应用权限说明》"));
        assertEquals(4, consent.getSpans(0, consent.length(), ClickableSpan.class).length);

        agreement.findViewById(R.id.btn_jk_agree).performClick();
        assertTrue(agreement.isFinishing());
        controller.pause().resume();

        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        assertEquals(app.getString(R.string.jk_permission_desc),
                ((TextView) tips.findViewById(R.id.tv_permission_desc)).getText().toString());
        tips.findViewById(R.id.btn_know).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        assertEquals(1028, request.requestCode);
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(first).getNextStartedActivity().getAction());
        // Another request code is not this screen's: the game waits for 1028.
        first.onRequestPermissionsResult(7, request.requestedPermissions, new int[]{0, 0});
        assertNull(shadowOf(first).getNextStartedActivity());
        first.onRequestPermissionsResult(1028, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        Intent game = shadowOf(first).getNextStartedActivity();
        assertEquals(GAME, game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("key_launch_from_ogc", false));
        assertTrue(first.isFinishing());
        assertEquals(Arrays.asList("showAgreementView", "agreeAgreement",
                "applyForPermissions " + PERMISSIONS[0], "applyForPermissions " + PERMISSIONS[1],
                "agreePermissions " + PERMISSIONS[0], "refusedToPermissions " + PERMISSIONS[1]), events());
    }

    @Test
    public void laterLaunchWithPermissionsGrantedStartsGameAtOnce() {
        app.getSharedPreferences("PrivacyAgreement", Context.MODE_PRIVATE).edit()
                .putBoolean("privacy_agreement_accepted", true).putBoolean("permission_tips_dialog", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        shadowOf(app).grantPermissions(PERMISSIONS);

        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();

        Intent game = shadowOf(first).getNextStartedActivity();
        assertEquals(GAME, game.getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(first).getLastRequestedPermission());
        assertTrue(first.isFinishing());
    }

    @Test
    public void refuseClosesBothScreensWithoutGame() throws InterruptedException {
        ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class).setup();
        FirstActivity first = controller.get();
        PrivacyAgreementActivity agreement = openAgreement(first);
        View refuse = agreement.findViewById(R.id.btn_jk_unagree);

        // Taps count 1500 ms after the buttons' registration, and then 1500 ms apart: the second is dropped.
        Thread.sleep(1600);
        refuse.performClick();
        refuse.performClick();

        assertTrue(agreement.isFinishing());
        assertTrue(first.isFinishing());
        controller.pause().resume();
        assertNull(shadowOf(first).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("showAgreementView", "refusedToAgreement", "gameOver"), events());
    }

    @Test
    public void eachLinkOpensItsPageInTheLawWebview() {
        PrivacyAgreementActivity agreement = openAgreement(Robolectric.buildActivity(FirstActivity.class).setup().get());
        TextView consentView = agreement.findViewById(R.id.tv_protocol_style);
        Spanned consent = (Spanned) consentView.getText();
        ClickableSpan[] links = consent.getSpans(0, consent.length(), ClickableSpan.class);
        Arrays.sort(links, Comparator.comparingInt(consent::getSpanStart));

        List<String> urls = new ArrayList<>();
        Intent page = null;
        for (ClickableSpan link : links) {
            link.onClick(consentView);
            page = shadowOf(agreement).getNextStartedActivity();
            assertEquals(TheLawWebview.class.getName(), page.getComponent().getClassName());
            urls.add(page.getStringExtra("WebViewUrl"));
        }
        assertEquals(Arrays.asList(Constant.URL_AGREEMENT + "eula.html", Constant.URL_AGREEMENT + "privacy.html",
                Constant.URL_AGREEMENT + "childrenPrivacy.html", Constant.PERMISSION_URL + "/1005/7/1.html"), urls);

        TheLawWebview law = Robolectric.buildActivity(TheLawWebview.class, page).setup().get();
        WebView webView = (WebView) ((ViewGroup) law.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Constant.PERMISSION_URL + "/1005/7/1.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linkOnViewWithoutActivityOpensPageInNewTask() throws Exception {
        Field instance = PrivacyAgreementViewV2.class.getDeclaredField("mPrivacyAgreementView");
        instance.setAccessible(true);
        instance.set(null, null);
        // As in PrivacyAgreement, the first init gets the application context; no activity is registered.
        TextView consentView = PrivacyAgreementViewV2.init(app).privacyAgreementView().findViewById(R.id.tv_protocol_style);
        Spanned consent = (Spanned) consentView.getText();

        consent.getSpans(0, consent.length(), ClickableSpan.class)[0].onClick(consentView);

        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(TheLawWebview.class.getName(), page.getComponent().getClassName());
        assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void missingConfigFileGivesNoIdsInsteadOfThrowing() throws Exception {
        Field save = PlatformConfig.class.getDeclaredField("save");
        save.setAccessible(true);
        save.set(null, null);
        try {
            // The framework's own assets hold no TrackSdkConfig.properties.
            PlatformConfig.init(new ContextWrapper(app) {
                @Override
                public AssetManager getAssets() {
                    return Resources.getSystem().getAssets();
                }
            });
            assertEquals(PlatformConfig.NONE_EXISTED_ID, PlatformConfig.getInstance().getAppId());
            assertEquals(PlatformConfig.NONE_EXISTED_ID, PlatformConfig.getInstance().getPlatformId());
        } finally {
            save.set(null, null);
        }
    }

    @Test
    public void protocolContentSetsTitleAndHtmlAndKeepsThemWhenEmpty() {
        PrivacyAgreementViewV2 agreementView = PrivacyAgreementViewV2.init(app);
        View root = agreementView.privacyAgreementView();
        TextView title = root.findViewById(R.id.tv_jk_show_protocol_top);
        TextView description = root.findViewById(R.id.tv_protocol_desc);

        agreementView.setProtocolContentView("新版协议", "请阅读<b>全文</b>");
        agreementView.setProtocolContentView("", null);

        assertEquals("新版协议", title.getText().toString());
        assertEquals("请阅读全文", description.getText().toString());
        assertEquals(1, ((Spanned) description.getText()).getSpans(0, 5, StyleSpan.class).length);
    }

    @Test
    public void backNeitherClosesAgreementNorTipsDialog() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        PrivacyAgreementActivity agreement = openAgreement(first);
        PermissionTipsDialog tips = new PermissionTipsDialog(first);
        tips.show();

        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            agreement.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
            tips.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }

        assertFalse(agreement.isFinishing());
        assertTrue(tips.isShowing());
    }
}
