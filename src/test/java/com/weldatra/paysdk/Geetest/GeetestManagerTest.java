/*
 * Tests GeetestManager's captcha check under Robolectric, with GamesServer answering the init
 * address. With verification off, startCheck calls its callback at once and sends no request. With
 * it on, the manager fetches gt and challenge from the server and passes them into the captcha
 * SDK, whose own later failure is logged. Only the result handed to onDialogResult is stored and
 * counted as a success. Log lines under the GeetestManager tag are how the test sees inside.
 */
package com.weldatra.paysdk.Geetest;

import android.app.Activity;

import com.weldatra.paysdk.GamesServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GeetestManagerTest {
    private static final String GT = "fedcba9876543210fedcba9876543210";
    private static final String CHALLENGE = "0123456789abcdef0123456789abcdef";

    @Rule
    public GamesServer games = new GamesServer();

    /**
     * Counts how often startCheck's callback runs, so each test can check for exactly once or not
     * at all.
     */
    private final AtomicInteger successes = new AtomicInteger();

    /**
     * Scans Robolectric's captured log for the GeetestManager tag; a message holding the text
     * anywhere counts as a match.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GeetestManager")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void withVerificationOffTheCheckSucceedsAtOnce() {
        GeetestManager.getInstance().setVerify(false);
        GeetestManager.getInstance().startCheck(successes::incrementAndGet);
        assertEquals(1, successes.get());
        // No requests at all proves the init address was never asked.
        assertEquals(0, games.server.getRequestCount());
    }

    @Test
    public void withVerificationOnTheSdkGetsTheServersParametersAndItsResultIsKept() throws Exception {
        games.answer("/api/jiyan/init", "{\"success\":1,\"gt\":\"" + GT + "\",\"challenge\":\"" + CHALLENGE
                + "\",\"new_captcha\":true}");
        GeetestManager manager = GeetestManager.getInstance();
        manager.setVerify(true);
        manager.init(Robolectric.buildActivity(Activity.class).setup().get());
        manager.startCheck(successes::incrementAndGet);
        // The SDK then asks its own captcha service, which can't be had here.
        GamesServer.runUntil(() -> logged("onFailed"));
        // The statistics line proves the server's gt and challenge reached the SDK, yet the
        // callback has not run.
        assertTrue(logged("onStatistics-->{\"gt\":\"" + GT + "\",\"challenge\":\"" + CHALLENGE));
        assertEquals(0, successes.get());

        // What the SDK hands on once a person has solved the captcha.
        manager.onDialogResult("{\"geetest_challenge\":\"" + CHALLENGE
                + "\",\"geetest_validate\":\"v1\",\"geetest_seccode\":\"v1|jordan\"}");
        // Each value is read from its geetest_ key in the JSON passed to onDialogResult.
        assertEquals(CHALLENGE, manager.getGeetest_challenge());
        assertEquals("v1", manager.getGeetest_validate());
        assertEquals("v1|jordan", manager.getGeetest_seccode());
        // The callback runs once, only after the solved result is handed on.
        assertEquals(1, successes.get());
    }
}
