/*
 * Grid screen listing image files for the DID passed in the launching Intent. Tapping an image
 * normally opens MyImageViewDialog at that position. The title delete button or a long press
 * switches to delete mode, where taps toggle selection, the buttons select or clear all, and the
 * delete icon removes the selected images after confirmation. list is shared by the activity, the
 * adapter and the dialog, and every change to it is followed by imageScreenAdapter.update(list).
 * Deleting removes both the DBManager record and the file on disk.
 */
package com.welteren.gcd10000.activity;

import android.content.DialogInterface;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.ImageScreenAdapter;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.FileVO;
import com.welteren.gcd10000.entity.ImageScreenVO;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.MyImageViewDialog;
import com.welteren.core.utils.PublicFunction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片列表
 */
public class AlbumActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	// 视图
	private GridView gv_list_grid;
	private ImageScreenAdapter imageScreenAdapter;
	private List<ImageScreenVO> list = new ArrayList<ImageScreenVO>();
	private Button btn_cancel, btn_selectall;
	private ImageView iv_delete_one;
	private RelativeLayout rl_screen_alldelete;
	// 默认显示文件个数
	private int start = 0;
	private int limit = 100;
	private String DID;
	// 长按删除功能操作标志
	private boolean isDeleteOperate = false;
	// 震动服务
	private Vibrator vibrator;
	/**
	 * Vibration pattern in milliseconds: wait 0, then vibrate 100, played once because vibrate is
	 * called with repeat -1.
	 */
	private long[] pattern = { 0, 100 };
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		setContentView(R.layout.activity_album);
		if (intent != null) {
			// DID stays null when the Intent has no such extra, and it is passed on as-is to the
			// path lookup, the dialog and the database deletes.
			DID = intent.getStringExtra("DID");
		}
		initTitleView();
		initView();
		setUpView();
	}


	protected void initView() {
		// 显示界面头部左边的按钮
		showLeftOpreate();
		tv_page_title.setText(getString(R.string.album_title));
		// 显示右边的删除按钮
		modifyRightImage(R.drawable.delete);
		right_operate.setOnClickListener(this);
		gv_list_grid = (GridView) findViewById(R.id.gv_list_grid);

		btn_cancel = (Button) this.findViewById(R.id.btn_cancel);
		btn_selectall = (Button) this.findViewById(R.id.btn_selectall);

		iv_delete_one = (ImageView) findViewById(R.id.iv_delete_one);

		rl_screen_alldelete = (RelativeLayout) findViewById(R.id.rl_screen_alldelete);

		btn_cancel.setOnClickListener(this);
		btn_selectall.setOnClickListener(this);

		iv_delete_one.setOnClickListener(this);
		gv_list_grid.setOnItemLongClickListener(this);
		gv_list_grid.setOnItemClickListener(this);
	}

	protected void setUpView() {
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Clearing before loading keeps the grid from holding duplicates if this runs again. The
		// adapter receives this same list object.
		list.clear();
		loadData(start, limit);
		imageScreenAdapter = new ImageScreenAdapter(this, list);
		gv_list_grid.setAdapter(imageScreenAdapter);

	}

	private void loadData(int start, int limit) {
		// Every path returned by the Utils lookup becomes a new ImageScreenVO appended to list, in
		// the returned order.
		List<String> tmp_ImageList = Utils.getImageOrVideoPath(Utils.getImageOrVideoPath(AlbumActivity.this,"Image",DID),1,".jpg");
		for (String strImageFile : tmp_ImageList)
		{
			ImageScreenVO img = new ImageScreenVO();
			img.setPath(strImageFile);
			list.add(img);
		}
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		// 标题栏右边的删除按钮
		if (viewId == R.id.right_operate) {
			// The title button only turns delete mode on. Leaving it goes through btn_cancel,
			// which also clears every selection.
			if (!isDeleteOperate) {
				isDeleteOperate = true;
				rl_screen_alldelete.setVisibility(View.VISIBLE);
			}
		} else {
			if (viewId == R.id.btn_cancel) {
				isDeleteOperate = false;
				rl_screen_alldelete.setVisibility(View.GONE);
				// 让全部选项都不选中
				for (ImageScreenVO vo : list) {
					vo.setIsSelected(false);
				}
				imageScreenAdapter.update(list);
			} else {
				if (viewId == R.id.btn_selectall) {
					// Select all acts as a toggle: if any item is unselected, every item is
					// selected; otherwise every item is cleared. With three items of which one is
					// selected, all become selected; with all three selected, all are cleared. An
					// empty list changes nothing.
					boolean flag = false;
					// 检查是否需要全选还是全不选
					for (ImageScreenVO vo : list) {
						if (!vo.getIsSelected()) {
							flag = true;
							break;
						}
					}
					for (ImageScreenVO vo : list) {
						if (flag) {
							vo.setIsSelected(true);
						} else {
							vo.setIsSelected(false);
						}
					}
					imageScreenAdapter.update(list);
				} else {
					if (viewId == R.id.iv_delete_one) {
						deleteFileInfo();
					}
				}
			}
		}
	}

	/**
	 * 删除图片文件方法
	 */
	private void deleteFileInfo() {
		final List<ImageScreenVO> imgList = new ArrayList<ImageScreenVO>();
		for (ImageScreenVO vo : list) {
			if (vo.getIsSelected()) {
				imgList.add(vo);
			}
		}
		// With nothing selected, only a toast is shown and no dialog opens.
		if (imgList.size() <= 0) {
			Toast.makeShort(AlbumActivity.this,
					getString(R.string.un_selected_img));
		} else {
			PublicFunction.showDialog(
					getString(R.string.alert_info),
					getString(R.string.delete_device_ok),
					getString(R.string.cancel),
					getString(R.string.ok),
					AlbumActivity.this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button deletes. Files and records go first, then
							// the same objects leave list, and delete mode stays on afterwards.
							// Either button dismisses the dialog.
							if (BUTTON_POSITIVE == which) {
									for (ImageScreenVO img : imgList) {
										deleteImageScreen(img);
									}
								list.removeAll(imgList);
								imageScreenAdapter.update(list);
							}
							dialog.dismiss();
						}
					});
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (!isDeleteOperate) {
			// A long press enters delete mode with a short vibration only the first time; later
			// long presses do nothing. Returning false leaves the event unconsumed.
			vibrator.vibrate(pattern, -1);
			isDeleteOperate = true;
			rl_screen_alldelete.setVisibility(View.VISIBLE);
		}
		return false;
	}

	// 到其他界面的时候微震停止
	@Override
	protected void onStop() {
		super.onStop();
		vibrator.cancel();
	}

	/**
	 * GridView每一项点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In delete mode a tap flips the item's selection; otherwise it opens the viewer dialog at
		// that position.
		if (isDeleteOperate) {
			ImageScreenVO vo = list.get(position);
			Boolean isSelected = vo.getIsSelected();
			if (isSelected) {
				vo.setIsSelected(false);
			} else {
				vo.setIsSelected(true);
			}
			list.set(position, vo);
			imageScreenAdapter.update(list);
		} else {
			imageViewDialog(position);
		}
	}

	/**
	 * 对话框显示详细信息的界面
	 */
	private void imageViewDialog(int position) {
		MyImageViewDialog imageDialog = new MyImageViewDialog(this, position,
				list,DID);
		imageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		// The listener only refreshes the adapter from list and removes nothing itself, so the
		// grid shows whatever list holds when the dialog reports a delete.
		imageDialog.setOnDeleteListener(new MyImageViewDialog.onDeleteListener() {
					@Override
					public void delete(int position) {
						imageScreenAdapter.update(list);
					}
				});
		imageDialog.show();
	}

	/**
	 * 删除图片删除的时候要删除缓存图片的路径文件和图片文件
	 */
	private void deleteImageScreen(ImageScreenVO vo) {
		// The database record is removed first. The file is deleted only if it still exists, so an
		// image whose file is already gone still has its record removed.
		DBManager.deleteFileInfo(AlbumActivity.this,new FileVO(DID,vo.getPath()));
		File file = new File(vo.getPath());
		if(file.exists()){
			file.delete();
		}
	}
}
