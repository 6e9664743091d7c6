/*
 * Shows two floating tip bubbles on a loading screen; they appear only after a delay and pop into
 * the next tip when tapped. The host drives the view: start schedules the reveal, place positions
 * the bubbles from the free space it reports, frame is called on each animation step with a phase,
 * and stop or detaching hides everything. Bubble is an inner class that shares the outer running
 * and revealed flags and the tip counter. Its burst advances only inside frame, not on a timer of
 * its own.
 */
package ru.beltenia.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Two tip bubbles shown above and below a central area. A tap bursts a bubble and replaces its
 * text with the next tip.
 */
final class MdLoadingTips extends FrameLayout {
    private static final String[] TIPS = {
            "Читайте\nновости города", "Размещайте\nобъявления", "Общайтесь\nв личных сообщениях",
            "Находите\nуслуги города", "Ищите интересные\nсобытия", "Делитесь\nновостями с друзьями",
            "Сохранённые новости\nбез интернета", "Ищите товары\nв объявлениях"};

    private final Bubble top;
    private final Bubble bottom;
    private final int bubbleHeight;
    private boolean running;
    private boolean revealed;
    /**
     * Shared counter that both bubbles take tips from in turn.
     */
    private int nextTip;

    /**
     * Runs DELAY_MS after start and checks running and attachment again, because stop or detach
     * may have happened in the meantime.
     */
    private final Runnable reveal = () -> {
        if (running && isAttachedToWindow()) {
            revealed = true;
            setVisibility(VISIBLE);
            requestLayout();
        }
    };

    MdLoadingTips(Context context) {
        super(context);
        nextTip = 0;
        setClickable(false);
        setClipChildren(false);
        setClipToPadding(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // fontScale is clamped to 1..1.6. For example, a scale of 1.3 makes bubbles 104 × 1.3 =
        // 135.2 dp tall, and larger text settings no longer grow them.
        float textScale = Math.max(1f, Math.min(1.6f, getResources().getConfiguration().fontScale));
        bubbleHeight = dp(104f * textScale);
        top = new Bubble(context);
        bottom = new Bubble(context);
        // Both bubbles are 198 dp wide and pinned by gravity to the top and bottom edges; place
        // later moves them by translation, not by layout.
        addView(top, new LayoutParams(dp(198f), bubbleHeight, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        addView(bottom, new LayoutParams(dp(198f), bubbleHeight, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        // INVISIBLE rather than GONE keeps the view laid out, so its width and height are valid
        // for place before the reveal.
        setVisibility(INVISIBLE);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    void start() {
        // Repeated calls while running are ignored, so the reveal delay and the current tips are
        // not restarted.
        if (running) {
            return;
        }
        running = true;
        revealed = false;
        setVisibility(INVISIBLE);
        // Each reset takes a fresh tip, so every start uses up two tips.
        top.reset();
        bottom.reset();
        postDelayed(reveal, LoadingTipsPolicy.DELAY_MS);
    }

    void stop() {
        running = false;
        revealed = false;
        removeCallbacks(reveal);
        top.cancelBurst();
        bottom.cancelBurst();
        setVisibility(INVISIBLE);
    }

    /** Positions the bubbles in the free bands above and below the given bounds. */
    void place(int aboveBottom, int belowTop) {
        // Each band is inset 10 dp from the given edges and needs at least 7 dp of space on both
        // sides of the bubble. On wide views the top bubble leans 26 dp right and the bottom
        // bubble 26 dp left.
        int margin = dp(10f);
        int gap = dp(7f);
        placeOne(top, margin, aboveBottom - margin, gap, dp(26f));
        placeOne(bottom, belowTop + margin, getHeight() - margin, gap, -dp(26f));
    }

    private void placeOne(Bubble bubble, int bandTop, int bandBottom, int gap, int horizontal) {
        int y = LoadingTipsPolicy.centeredTop(bandTop, bandBottom, bubbleHeight, gap);
        // A bubble is hidden when its band is too small or the view is narrower than 218 dp, which
        // is the 198 dp bubble plus 10 dp on each side.
        boolean visible = y >= 0 && getWidth() >= dp(218f);
        bubble.setVisibility(visible ? VISIBLE : INVISIBLE);
        if (!visible) {
            bubble.cancelBurst();
            return;
        }
        // Translation is measured from the gravity-placed layout position, so subtracting getTop
        // turns the computed top into an offset.
        bubble.baseY = y - bubble.getTop();
        bubble.baseX = getWidth() >= dp(270f) ? horizontal : 0f;
        bubble.setTranslationX(bubble.baseX);
        bubble.setTranslationY(bubble.baseY);
    }

    void frame(float phase) {
        if (!running || !revealed) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        top.frame(phase, now);
        // The bottom bubble runs half a cycle behind, so one rises while the other sinks.
        bottom.frame(phase + 0.5f, now);
    }

    private String takeTip() {
        // Cycles through the tips in order.
        return TIPS[nextTip++ % TIPS.length];
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    /** An accessible target that doubles as an iridescent soap bubble. */
    private final class Bubble extends TextView {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private RadialGradient glass;
        /**
         * A value below zero means no burst is running; otherwise it holds the uptime of the tap.
         */
        private long burstStart = -1L;
        private float burst;
        private float baseX;
        /**
         * Resting offsets set by place; frame adds the bobbing motion around them.
         */
        private float baseY;

        Bubble(Context context) {
            super(context);
            setTextColor(0xFFEFFAFF);
            setTextSize(14f);
            setGravity(Gravity.CENTER);
            setPadding(dp(20f), dp(10f), dp(20f), dp(10f));
            setMaxLines(3);
            setIncludeFontPadding(true);
            setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            setFocusable(true);
            setClickable(true);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            setOnClickListener(view -> pop());
        }

        void reset() {
            cancelBurst();
            setText(takeTip());
        }

        void cancelBurst() {
            burstStart = -1L;
            burst = 0f;
            invalidate();
        }

        private void pop() {
            // Taps before the reveal, after stop or during a running burst are ignored, so a quick
            // second tap cannot skip a tip.
            if (!running || !revealed || burstStart >= 0L) {
                return;
            }
            // With system animations turned off the tip changes at once and no burst is shown.
            if (!ValueAnimator.areAnimatorsEnabled()) {
                setText(takeTip());
                return;
            }
            burstStart = SystemClock.uptimeMillis();
            burst = 0f;
            invalidate();
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName(Button.class.getName());
            // The container is hidden from accessibility, so each bubble reports itself as a
            // button whose description holds the current tip plus a hint.
            info.setContentDescription(getText() + ". Нажмите, чтобы открыть следующую подсказку.");
        }

        void frame(float phase, long now) {
            // Hidden bubbles neither move nor advance a burst; place cancels any burst when it
            // hides a bubble.
            if (getVisibility() != VISIBLE) {
                return;
            }
            double a = phase * Math.PI * 2d;
            setTranslationY(baseY + (float) Math.sin(a) * dp(6f));
            setTranslationX(baseX + (float) Math.cos(a) * dp(4f));
            if (burstStart >= 0L) {
                // Example: 210 ms after the tap the progress is 0.5; at 420 ms it reaches 1, the
                // burst ends and the next tip appears.
                burst = LoadingTipsPolicy.burstProgress(now - burstStart);
                if (burst >= 1f) {
                    cancelBurst();
                    setText(takeTip());
                }
                invalidate();
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            oval.set(dp(8f), dp(5f), w - dp(8f), h - dp(5f));
            // The gradient is rebuilt on every size change because its center and radius scale
            // with the view; the radius is at least 1 because a radial gradient needs a positive
            // radius.
            glass = new RadialGradient(w * 0.36f, h * 0.24f, Math.max(1f, w * 0.72f),
                    new int[]{0x663FCFFF, 0x293D9BDC, 0x743C67BC, 0xAA9B8BEA},
                    new float[]{0f, 0.42f, 0.80f, 1f}, Shader.TileMode.CLAMP);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Before the first size change nothing is drawn, not even the text.
            if (glass == null) {
                return;
            }
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            if (burstStart < 0L) {
                paint.setColor(0xFFFFFFFF);
                paint.setShader(glass);
                canvas.drawOval(oval, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1.5f));
                paint.setColor(0x9FC1EAFF);
                canvas.drawOval(oval, paint);
                paint.setStrokeWidth(dp(3f));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(0xB9F0FDFF);
                canvas.drawArc(oval, 218f, 49f, false, paint);
                paint.setStrokeWidth(dp(1.5f));
                paint.setColor(0x99E2BAFF);
                canvas.drawArc(oval, 22f, 57f, false, paint);
                paint.setStyle(Paint.Style.FILL);
                super.onDraw(canvas);
                return;
            }
            // During a burst the text is not drawn; only a ring and ten dots are.
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // Alpha fades from 210 to 0, so at burst 0.5 it is 105; it is shifted into the top
            // byte of each color.
            int alpha = Math.round(210f * (1f - burst));
            int cyan = 0xB8EDFF | alpha << 24;
            paint.setColor(cyan);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2f));
            canvas.save();
            // The ring grows from half of the oval to 0.95 of it, scaled around the center.
            float radius = 0.5f + burst * 0.45f;
            canvas.scale(radius, radius, cx, cy);
            canvas.drawOval(oval, paint);
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 10; i++) {
                double a = (Math.PI * 2d * i) / 10d;
                // The dots spread from 45% of the oval's half-axes out to its full half-axes,
                // while their radius shrinks from 3 dp to at least 1 pixel.
                float rx = oval.width() * 0.5f * (0.45f + burst * 0.55f);
                float ry = oval.height() * 0.5f * (0.45f + burst * 0.55f);
                float x = cx + (float) Math.cos(a) * rx;
                float y = cy + (float) Math.sin(a) * ry;
                paint.setColor((i % 2 == 0 ? 0xA9EFFF : 0xE2C6FF) | alpha << 24);
                canvas.drawCircle(x, y, Math.max(1f, dp(3f) * (1f - burst)), paint);
            }
        }
    }
}
