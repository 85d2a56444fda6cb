/*
 * Waits for the logo animation: on start it schedules a LogoRunnable that swaps the logo partway
 * through, and on end it refreshes the PlayFragment's artist and title text.
 */
package app.fragments;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;

class LogoAnimationListener implements Animation.AnimationListener {
    final PlayFragment playFragment;
    final Bitmap bitmap;
    final Boolean force;
    final Animation animation;

    LogoAnimationListener(PlayFragment playFragment,
                          Bitmap bitmap, Boolean force, Animation animation) {
        this.playFragment = playFragment;
        this.bitmap = bitmap;
        this.force = force;
        this.animation = animation;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Log.d(PlayFragment.TAG, "rotateLogo 8a end");
        playFragment.refreshArtistTitleTextView();

    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // The delay uses the stored animation's duration, not the one passed in; a 1000 ms
        // animation posts the logo swap after 700 ms.
        new Handler().postDelayed(new LogoRunnable(this), (long) (this.animation.getDuration() * 0.7));

    }
}
