/*
 * Hosts one full-screen WebView that loads HOME and gives its scripts a TylBridge object. onCreate
 * sets up the window and WebView settings. It adds a chrome client that swaps the page for an
 * HTML5 fullscreen video view, and a web client that hands non-http(s) links to other apps.
 * customView and customCb hold the current fullscreen view and its callback: onShowCustomView sets
 * them, and onHideCustomView, hideCustom or the back key clear them. Bridge.caps() reads display,
 * HDR, codec and audio properties, takes the form factor from deviceKind and isTelevision, and
 * returns everything as one JSON string.
 */
package com.welritor.live.pad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 原生壳：承载一块 WebView 加载 H5。
 * 通过 JS 桥 TylBridge.caps() 把设备能力（HDR / 杜比音频 / 帧率 / 编解码等）同步给 H5。
 */
public class MainActivity extends Activity {

    /**
     * The page loaded once at the end of onCreate; later http(s) navigation stays in the same
     * WebView.
     */
    private static final String HOME = "https://live.example:8088/";

    private WebView wv;
    private FrameLayout root;
    /**
     * Non-null exactly while an HTML5 element is shown fullscreen; onShowCustomView, onKeyDown and
     * hideCustom all branch on it.
     */
    private View customView;
    /**
     * Callback paired with customView. Every exit path calls onCustomViewHidden on it once the
     * view is gone, then nulls it so it is never called twice.
     */
    private WebChromeClient.CustomViewCallback customCb;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 保持屏幕常亮 + 深色状态栏/导航栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.parseColor("#060b10"));
        getWindow().setNavigationBarColor(Color.parseColor("#060b10"));

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#060b10"));

        wv = new WebView(this);
        WebSettings s = wv.getSettings();
        // Scripts, DOM storage and autoplay without a tap are switched on so the page can run and
        // start media by itself; local file access is turned off.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setAllowFileAccess(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 在 UA 中标识原生外壳
        s.setUserAgentString(s.getUserAgentString() + " TylLiveApp/1.0");

        // Hardware layer for WebView drawing; the background uses the same colour as root and the
        // system bars so nothing different shows before the page paints.
        wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        wv.setBackgroundColor(Color.parseColor("#060b10"));
        wv.setFocusable(true);
        wv.setFocusableInTouchMode(true);

        // JS 桥：把设备硬件能力暴露给 H5
        wv.addJavascriptInterface(new Bridge(), "TylBridge");

        wv.setWebChromeClient(new WebChromeClient() {
            // 承接 H5 的全屏 video
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one fullscreen view at a time: a second request is declined at once through
                // its own callback, and the current one stays in place.
                if (customView != null) { callback.onCustomViewHidden(); return; }
                customView = view; customCb = callback;
                root.addView(customView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The WebView is hidden rather than removed, so its page keeps running while the
                // video view covers root.
                wv.setVisibility(View.GONE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            @Override
            public void onHideCustomView() {
                // A hide request with nothing showing has no effect.
                if (customView == null) return;
                root.removeView(customView);
                customView = null;
                wv.setVisibility(View.VISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // The callback is told last, after the WebView is visible again and the fullscreen
                // flag is cleared.
                if (customCb != null) { customCb.onCustomViewHidden(); customCb = null; }
            }
        });

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Returning false lets the WebView load the URL itself.
                if (url == null) return false;
                // 仅拦截非 http(s) 协议（如 market://）
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    try {
                        // Other schemes go to whatever app handles ACTION_VIEW for them;
                        // CATEGORY_BROWSABLE with a null component and selector keeps the intent
                        // implicit.
                        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        it.addCategory(Intent.CATEGORY_BROWSABLE);
                        it.setComponent(null);
                        it.setSelector(null);
                        startActivity(it);
                    }
                    catch (ActivityNotFoundException ignored) {}
                    // True is returned even when no app matched, so the WebView never tries to
                    // load such a scheme and the tap simply does nothing.
                    return true;
                }
                // http and https links stay inside this WebView.
                return false;
            }
        });

        root.addView(wv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Loading starts only after the WebView is attached to the content view.
        wv.loadUrl(HOME);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves fullscreen video, then steps back in page history; only when neither
        // applies does the default handling run, which ends the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (customView != null) { hideCustom(); return true; }
            if (wv != null && wv.canGoBack()) { wv.goBack(); return true; }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Same teardown as onHideCustomView, reached from the back key instead of from the WebView.
     */
    private void hideCustom() {
        if (customView != null) {
            root.removeView(customView);
            customView = null;
            wv.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (customCb != null) { customCb.onCustomViewHidden(); customCb = null; }
        }
    }

    /**
     * The WebView pauses before the activity does and resumes after it; the null checks match
     * onDestroy clearing wv.
     */
    @Override protected void onPause() { if (wv != null) wv.onPause(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (wv != null) wv.onResume(); }
    /**
     * about:blank unloads the current page before destroy; wv is then nulled so later key events
     * skip it.
     */
    @Override protected void onDestroy() { if (wv != null) { wv.loadUrl("about:blank"); wv.destroy(); wv = null; } super.onDestroy(); }

    /** 设备形态：tv（电视模式或包名以 .tv 结尾）/ pad（最小宽度 ≥600dp）/ phone */
    private String deviceKind() {
        // A television always wins. Otherwise, e.g., smallest width 800dp gives pad and 411dp
        // gives phone.
        if (isTelevision()) return "tv";
        Configuration c = getResources().getConfiguration();
        return c.smallestScreenWidthDp >= 600 ? "pad" : "phone";
    }

    /**
     * True if the configuration's UI mode type is television, or if the package name ends with .tv
     * whatever the hardware.
     */
    private boolean isTelevision() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION
                || getPackageName().endsWith(".tv");
    }

    /** JS 桥：TylBridge.xxx() 供 H5 调用 */
    public class Bridge {
        @JavascriptInterface
        public String caps() {
            // Runs on the WebView's bridge thread, not the UI thread. All keys are added inside
            // one try: if a probe throws past its own guard, the keys already put are returned and
            // the rest are missing.
            JSONObject o = new JSONObject();
            try {
                o.put("app", "android");
                o.put("pkg", getPackageName());
                o.put("ver", "1.0.0");
                o.put("sdk", Build.VERSION.SDK_INT);
                o.put("model", Build.MANUFACTURER + " " + Build.MODEL);
                o.put("device", deviceKind());               // phone | pad | tv
                // —— 显示 / HDR 能力 ——
                JSONArray hdrTypes = new JSONArray();
                boolean dolbyVision = false;
                // HDR probing needs API 24; below that hdr is an empty array and hdrMaxLum is
                // absent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Display.HdrCapabilities hc = getWindowManager().getDefaultDisplay().getHdrCapabilities();
                    if (hc != null) {
                        // Each known type adds one label, and only DOLBY_VISION sets dolbyVision.
                        // Unknown types add nothing, and HDR10+ is matched only from API 29.
                        for (int t : hc.getSupportedHdrTypes()) {
                            if (t == Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION) { hdrTypes.put("DOLBY_VISION"); dolbyVision = true; }
                            else if (t == Display.HdrCapabilities.HDR_TYPE_HDR10) hdrTypes.put("HDR10");
                            else if (t == Display.HdrCapabilities.HDR_TYPE_HLG) hdrTypes.put("HLG");
                            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && t == Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS) hdrTypes.put("HDR10+");
                        }
                        // Written only when HDR capabilities were returned.
                        o.put("hdrMaxLum", hc.getDesiredMaxLuminance());
                    }
                }
                o.put("hdr", hdrTypes);
                o.put("dolbyVision", dolbyVision);
                // Wide colour gamut needs API 26 and is reported as false below it.
                o.put("wideColor", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? getResources().getConfiguration().isScreenWideColorGamut() : false);
                // 60 stays as the value if reading the display rate throws; highRefresh below also
                // uses it.
                float refresh = 60f;
                try { refresh = getWindowManager().getDefaultDisplay().getRefreshRate(); } catch (Throwable ignored) {}
                o.put("refresh", refresh);
                DisplayMetrics m = getResources().getDisplayMetrics();
                o.put("widthPx", m.widthPixels);
                o.put("heightPx", m.heightPixels);
                o.put("densityDpi", m.densityDpi);
                // E.g., 2560x1600 gives true because the long side is 2560, while 1920x1080 gives
                // false.
                boolean uhd = Math.max(m.widthPixels, m.heightPixels) >= 2560;   // 长边 ≥2560px
                o.put("uhd", uhd);
                // —— Dolby Audio 家族：AC-3 / E-AC-3(DD+) / AC-4 解码能力 ——
                boolean ac3 = false, eac3 = false, ac4 = false;
                try {
                    // Encoders are skipped, so only decode ability counts. This scan has its own
                    // try: a failure keeps the flags found so far, and the video scan below still
                    // runs.
                    for (MediaCodecInfo ci : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                        if (ci.isEncoder()) continue;
                        for (String ty : ci.getSupportedTypes()) {
                            String t = ty.toLowerCase();
                            // Matching is by substring, so a type such as audio/eac3, which
                            // contains ac3, sets both ac3 and eac3.
                            if (t.contains("ac-3") || t.contains("ac3")) ac3 = true;     // audio/ac-3
                            if (t.contains("eac3") || t.contains("e-ac-3") || t.contains("ec-3")) eac3 = true; // audio/eac3 (DD+)
                            if (t.contains("ac-4") || t.contains("ac4")) ac4 = true;     // audio/ac-4
                        }
                    }
                } catch (Throwable ignored) {}
                // 视频解码能力（HEVC / AV1 / 4K）
                boolean hevc = false, av1 = false, fourK = false;
                try {
                    // Second pass over the decoders, this time with exact MIME matches.
                    for (MediaCodecInfo ci : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                        if (ci.isEncoder()) continue;
                        for (String ty : ci.getSupportedTypes()) {
                            String t = ty.toLowerCase();
                            if (t.equals("video/hevc")) hevc = true;
                            if (t.equals("video/av01")) av1 = true;
                            if (t.equals("video/avc") || t.equals("video/hevc")) {
                                try {
                                    MediaCodecInfo.VideoCapabilities vc = ci.getCapabilitiesForType(ty).getVideoCapabilities();
                                    // fourK becomes true if any AVC or HEVC decoder accepts
                                    // 3840x2160; a failure for one type only skips that type.
                                    if (vc != null && vc.isSizeSupported(3840, 2160)) fourK = true;
                                } catch (Throwable ignored) {}
                            }
                        }
                    }
                } catch (Throwable ignored) {}
                o.put("hevc", hevc);
                o.put("av1", av1);
                o.put("fourK", fourK);
                // E.g., 90Hz or 120Hz gives true, and 60Hz or the 60 fallback gives false.
                o.put("highRefresh", refresh >= 90f);     // 刷新率 ≥90Hz
                o.put("ac3", ac3);
                o.put("eac3", eac3);                      // 杜比 DD+（Dolby Audio）
                o.put("ac4", ac4);                        // 杜比 AC-4
                o.put("dolbyAudio", ac3 || eac3 || ac4);  // 任一杜比音频解码即视为支持 Dolby Audio
                // OEM 音效属性（ro.harman.effect / dolby.audio.sink.info）任一存在即标记
                boolean harman = false;
                try {
                    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                    String harmanEffect = am.getProperty("ro.harman.effect");
                    String dolbySink = am.getProperty("dolby.audio.sink.info");
                    // Either property being non-null sets the flag; any exception during the
                    // lookup leaves it false.
                    harman = harmanEffect != null || dolbySink != null;
                } catch (Throwable ignored) {}
                o.put("harman", harman);
                // 是否电视形态
                o.put("leanback", isTelevision());
            } catch (Throwable ignored) {}
            // Always returns a JSON object string, possibly with fewer keys if a probe failed.
            return o.toString();
        }

        @JavascriptInterface
        public void toast(final String msg) {
            // Bridge calls arrive off the UI thread, so the Toast is posted to it.
            runOnUiThread(new Runnable() { public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }});
        }

        @JavascriptInterface
        public void fullscreen(final boolean on) {
            // Runs on the UI thread; it only toggles FLAG_FULLSCREEN and does not touch any custom
            // video view.
            runOnUiThread(new Runnable() { public void run() {
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }});
        }
    }
}
