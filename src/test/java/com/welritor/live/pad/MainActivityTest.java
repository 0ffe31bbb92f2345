/*
 * Robolectric tests that build MainActivity and check the WebView shell it creates. They cover its
 * settings and first URL, the chrome client's full-screen video handling, the order of back-key
 * handling, link routing, the caps JSON from the JavaScript bridge, bridge calls moved to the UI
 * thread, and lifecycle forwarding. Every test calls open() first, which builds a fresh resumed
 * activity and stores its root layout and WebView in the fields. The helpers bridge() and
 * windowFlag() read those fields, so they only work after open(). Codec registrations are made
 * before open(), and qualifier changes are followed by a new open().
 */
package com.welritor.live.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Filled by open() and replaced on each call, so a second open() in one test leaves these
     * pointing at the newest activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FrameLayout root;
    private WebView web;

    /**
     * setup() takes the activity through create, start and resume, so the WebView has already seen
     * its resume by the time any test looks at it.
     */
    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Assumes the activity's content view is a FrameLayout whose first child is the WebView;
        // any other layout makes these casts throw ClassCastException.
        root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
    }

    private MainActivity.Bridge bridge() {
        // Looks up the object the activity registered with the WebView under the JavaScript name
        // TylBridge, the same object the page would call.
        return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("TylBridge");
    }

    private boolean windowFlag(int flag) {
        // Masks one window flag bit, so FLAG_FULLSCREEN gives true only while that bit is set in
        // the current window attributes.
        return (activity.getWindow().getAttributes().flags & flag) != 0;
    }

    /** Counts the calls that the WebView's callback gets. */
    private static class Callback implements WebChromeClient.CustomViewCallback {
        /**
         * Tests expect exactly 1 here, which shows the activity calls each callback once and not
         * once per hide request.
         */
        int hidden;
        @Override public void onCustomViewHidden() { hidden++; }
    }

    @Test
    public void webShellLoadsHomeFullScreen() {
        open();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
        WebSettings s = web.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        // File access off, mixed content never allowed and the cleartext flag clear in the
        // application info together keep the shell to HTTPS content.
        assertFalse(s.getAllowFileAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
        assertEquals(0, activity.getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC);
        // The suffix, with its leading space, is appended to the default user agent so the page
        // can tell it runs inside the app.
        assertTrue(s.getUserAgentString().endsWith(" TylLiveApp/1.0"));
        assertTrue(windowFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertEquals("https://live.example:8088/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void fullscreenVideoCoversThePageAndDeclinesASecond() {
        open();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View video = new View(activity);
        Callback first = new Callback(), second = new Callback();
        // The first custom view goes into the root layout beside the WebView, which is hidden
        // while the window goes full screen.
        chrome.onShowCustomView(video, first);
        assertSame(root, video.getParent());
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(windowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));

        View other = new View(activity);
        // A second show while one is up is refused: its callback is told hidden at once and its
        // view is never attached.
        chrome.onShowCustomView(other, second);
        assertEquals(1, second.hidden);
        assertNull(other.getParent());
        assertSame(root, video.getParent());

        // Hiding twice in a row still leaves first.hidden at 1, so a hide with no custom view
        // showing does nothing.
        chrome.onHideCustomView();
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertFalse(windowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertEquals(1, first.hidden);
    }

    @Test
    public void backLeavesVideoThenHistoryThenTheActivity() {
        open();
        View video = new View(activity);
        Callback cb = new Callback();
        shadowOf(web).getWebChromeClient().onShowCustomView(video, cb);
        // History is made available so that the second back press has somewhere to go.
        shadowOf(web).setCanGoBack(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // With video showing, back closes the video and never touches history, as the zero goBack
        // count shows.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertFalse(windowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertEquals(1, cb.hidden);
        assertEquals(0, shadowOf(web).getGoBackInvocations());

        // The second press goes back in WebView history and is consumed, so the activity stays
        // open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history left, a full down and up back press falls through to the default
        // handling, which finishes the activity without another goBack.
        shadowOf(web).setCanGoBack(false);
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void httpLinksStayAndOtherSchemesGoOut() {
        open();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false lets the WebView load http, https and null URLs itself, and no intent is started
        // for any of them.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://live.example/a"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://live.example/b"));
        assertFalse(client.shouldOverrideUrlLoading(web, (String) null));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any other scheme is consumed and handed out as an ACTION_VIEW intent in the browsable
        // category with no component, so the system picks the app.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("market://details?id=x"), out.getData());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(out.getComponent());

        // With no app to take it the tap does nothing, and still nothing loads in the WebView.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes starting an unresolvable intent fail, and the result must
        // still be true with nothing recorded as started.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://nothing"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void capsReportsTheDeviceAsOneJsonObject() throws Exception {
        open();
        JSONObject caps = new JSONObject(bridge().caps());
        assertEquals("android", caps.getString("app"));
        assertEquals("com.welritor.live.pad", caps.getString("pkg"));
        // Matches the SDK level Robolectric emulates for this run.
        assertEquals(35, caps.getInt("sdk"));
        // The default qualifiers give a phone-sized screen with normal UI mode, hence phone with
        // neither uhd nor leanback.
        assertEquals("phone", caps.getString("device"));
        assertFalse(caps.getBoolean("uhd"));
        assertFalse(caps.getBoolean("leanback"));
        // These keys are only checked for presence because their values depend on the emulated
        // display and codec list.
        for (String key : new String[] {"ver", "model", "hdr", "dolbyVision", "wideColor", "refresh",
                "widthPx", "heightPx", "densityDpi", "hevc", "av1", "fourK", "highRefresh", "ac3",
                "eac3", "ac4", "dolbyAudio", "harman"}) {
            assertTrue(key, caps.has(key));
        }
    }

    @Test
    public void capsTellsPadsByWidthAndTvsByUiMode() throws Exception {
        // 1280dp wide at xhdpi, twice the baseline density, is 2560 px, and this configuration is
        // expected to report pad and uhd.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xhdpi");
        open();
        JSONObject pad = new JSONObject(bridge().caps());
        assertEquals("pad", pad.getString("device"));
        assertTrue(pad.getBoolean("uhd"));

        // Without a leading plus sign these qualifiers replace the earlier ones, so the wide
        // screen is gone and only the television UI mode sets tv and leanback.
        RuntimeEnvironment.setQualifiers("television");
        open();
        JSONObject tv = new JSONObject(bridge().caps());
        assertEquals("tv", tv.getString("device"));
        assertTrue(tv.getBoolean("leanback"));
    }

    @Test
    public void capsMapsHdrTypes() throws Exception {
        open();
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Four known HDR types plus a trailing 99. The expected array keeps the four names in
        // input order and drops the 99.
        shadowOf(display).setDisplayHdrCapabilities(display.getDisplayId(), 1000f, 500f, 0.1f,
                Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION, Display.HdrCapabilities.HDR_TYPE_HDR10,
                Display.HdrCapabilities.HDR_TYPE_HLG, Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS, 99);
        JSONObject caps = new JSONObject(bridge().caps());
        assertEquals("[\"DOLBY_VISION\",\"HDR10\",\"HLG\",\"HDR10+\"]", caps.getJSONArray("hdr").toString());
        assertTrue(caps.getBoolean("dolbyVision"));
        // The first float given to the shadow, 1000, is the maximum luminance reported as
        // hdrMaxLum.
        assertEquals(1000.0, caps.getDouble("hdrMaxLum"), 0.01);
    }

    /**
     * Builds a one-entry codec description for the format's MIME type. Video formats also get a
     * flexible YUV420 color format list.
     */
    private static MediaCodecInfo codec(String name, boolean encoder, MediaFormat format) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setIsEncoder(encoder);
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
            caps.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(caps.build()).build();
    }

    @Test
    public void capsFindsDecodersOnly() throws Exception {
        // Codecs are registered before open(), so they are already in the list when the test
        // builds the activity and calls caps.
        ShadowMediaCodecList.addCodec(codec("eac3.decoder", false, MediaFormat.createAudioFormat("audio/eac3", 48000, 2)));
        // ac4 exists only as an encoder, so ac4 must stay false. ac3 and dolbyAudio are expected
        // true with just the eac3 decoder present.
        ShadowMediaCodecList.addCodec(codec("ac4.encoder", true, MediaFormat.createAudioFormat("audio/ac4", 48000, 2)));
        ShadowMediaCodecList.addCodec(codec("hevc.decoder", false, MediaFormat.createVideoFormat("video/hevc", 1920, 1080)));
        ShadowMediaCodecList.addCodec(codec("av1.decoder", false, MediaFormat.createVideoFormat("video/av01", 1920, 1080)));
        open();
        JSONObject caps = new JSONObject(bridge().caps());
        assertTrue(caps.getBoolean("ac3"));
        assertTrue(caps.getBoolean("eac3"));
        assertFalse(caps.getBoolean("ac4"));
        assertTrue(caps.getBoolean("dolbyAudio"));
        assertTrue(caps.getBoolean("hevc"));
        assertTrue(caps.getBoolean("av1"));
    }

    @Test
    public void toastShowsOnTheUiThread() throws Exception {
        open();
        // The bridge is called off the main thread, as page JavaScript would be. No toast exists
        // after join until the main looper runs the posted work.
        Thread page = new Thread(() -> bridge().toast("hello"));
        page.start();
        page.join();
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullscreenFlagFollowsThePageOnTheUiThread() throws Exception {
        open();
        Thread page = new Thread(() -> bridge().fullscreen(true));
        page.start();
        page.join();
        assertFalse(windowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        // Called on the main thread, the change applies at once without idling the looper.
        bridge().fullscreen(false);
        assertFalse(windowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
    }

    @Test
    public void webViewFollowsTheActivityLifecycle() {
        open();
        // Resume and pause are forwarded to the WebView. On destroy it is pointed at about:blank
        // and then destroyed.
        assertTrue(shadowOf(web).wasOnResumeCalled());
        assertFalse(shadowOf(web).wasOnPauseCalled());
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.stop().destroy();
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
