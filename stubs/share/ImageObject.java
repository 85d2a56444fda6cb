package share;

import android.graphics.Bitmap;

/** Stand-in for the share SDK's image object: the image handed to Android's share chooser. */
public class ImageObject {
	public final Bitmap bitmap;

	ImageObject(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static class Builder {
		private Bitmap bitmap;

		public Builder setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			return this;
		}

		public ImageObject build() {
			return new ImageObject(bitmap);
		}
	}
}
