/*
 * Builds a splash screen entirely in code: a centred column with a spinning ring, a logo
 * overlapped onto it, the app name, a subtitle, a progress bar and a percentage label. The shared
 * Handler h drives two main-thread timers. One advances the displayed progress every 46ms as a
 * timed count, not tied to any loading work. The other starts MainActivity and finishes this
 * screen after 1320ms. onDestroy clears h so neither timer fires afterwards, while RingView runs
 * its own redraw loop only while attached.
 */
package com.welritor.live.pad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 开屏：自绘旋转流光圆环 + logo + 应用名 + 进度条，1320ms 后进入 MainActivity。
 */
public class SplashActivity extends Activity {

    /**
     * One main-looper handler for both timers, so onDestroy can cancel them with a single call.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private ProgressBar bar;
    private TextView pct;
    /**
     * Percent shown, 0 to 100, changed only by the progress runnable.
     */
    private int progress = 0;
    private RingView ring;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(Color.parseColor("#060b10"));
        getWindow().setNavigationBarColor(Color.parseColor("#060b10"));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundResource(R.drawable.splash_bg);

        // —— 居中竖向布局：环 + logo + 应用名 + 进度条 ——
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams stack = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stack.gravity = Gravity.CENTER;
        root.addView(col, stack);

        // dp sizes converted to pixels for the current density; ringPx is the ring view's square
        // side.
        int logoPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 124, getResources().getDisplayMetrics());
        int ringPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 168, getResources().getDisplayMetrics());

        // ① 流光圆环（自绘 + 慢速旋转）
        ring = new RingView(this);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ringPx, ringPx);
        col.addView(ring, rp);

        // ② 实心 logo（负上边距叠到环上）
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_big);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(logoPx, logoPx);
        // Pulling the logo up by 156dp puts its top 12dp below the ring's top; at 124dp tall it
        // spans 12 to 136dp of the 168dp ring.
        lp.topMargin = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                168 - 12, getResources().getDisplayMetrics());
        col.addView(logo, lp);

        // ③ 应用名 + 副标题
        TextView title = new TextView(this);
        title.setText(getString(R.string.app_name));
        title.setTextColor(Color.parseColor("#22D3EE"));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        title.setLetterSpacing(0.06f);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
        col.addView(title, tp);

        TextView sub = new TextView(this);
        sub.setText("直播 · 点播 · 高清原画");
        sub.setTextColor(Color.parseColor("#7C8B9B"));
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        col.addView(sub, sp);

        // ④ 细进度条（3dp）+ 百分比文字
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgress(0);
        // Bar width matches the ring's 168dp.
        int bh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(ringPx, bh);
        lpb.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());
        col.addView(bar, lpb);

        pct = new TextView(this);
        pct.setText("正在加载 0%");
        pct.setTextColor(Color.parseColor("#5F7387"));
        pct.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        col.addView(pct, pp);

        // —— 入场动效（logo 缩放淡入 / 标题滑入 / 副标题与进度条渐入）——
        logo.setAlpha(0f); logo.setScaleX(0.82f); logo.setScaleY(0.82f);
        // Start values are set before animate(), so each view begins hidden. Start delays of 140,
        // 320 and 420ms stagger the title, subtitle and bar after the logo.
        logo.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(620).setInterpolator(new DecelerateInterpolator()).start();
        title.setAlpha(0f); title.setTranslationY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics()));
        title.animate().alpha(1f).translationY(0).setDuration(560).setStartDelay(140).setInterpolator(new DecelerateInterpolator()).start();
        sub.setAlpha(0f); sub.animate().alpha(1f).setDuration(600).setStartDelay(320).start();
        bar.setAlpha(0f); bar.animate().alpha(1f).setDuration(400).setStartDelay(420).start();

        setContentView(root);

        // —— 加载进度：每 46ms 增加 4% ——
        h.postDelayed(new Runnable() { public void run() {
            // Each tick adds 4 and clamps at 100, so it takes 25 ticks. The last lands at about 25
            // × 46 = 1150ms, so the ready text shows before the 1320ms switch.
            progress += 4;
            if (progress > 100) progress = 100;
            bar.setProgress(progress);
            if (pct != null) pct.setText(progress < 100 ? ("正在加载 " + progress + "%") : "准备就绪，正在进入…");
            // The runnable re-posts itself only while below 100, so it stops on its own.
            if (progress < 100) h.postDelayed(this, 46);
        }}, 46);

        // —— 1320ms 后进入 MainActivity ——
        h.postDelayed(new Runnable() { public void run() {
            // The fade transition follows startActivity directly, and finish removes the splash so
            // Back from MainActivity does not return here.
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }}, 1320);
    }

    /**
     * Removing every callback on h cancels both the progress loop and the pending launch if the
     * splash is destroyed first.
     */
    @Override protected void onDestroy() { h.removeCallbacksAndMessages(null); super.onDestroy(); }

    /** 流光柔边圆环：固定背景细圈 + 两段不同相位的匀速弧（顺/逆转），外边淡入淡出。 */
    static class RingView extends View {
        /**
         * arc draws both moving arcs with the gradient shader; bg draws the faint full circle
         * behind them.
         */
        private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bg  = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Angles in degrees. tick overwrites them, so 0 and 180 only show if a frame is drawn
         * before the first tick.
         */
        private float a1 = 0f, a2 = 180f;
        private final RectF oval = new RectF();
        /**
         * 0 means the animation clock has not started; the first tick records the current time.
         */
        private long startMs = 0;
        private final Handler t = new Handler(Looper.getMainLooper());

        RingView(Context c) {
            super(c);
            // The sweep gradient is centred on the 168dp ring, 84dp from its top and left.
            float mid = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 84, c.getResources().getDisplayMetrics());
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeWidth(3f);
            arc.setStrokeCap(Paint.Cap.ROUND);
            // 外缘渐变（透明 → 青 → 蓝 → 透明），柔边质感
            arc.setShader(new SweepGradient(mid, mid,
                    new int[]{ 0x0022D3EE, 0xFF22D3EE, 0xFF38BDF8, 0x0022D3EE },
                    new float[]{0f, 0.25f, 0.6f, 1f}));
            bg.setStyle(Paint.Style.STROKE);
            bg.setStrokeWidth(1.5f);
            bg.setColor(0x33FFFFFF);
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The loop starts when the view is attached and is cancelled on detach, so it never
            // runs after the view leaves the window.
            t.post(tick);
        }
        @Override protected void onDetachedFromWindow() { t.removeCallbacksAndMessages(null); super.onDetachedFromWindow(); }

        private final Runnable tick = new Runnable() { public void run() {
            if (startMs == 0) startMs = System.currentTimeMillis();
            float sec = (System.currentTimeMillis() - startMs) / 1000f;
            // At 210 degrees per second a turn takes 360/210 ≈ 1.71s; e.g., at 2s a1 = 420 % 360 =
            // 60.
            a1 = (sec * 210f) % 360f;          // 顺时针：~1.7s 一圈
            // Counts down from 360; e.g., at 2s a2 = 360 - (280 % 360) = 80.
            a2 = 360f - ((sec * 140f) % 360f); // 逆时针：~2.6s 一圈（相位差 → 流动感）
            invalidate();
            // Re-posts itself until onDetachedFromWindow removes it.
            t.postDelayed(this, 16);           // ~60fps
        }};

        @Override protected void onDraw(Canvas cv) {
            int w = getWidth(), h = getHeight();
            // The inset is 10% of the shorter side; e.g., a 168px view gives 16.8, so the oval
            // runs from 16.8 to 151.2.
            float inset = Math.min(w, h) * 0.10f;
            oval.set(inset, inset, w - inset, h - inset);
            // The full background circle is drawn first, then a 232-degree and a 96-degree arc on
            // top from the current angles.
            cv.drawArc(oval, 0, 360, false, bg);
            cv.drawArc(oval, a1, 232f, false, arc);
            cv.drawArc(oval, a2,  96f, false, arc);
        }
    }
}
