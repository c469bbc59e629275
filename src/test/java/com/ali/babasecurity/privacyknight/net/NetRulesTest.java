/*
 * Checks two building blocks without a server: how SplashConfigParser picks an entry from a config
 * reply by channel and screen density, and how MtopUpdateRequest is assembled as a signed GET for
 * the upgrade query.
 */
package com.ali.babasecurity.privacyknight.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ali.babasecurity.config.AppConfig;
import com.ali.babasecurity.privacyknight.net.model.SplashConfig;
import com.ali.babasecurity.privacyknight.net.parser.SplashConfigParser;
import com.ali.babasecurity.privacyknight.net.request.MtopUpdateRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the network tests rest on: parsers and request building. */
@RunWith(RobolectricTestRunner.class)
public class NetRulesTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void splashConfigPicksChannelAndDensity() throws Exception {
        // channel 10000000 is the manifest's; xhdpi (320) wants splash_720_1280
        JSONObject reply = new JSONObject("{\"config\":[{\"splash_channel\":[\"1\"],\"splash_1080_1920\":\"a\"},"
                + "{\"splash_channel\":[\"10000000\"],\"splash_showtime\":5,\"splash_start\":\"s\",\"splash_end\":\"e\","
                + "\"splash_1080_1920\":\"big\",\"splash_720_1280\":\"mid\"}]}");
        SplashConfig config = (SplashConfig) new SplashConfigParser(RuntimeEnvironment.getApplication()).parseResponse(reply);
        assertEquals("mid", config.imageUrl);
        assertEquals(5, config.showTime);
        // displayOnce comes out true even though the reply carries no such field.
        assertTrue(config.displayOnce);
        assertEquals("s", config.start);

        // An entry that matches the channel but names no image yields null rather than an empty
        // config.
        JSONObject none = new JSONObject("{\"config\":[{\"splash_channel\":[\"10000000\"]}]}");
        assertNull(new SplashConfigParser(RuntimeEnvironment.getApplication()).parseResponse(none));
    }

    @Test
    public void upgradeQueryIsASignedGetToTheGateway() throws Exception {
        MtopUpdateRequest request = new MtopUpdateRequest(RuntimeEnvironment.getApplication());
        assertEquals("GET", request.method);
        assertEquals(AppConfig.gateway.get() + "/gw/mtop.atlas.getBaseUpdateList/1.0/", request.url);
        assertTrue(request.isEnabled());
        JSONObject data = (JSONObject) request.params.get("data");
        assertEquals("privacyknight_android", data.getString("group"));
        // addHeader is called with a dummy key and a null value just to obtain the full header
        // builder. The m-sign header must be 64 characters, m-appkey must equal the configured app
        // key, and m-t must not be empty.
        okhttp3.Headers headers = request.addHeader("x", null).build();
        assertEquals(64, headers.get("m-sign").length());
        assertEquals(AppConfig.appKey.get(), headers.get("m-appkey"));
        assertFalse(headers.get("m-t").isEmpty());
    }
}
