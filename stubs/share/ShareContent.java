package share;

/** Stand-in for the share SDK's content: a text and an image, either may be missing. */
public class ShareContent {
	public final TextObject text;
	public final ImageObject image;

	ShareContent(TextObject text, ImageObject image) {
		this.text = text;
		this.image = image;
	}

	public static class Builder {
		private TextObject text;
		private ImageObject image;

		public Builder setText(TextObject text) {
			this.text = text;
			return this;
		}

		public Builder setImage(ImageObject image) {
			this.image = image;
			return this;
		}

		public ShareContent build() {
			return new ShareContent(text, image);
		}
	}
}
