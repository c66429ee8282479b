/*
 * Steps through a device's screenshots in a full-screen dialog. The position field indexes the
 * caller's own list, which the dialog changes in place. A delete removes the entry, its file row
 * and the file, then passes the index to the listener so the caller can update its view.
 */
package com.welteren.gcd10000.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.FileVO;
import com.welteren.gcd10000.entity.ImageScreenVO;

import java.io.File;
import java.util.List;

/**
 * Shows one snapshot of a device's album; it steps to the previous or next one and deletes the one
 * shown (file and file row).
 */
public class MyImageViewDialog extends Dialog implements View.OnClickListener {

	public interface onDeleteListener {
		void delete(int position);
	}

	private Activity activity;
	private int position;
	/**
	 * The caller's list itself, not a copy; deletes here shrink it.
	 */
	private List<ImageScreenVO> list;
	private String DID;
	private ImageView dialog_img;
	private onDeleteListener deleteListener;

	public MyImageViewDialog(Activity activity, int position, List<ImageScreenVO> list, String DID) {
		// This theme shows the dialog full screen, on black, without a title bar.
		super(activity, android.R.style.Theme_Black_NoTitleBar);
		this.activity = activity;
		this.position = position;
		this.list = list;
		this.DID = DID;
	}

	public void setOnDeleteListener(onDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imagegallay);
		dialog_img = (ImageView) findViewById(R.id.dialog_img);
		findViewById(R.id.iv_left_play).setOnClickListener(this);
		findViewById(R.id.iv_right_play).setOnClickListener(this);
		findViewById(R.id.iv_delete_one).setOnClickListener(this);
		dialog_img.setOnClickListener(this);
		showImage();
	}

	private void showImage() {
		dialog_img.setImageBitmap(BitmapFactory.decodeFile(list.get(position).getPath()));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_left_play) {
			// The arrows stop at the first and last image and do not wrap.
			if (position > 0) {
				position--;
				showImage();
			}
		} else if (id == R.id.iv_right_play) {
			if (position < list.size() - 1) {
				position++;
				showImage();
			}
		} else if (id == R.id.iv_delete_one) {
			// The entry is removed before the listener runs, so the listener sees the shortened
			// list.
			ImageScreenVO vo = list.remove(position);
			DBManager.deleteFileInfo(activity, new FileVO(DID, vo.getPath()));
			new File(vo.getPath()).delete();
			if (deleteListener != null) {
				deleteListener.delete(position);
			}
			if (list.isEmpty()) {
				dismiss();
			} else {
				// The next image moves into the same index; when the last image was deleted, the
				// index steps back to the new last one.
				position = Math.min(position, list.size() - 1);
				showImage();
			}
		} else {
			// Any other click, such as a tap on the image, closes the dialog.
			dismiss();
		}
	}
}
