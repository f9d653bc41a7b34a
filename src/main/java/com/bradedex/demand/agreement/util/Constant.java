/*
 * Base addresses of the agreement pages that PrivacyAgreementViewV2 opens in TheLawWebview.
 */
package com.bradedex.demand.agreement.util;

public class Constant {

    /**
     * 协议页面根地址，后接 eula.html、privacy.html、childrenPrivacy.html
     */
    public static final String URL_AGREEMENT = "https://cdn.game-publisher.example/";

    /**
     * 应用权限说明根地址，后接 /appId/platformId/1.html
     */
    public static final String PERMISSION_URL = "https://cdn.game-publisher.example/permission";
}
