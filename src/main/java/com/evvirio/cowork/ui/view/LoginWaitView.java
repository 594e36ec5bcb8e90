/*
 * Plays the looping frame animation from R.anim.login_wait_frame as the view's own background;
 * startWaitView and stopWaitView start and stop it.
 */
package com.evvirio.cowork.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.evvirio.cowork.R;

public class LoginWaitView extends View {

    Context mContext = null;
    private AnimationDrawable frameAnimation = null;

    public LoginWaitView(Context context) {
        super(context);
        this.mContext = context;

        ImageView img = new ImageView(this.mContext);

        // The ImageView is used only to resolve the resource into a drawable; the cast below fails
        // unless the resource is an animation-list.
        img.setBackgroundResource(R.anim.login_wait_frame);

        this.frameAnimation = (AnimationDrawable) img.getBackground();

        // Not one-shot, so the frames repeat until stopWaitView is called.
        frameAnimation.setOneShot(false);
        this.setBackgroundDrawable(frameAnimation);
    }

    public LoginWaitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;

        ImageView img = new ImageView(this.mContext);

        img.setBackgroundResource(R.anim.login_wait_frame);

        this.frameAnimation = (AnimationDrawable) img.getBackground();

        frameAnimation.setOneShot(false);

        this.setBackgroundDrawable(frameAnimation);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Nothing starts the animation automatically; callers must invoke this after the view is
     * created.
     */
    public void startWaitView() {

        frameAnimation.start();

    }

    public void stopWaitView() {

        frameAnimation.stop();

    }

}
