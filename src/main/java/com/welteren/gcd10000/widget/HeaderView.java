/*
 * Fills this image view with a device channel's cover from the signed-in user's screenshot folder.
 * The folder is built from NpcCommon's user id, so each user sees only their own covers.
 */
package com.welteren.gcd10000.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.NpcCommon;

import java.io.File;

/**
 * A device's cover: the last picture that the live view saved for the device and channel.
 */
public class HeaderView extends ImageView {

	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the cover saved as DID_channel.jpg, or DID.jpg for channel 0, in the user's screenshot
	 * folder; without one it shows the placeholder info_backgound.
	 */
	public void updateImage(String did, String channel) {
		String dir = Constants.SCREENSHOT_DIR + NpcCommon.getUserID(getContext()) + "/";
		File file = new File(dir + did + "_" + channel + ".jpg");
		// The bare DID.jpg name is tried only for channel "0", and only when DID_0.jpg is absent;
		// other channels go straight to the placeholder.
		if (!file.exists() && "0".equals(channel)) {
			file = new File(dir + did + ".jpg");
		}
		if (file.exists()) {
			// The file is decoded on the calling thread at full size; if it cannot be decoded,
			// decodeFile gives null and the view is left empty.
			setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
		} else {
			setImageResource(R.drawable.info_backgound);
		}
	}
}
