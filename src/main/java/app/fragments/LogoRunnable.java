package app.fragments;

import android.graphics.Bitmap;
import android.util.Log;

    /**
     * Applies the new logo to the main logo and the play bar, or the defaults when bitmap is null.
     * Unless debounce is set, it also updates the background.
     */
    class LogoRunnable implements Runnable {
        final LogoAnimationListener listener;

        LogoRunnable(LogoAnimationListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            if (listener.bitmap != null) {
                listener.playFragment.loadLogoImage(listener.bitmap);
                // The tag records which image is shown: the bitmap itself, or "radioLogoTag" for
                // the default.
                listener.playFragment.logoImage.setTag(listener.bitmap);
                listener.playFragment.playbarLogo.setImageBitmap(listener.bitmap);
                if (!listener.debounce) {
                    try {
                        // "bgOnair" shows currentLogoBitmap as is. Any other mode goes through the
                        // qb.a_2 chain with blurRadius and blurSampling.
                        if (PlayFragment.currentChannel.backgroundMode.equals("bgOnair")) {
                            listener.playFragment.logoBackground.setImageBitmap(
                                    listener.playFragment.currentLogoBitmap);
                        } else {
                            qb.a_2.b(listener.playFragment.getActivity())
                                    .c(PlayFragment.blurRadius)
                                    .d(PlayFragment.blurSampling)
                                    .a()
                                    .b(listener.bitmap)
                                    .b(listener.playFragment.logoBackground);
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        // OutOfMemoryError is caught too. The logo and play bar are already
                        // updated when the background fails.
                        Log.e(PlayFragment.TAG, e.toString());
                    }
                }
                Log.d(PlayFragment.TAG, "rotateLogo 6 bitmap not null");
            } else {
                listener.playFragment.loadLogoImage(null);
                listener.playFragment.logoImage.setTag("radioLogoTag");
                listener.playFragment.playbarLogo.setImageBitmap(PlayFragment.defaultCoverBitmap);
                if (!listener.debounce) {
                    try {
                        if (PlayFragment.currentChannel.backgroundMode.equals("bgOnair")) {
                            listener.playFragment.logoBackground.setImageBitmap(
                                    listener.playFragment.currentLogoBitmap);
                        } else {
                            // With no bitmap, the current logo bitmap is used as the background
                            // source.
                            qb.a_2.b(listener.playFragment.getActivity())
                                    .c(PlayFragment.blurRadius)
                                    .d(PlayFragment.blurSampling)
                                    .a()
                                    .b(listener.playFragment.currentLogoBitmap)
                                    .b(listener.playFragment.logoBackground);
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        Log.e(PlayFragment.TAG, e.toString());
                    }
                }
                Log.d(PlayFragment.TAG, "rotateLogo 7 bitmap null");
            }
        }
    }
