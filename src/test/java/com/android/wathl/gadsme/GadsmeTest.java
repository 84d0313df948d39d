/*
 * Robolectric tests for this package's static helpers: the advertising identifier request, media
 * volume, user agent and consent string. ShadowPlugin stands in for Plugin.SendMessage, so each
 * message meant for the host is recorded as text.
 */
package com.android.wathl.gadsme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * instrumentedPackages has Robolectric load this package's classes through its instrumenting
 * loader, so the shadow can replace Plugin.SendMessage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GadsmeTest.ShadowPlugin.class, instrumentedPackages = "com.android.wathl.gadsme")
public class GadsmeTest {
    /** Plays the host's native Plugin.SendMessage. */
    @Implements(Plugin.class)
    public static class ShadowPlugin {
        /**
         * Static, and so shared by all tests, which is why setUp clears it; each entry joins
         * target, requestId and identifier with single spaces.
         */
        static final List<String> sent = new ArrayList<>();

        @Implementation
        public static void SendMessage(String target, int requestId, String identifier) {
            sent.add(target + " " + requestId + " " + identifier);
        }
    }

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test gets a fresh activity in UnityPlayer.currentActivity and starts from an empty
        // message list.
        UnityPlayer.currentActivity = activity;
        ShadowPlugin.sent.clear();
    }

    @Test
    public void requestIdentifierAnswersEachIdOnceWithTheEmptyId() throws Exception {
        int first = AdvertisingIdentifier.requestIdentifier();
        int second = AdvertisingIdentifier.requestIdentifier();
        // Ids come from one counter, one apart, and identifier keeps the latest one.
        assertEquals(first + 1, second);
        assertEquals(second, AdvertisingIdentifier.identifier);
        // Answers arrive later. The loop polls up to 200 times at 50 ms, about 10 s, and idles the
        // main looper so posted work runs, until two answers are in.
        for (int i = 0; i < 200 && ShadowPlugin.sent.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more wait and idle, so that a third, duplicate answer would show up before the
        // count.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowPlugin.sent.size());
        // Each message ends at the space before the identifier, so the identifier sent is empty.
        assertTrue(ShadowPlugin.sent.contains("AdvertisingIdentifier " + first + " "));
        assertTrue(ShadowPlugin.sent.contains("AdvertisingIdentifier " + second + " "));
    }

    @Test
    public void requestAudioVolumeReturnsTheMediaVolumeFraction() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // 5 of a maximum of 15 is 1/3; the delta allows for float rounding.
        assertEquals(1 / 3f, Audio.requestAudioVolume(), 1e-6);
    }

    @Test
    public void requestUserAgentReadsTheDefaultUserAgent() {
        // Set to -1 first, so the check proves that requestUserAgent itself sets 1.
        UserAgent.status = -1;
        assertEquals(1, UserAgent.requestUserAgent());
        assertEquals(1, UserAgent.status);
        assertEquals(WebSettings.getDefaultUserAgent(activity), UserAgent.userAgent);
    }

    @Test
    public void getConsentStringReadsTheStoredStringOrEmpty() {
        // Empty, not null, when nothing is stored under IABTCF_TCString in the default
        // preferences.
        assertEquals("", TCF.getConsentString());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_TCString", "CP2").commit();
        assertEquals("CP2", TCF.getConsentString());
    }
}
