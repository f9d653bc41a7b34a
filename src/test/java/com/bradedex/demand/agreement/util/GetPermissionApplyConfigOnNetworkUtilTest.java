package com.bradedex.demand.agreement.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradedex.demand.stub.ConfigServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GetPermissionApplyConfigOnNetworkUtilTest {

    private ConfigServer server;

    @After
    public void stopServer() {
        System.clearProperty("permission.config.server");
        server.stop();
    }

    private String fetch(Properties data) throws Exception {
        server = new ConfigServer(0, data);
        System.setProperty("permission.config.server", "http://127.0.0.1:" + server.getPort());
        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        GetPermissionApplyConfigOnNetworkUtil.getInstance().getConfig(RuntimeEnvironment.getApplication(),
                new GetPermissionApplyConfigOnNetworkUtil.OnGetConfigCallBack() {
                    @Override
                    public void onSuccess(String content, boolean isShow) {
                        result[0] = isShow + ":" + content;
                        done.countDown();
                    }

                    @Override
                    public void onFailed() {
                        result[0] = "failed";
                        done.countDown();
                    }
                });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void signedRequestGetsTheContentHeldForThisAppAndPlatform() throws Exception {
        Properties data = ConfigServer.load(Paths.get(ConfigServer.DATA_FILE));
        assertEquals(data.getProperty("1005.7.is_show") + ":" + data.getProperty("1005.7.apply_content"), fetch(data));
    }

    @Test
    public void requestSignedWithAnotherKeyFails() throws Exception {
        Properties data = ConfigServer.load(Paths.get(ConfigServer.DATA_FILE));
        data.setProperty("app_key.1005", "another-key");
        assertEquals("failed", fetch(data));
    }
}
