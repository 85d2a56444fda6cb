package share;

/** Stand-in for the share SDK's text object: the text handed to Android's share chooser. */
public class TextObject {
	public final String text;

	TextObject(String text) {
		this.text = text;
	}

	public static class Builder {
		private String text;

		public Builder setText(String text) {
			this.text = text;
			return this;
		}

		public TextObject build() {
			return new TextObject(text);
		}
	}
}
