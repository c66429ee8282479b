/*
 * Shows each ImageScreenVO as a thumbnail decoded from its file path, with a mark when
 * getIsSelected is true. The list is held by reference and replaced through update, which redraws
 * the grid.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.ImageScreenVO;

import java.util.List;

/**
 * A device's snapshots as a grid of thumbnails, each marked when selected.
 */
public class ImageScreenAdapter extends BaseAdapter {
	/**
	 * With inSampleSize 4 the decoder keeps one pixel in four along each side, so a 1920x1080
	 * photo becomes about 480x270, a sixteenth of the memory.
	 */
	private static final int THUMBNAIL_SAMPLE = 4;
	private Context context;
	private List<ImageScreenVO> list;

	public ImageScreenAdapter(Context context, List<ImageScreenVO> list) {
		this.context = context;
		this.list = list;
	}

	public void update(List<ImageScreenVO> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_album_image_list, parent, false);
		}
		ImageScreenVO vo = list.get(position);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = THUMBNAIL_SAMPLE;
		// The file is decoded again on every bind. For a missing or unreadable file, decodeFile
		// returns null and the image view shows nothing.
		Bitmap bitmap = BitmapFactory.decodeFile(vo.getPath(), opts);
		((ImageView) convertView.findViewById(R.id.iv_image)).setImageBitmap(bitmap);
		// Set on every bind, because a recycled row may still show the mark of its previous item.
		convertView.findViewById(R.id.iv_selected).setVisibility(vo.getIsSelected() ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
