/*
 * Performs the delayed step of a logo change posted by LogoAnimationListener, reading the
 * fragment, the bitmap and the force flag from that listener when it runs. Both branches set the
 * main logo, the logo view's tag and the play-bar logo, then redraw the background unless force is
 * set. The only difference is the source: the new bitmap in one branch, and the defaults with
 * currentLogoBitmap in the other.
 */
package app.fragments;

import android.graphics.Bitmap;
import android.util.Log;

    /**
     * Applies the new logo to the main logo and the play bar, or the defaults when bitmap is null.
     * Unless force is set, it also updates the background.
     */
    class LogoRunnable implements Runnable {
        final LogoAnimationListener listener;

        LogoRunnable(LogoAnimationListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            if (listener.bitmap != null) {
                listener.playFragment.showLogo(listener.bitmap);
                // The tag holds the bitmap now shown here, and holds the string "radioLogoTag" in
                // the null branch.
                listener.playFragment.logoImage.setTag(listener.bitmap);
                listener.playFragment.playBarLogo.setImageBitmap(listener.bitmap);
                if (!listener.force) {
                    // Any Exception or OutOfMemoryError is caught and logged, including a
                    // NullPointerException when currentChannel or its backgroundMode is null, so
                    // the logo updates above still stand when the background fails.
                    try {
                        // "bgOnair" shows currentLogoBitmap as is. Any other mode goes through the
                        // Blurry chain with blurRadius and blurSampling.
                        if (PlayFragment.currentChannel.backgroundMode.equals("bgOnair")) {
                            listener.playFragment.backgroundImage.setImageBitmap(
                                    listener.playFragment.currentLogoBitmap);
                        } else {
                            // Blurry's async mode blurs off the calling thread and sets the result
                            // into backgroundImage when it finishes, using the fragment's activity
                            // as context.
                            jp.wasabeef.blurry.Blurry.with(listener.playFragment.getActivity())
                                    .radius(PlayFragment.blurRadius)
                                    .sampling(PlayFragment.blurSampling)
                                    .async()
                                    .from(listener.bitmap)
                                    .into(listener.playFragment.backgroundImage);
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        Log.e(PlayFragment.TAG, e.toString());
                    }
                }
                Log.d(PlayFragment.TAG, "rotateLogo 6 bitmap not null");
            } else {
                // With no bitmap, showLogo receives null and the play bar falls back to the shared
                // default cover.
                listener.playFragment.showLogo(null);
                listener.playFragment.logoImage.setTag("radioLogoTag");
                listener.playFragment.playBarLogo.setImageBitmap(PlayFragment.defaultCoverBitmap);
                if (!listener.force) {
                    try {
                        if (PlayFragment.currentChannel.backgroundMode.equals("bgOnair")) {
                            listener.playFragment.backgroundImage.setImageBitmap(
                                    listener.playFragment.currentLogoBitmap);
                        } else {
                            // With no new bitmap, the blur uses currentLogoBitmap as its source.
                            jp.wasabeef.blurry.Blurry.with(listener.playFragment.getActivity())
                                    .radius(PlayFragment.blurRadius)
                                    .sampling(PlayFragment.blurSampling)
                                    .async()
                                    .from(listener.playFragment.currentLogoBitmap)
                                    .into(listener.playFragment.backgroundImage);
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        Log.e(PlayFragment.TAG, e.toString());
                    }
                }
                Log.d(PlayFragment.TAG, "rotateLogo 7 bitmap null");
            }
        }
    }
