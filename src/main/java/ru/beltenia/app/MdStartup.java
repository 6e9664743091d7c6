/*
 * Builds a full-screen loading view: a centred vertical stack of an animated ring behind the app
 * symbol, a title, a subtitle and a hint, with an MdLoadingTips view laid over the whole screen.
 * One repeating ValueAnimator drives every frame. Each tick writes a phase from 0 to 1 into Orbit,
 * redraws it and passes the same phase to tips.frame. Callers pair resumeMotion with pauseMotion,
 * and detaching from the window pauses automatically. After each layout the tips view receives the
 * vertical span of the central stack.
 */
package ru.beltenia.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Full-screen loading screen with an animated orbit around the app symbol and rotating tips. */
final class MdStartup extends FrameLayout {
    private final Orbit orbit;
    private final MdLoadingTips tips;
    private final LinearLayout stack;
    private ValueAnimator motion;

    MdStartup(Context c) {
        super(c);
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]
                { 0xff122344, 0xff1a3b70, 0xff122344 }));
        // Being clickable makes this view consume taps so they do not reach views underneath it.
        setClickable(true);
        stack = new LinearLayout(c);
        stack.setOrientation(LinearLayout.VERTICAL);
        stack.setGravity(Gravity.CENTER);
        stack.setPadding(dp(20), dp(10), dp(20), dp(10));
        // The stack spans the width and is centred vertically.
        addView(stack, new LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
        FrameLayout mark = new FrameLayout(c);
        // A 176dp square frame that layers the ring and the logo on top of each other.
        stack.addView(mark, new LinearLayout.LayoutParams(dp(176), dp(176)));
        orbit = new Orbit(c);
        orbit.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        mark.addView(orbit, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ImageView logo = new ImageView(c);
        logo.setImageResource(R.drawable.md_symbol);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        mark.addView(logo, new FrameLayout.LayoutParams(dp(174), dp(174), Gravity.CENTER));
        stack.addView(label("\u041c\u043e\u0439 \u0414\u0436\u0430\u043d\u043a\u043e\u0439", 29,
                0xffffffff, true), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView sub = label("\u0413\u041e\u0420\u041e\u0414 \u0418 \u0412\u0415\u0421\u042c \u0420\u0410\u0419\u041e\u041d",
                12, 0xffb7d6fa, false);
        sub.setLetterSpacing(.13f);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        subLp.topMargin = dp(6);
        stack.addView(sub, subLp);
        TextView hint = label("\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u0433\u043e\u0440\u043e\u0434\u0441\u043a\u043e\u0439 \u043f\u043e\u0440\u0442\u0430\u043b\u2026",
                14, 0xffd5e5fb, false);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        hintLp.topMargin = dp(26);
        stack.addView(hint, hintLp);
        // Added last so it is drawn above the stack, and sized to fill the whole frame.
        tips = new MdLoadingTips(c);
        addView(tips, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Converts dp to whole pixels, so 20 at density 2.0 gives 40.
     */
    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private TextView label(String text, int sp, int color, boolean bold) {
        TextView t = new TextView(getContext());
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return t;
    }

    @Override protected void onLayout(boolean ch, int l, int t, int r, int b) {
        super.onLayout(ch, l, t, r, b);
        // Runs after super.onLayout so the stack's top and bottom already reflect the current
        // layout.
        tips.place(stack.getTop(), stack.getBottom());
    }

    void resumeMotion() {
        tips.start();
        // tips.start runs on every call. The guard stops a second animator from being created.
        // When system animations are off, motion stays null and the ring stays at phase 0.
        if (motion != null || !ValueAnimator.areAnimatorsEnabled()) return;
        motion = ValueAnimator.ofFloat(0f, 1f);
        motion.setDuration(2400L);
        motion.setInterpolator(new LinearInterpolator());
        motion.setRepeatCount(ValueAnimator.INFINITE);
        // The linear 2400ms run from 0 to 1, repeated forever, gives one full turn of the ring
        // every 2.4 seconds.
        motion.addUpdateListener(value -> {
            orbit.phase = (float) value.getAnimatedValue();
            orbit.invalidate();
            tips.frame(orbit.phase);
        });
        motion.start();
    }

    void pauseMotion() {
        tips.stop();
        if (motion != null) {
            motion.cancel();
            // Dropping the listeners and clearing the field lets the next resumeMotion build a
            // fresh animator.
            motion.removeAllUpdateListeners();
            motion = null;
        }
    }

    @Override protected void onDetachedFromWindow() {
        // Stops the animator before the view leaves its window, so it no longer updates a detached
        // view.
        pauseMotion();
        super.onDetachedFromWindow();
    }

    private final class Orbit extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF oval = new RectF();
        float phase;

        Orbit(Context c) {
            super(c);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // The radius is inset 10dp from the shorter half-side, so the 176dp square gives 78dp.
            // Nothing is drawn when the view is too small for a positive radius.
            float r = Math.min(cx, cy) - dp(10);
            if (r <= 0f) return;
            oval.set(cx - r, cy - r, cx + r, cy + r);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x102e8fff);
            canvas.drawCircle(cx, cy, r - dp(6), p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(1));
            p.setColor(0x366fb6ff);
            canvas.drawCircle(cx, cy, r, p);

            p.setStrokeWidth(dp(3));
            p.setStrokeCap(Paint.Cap.ROUND);
            // Canvas angles start at three o'clock and run clockwise. Phase 0 gives -90°, the top
            // of the ring, and phase 0.25 gives 0°, the right side.
            float angle = phase * 360f - 90f;
            p.setColor(0x3371baff);
            // A faint tail arc starts 22° behind the head and spans 130°. The bright arc then
            // covers the first 76° from the head.
            canvas.drawArc(oval, angle - 22f, 130f, false, p);
            p.setColor(0xff8fd5ff);
            canvas.drawArc(oval, angle, 76f, false, p);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xffe6f7ff);
            // The dot sits at the leading end of the bright arc. At phase 0 that is -14°,
            // converted to radians for cos and sin.
            double rad = Math.toRadians(angle + 76f);
            canvas.drawCircle(cx + (float) Math.cos(rad) * r, cy + (float) Math.sin(rad) * r,
                    dp(3), p);
        }
    }
}
