/*
 * Full-screen overlay window whose dark color layer has its alpha animated in steps. sendMessage
 * adds the view to the window manager and fades in from transparent, sendMessage2 darkens it
 * further, and sendHideMessage fades out. When the fade-out ends, it broadcasts the overlay
 * service's stop action. Each animation starts through a handler message rather than directly.
 * removeView must come after the add done by sendMessage. The window takes neither focus nor
 * touches, so input passes through to whatever lies beneath.
 */
package com.dream.eyemode;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

public class ViewGroupWindowManager extends FrameLayout {

    /**
     * One drawable is shared by all three animators; each setter only changes its alpha, so the
     * animator that ran last decides the shade.
     */
    private ColorDrawable mColorDrawable;
    private View view;
    private WindowManager wManager;
    Context context;
    private WindowManager.LayoutParams wmParams;
    private ObjectAnimator mAnimator;
    private ObjectAnimator mAnimator2;
    private ObjectAnimator mHideAnimator;


    private final int WHAT_MODE_1 = 1;
    private final int WHAT_MODE_2 = 2;
    private final int WHAT_HIDE = 3;
    /**
     * This handler has no explicit Looper, so it binds to the thread that constructs the view, and
     * the animators start on that thread. Each send method first removes a pending message of the
     * same kind, so at most one is queued per action.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case WHAT_MODE_1:
                    showMode1Animator();
                    break;
                case WHAT_MODE_2:
                    showMode2Animator2();
                    break;
                case WHAT_HIDE:
                    hideAnimator();
                    break;

            }
        }
    };

    public ViewGroupWindowManager(Context context) {
        super(context);
        this.context = context;
        mColorDrawable = new ColorDrawable(0xFF040800);
        view = new View(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.setBackgroundDrawable(mColorDrawable);
        addView(view);
        initAnimator();

        initWindowManager(context);

    }

    private void initWindowManager(Context context) {

        wManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wmParams = new WindowManager.LayoutParams();
        // TYPE_SYSTEM_ALERT windows draw above other apps and require the system alert window
        // permission.
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wmParams.format = PixelFormat.TRANSLUCENT;
        // NOT_TOUCHABLE lets touches fall through to the window below, and NOT_FOCUSABLE leaves
        // key input with the app underneath.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        wmParams.gravity = Gravity.CENTER;
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;

    }


    /**
     * ObjectAnimator finds this setter by the property name "anim" through reflection, so the
     * method name and the string in initAnimator must match. The int cast truncates fractional
     * values.
     */
    public void setAnim(float value) {
        mColorDrawable.setAlpha((int) value);
    }

    public void setAnim2(float value) {
        mColorDrawable.setAlpha((int) value);
    }
    public void setAnim3(float value) {
        mColorDrawable.setAlpha((int) value);
    }

    private void initAnimator() {
        // The fade-in runs alpha from 0 to 76 over 300 ms, since the cast truncates 76.5. The
        // second animator continues from 76 to 127, and the hide animator runs from 127 back to 0.
        mAnimator = ObjectAnimator.ofFloat(this, "anim", 0, 76.5F);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setDuration(300);
        mAnimator.setRepeatCount(0);

        mAnimator2 = ObjectAnimator.ofFloat(this, "anim2", 76.5F, 127.5F);
        mAnimator2.setInterpolator(new LinearInterpolator());
        mAnimator2.setDuration(300);
        mAnimator2.setRepeatCount(0);

        mHideAnimator = ObjectAnimator.ofFloat(this, "anim3", 127.5F, 0);
        mHideAnimator.setInterpolator(new LinearInterpolator());
        mHideAnimator.setDuration(300);
        mHideAnimator.setRepeatCount(0);

    }

    public void showMode1Animator() {
        mAnimator.start();
    }

    public void showMode2Animator2() {
        mAnimator2.start();
    }

    public void hideAnimator() {
        mHideAnimator.start();
        // Listeners are cleared and added again on each call, so repeated hides do not stack
        // listeners and send duplicate broadcasts. The end callback still arrives because the
        // animation finishes later, on this thread's looper.
        mHideAnimator.removeAllListeners();
        mHideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Intent intent = new Intent(OverlayService.STOP_SELF);
                context.sendBroadcast(intent);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    public void sendMessage() {
        mHandler.removeMessages(WHAT_MODE_1);
        mHandler.sendEmptyMessage(WHAT_MODE_1);
        // The view is attached right after the fade-in message is queued, so the view is in the
        // window by the time the handler starts the animation.
        wManager.addView(this, wmParams);
    }

    public void sendMessage2() {
        mHandler.removeMessages(WHAT_MODE_2);
        mHandler.sendEmptyMessage(WHAT_MODE_2);
    }

    public void sendHideMessage() {
        mHandler.removeMessages(WHAT_HIDE);
        mHandler.sendEmptyMessage(WHAT_HIDE);
    }

    public void removeView() {
        wManager.removeView(this);
    }
}
