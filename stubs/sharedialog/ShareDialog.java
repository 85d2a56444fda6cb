package sharedialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import share.ShareContent;

/**
 * Stand-in for the share SDK's dialog: hands the content's text and image to Android's share
 * chooser (ACTION_SEND). The image goes through the media store; if it cannot be stored, only the
 * text is shared.
 */
public class ShareDialog {

	public enum Mode {
		AUTOMATIC
	}

	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	public void show(ShareContent content, Mode mode) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		if (content.text != null) {
			send.putExtra(Intent.EXTRA_TEXT, content.text.text);
		}
		if (content.image != null && content.image.bitmap != null) {
			String image = MediaStore.Images.Media.insertImage(activity.getContentResolver(), content.image.bitmap, "share", null);
			if (image != null) {
				send.putExtra(Intent.EXTRA_STREAM, Uri.parse(image));
				send.setType("image/*");
				send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}
		activity.startActivity(Intent.createChooser(send, null));
	}
}
