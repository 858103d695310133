/*
 * Runs a one-shot alpha fade on a view and hides it when the fade ends.
 */
package com.valmelor.globalsdk.mxsj.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimFadeUtil {

    /**
     * Fades the view out over duration ms, then hides it (GONE).
     */
    public static void fadeOut(final View view, long duration) {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // AlphaAnimation does not keep its end state unless setFillAfter is set, so
                // without GONE the view would snap back to full opacity; GONE also frees its
                // layout space.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }
}
