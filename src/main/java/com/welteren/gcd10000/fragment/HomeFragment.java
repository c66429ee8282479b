/*
 * Loads and shows the user's devices and device groups on the home screen, switching between a
 * device page and a group page and between a list and a column layout for each. The device list
 * comes from a server request in reflush; getDeviceInfo merges it with the local database into the
 * shared FList and uploads devices known only locally. Groups are loaded by initGroup and parsed
 * by getGroupInfo into the groups list that both group adapters read. A broadcast receiver,
 * registered in setUpView and unregistered in onDestroy, updates device state, connection limits
 * and password checks. The progress dialog and progressShow flag are shared by every request that
 * shows a loading dialog.
 */
package com.welteren.gcd10000.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.DeviceAddActivity;
import com.welteren.gcd10000.activity.DeviceLANScanActivity;
import com.welteren.gcd10000.activity.DeviceWifiHotspotActivity;
import com.welteren.gcd10000.activity.GroupAddActivity;
import com.welteren.gcd10000.activity.MainActivity;
import com.welteren.gcd10000.adapter.DeviceAdapter;
import com.welteren.gcd10000.adapter.DeviceColumnAdapter;
import com.welteren.gcd10000.adapter.GroupAdapter;
import com.welteren.gcd10000.adapter.GroupColumnAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.GroupDeviceVO;
import com.welteren.gcd10000.entity.GroupVO;
import com.welteren.gcd10000.entity.PopupMenuVO;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.global.NpcCommon;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.PopupMenuOperate;
import com.welteren.core.utils.PublicFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = HomeFragment.class.getSimpleName();
	private static final int MENU_CLOUD_ID = 0;
	private static final int MENU_LAN_SCAN = 1;
	private static final int MENU_WIFI_CONFIG = 2;
	private ListView lv_device_info;
	private LinearLayout ll_list_content;
	private ImageView iv_arrow;
	private TextView tv_explain;
	private FList flist;
	private PopupMenuOperate popupMenuOperate;
	/**
	 * Time in milliseconds of the last accepted refresh tap. It starts at 0, so the first tap
	 * always passes the 5000 ms check in onClick.
	 */
	private long timeLastOperate;
	boolean isFirstRefresh = true;
	private SharedPreferences session;
	/**
	 * Holds only the most recently created loading dialog; each new request overwrites it before
	 * the earlier one is dismissed.
	 */
	private ProgressDialog pd;
	private MainActivity activity;
	private int isCutHome = 0; // device list layout: 0 = list, 1 = column
	private int isGroupCutHome = 0; // group list layout: 0 = list, 1 = column
	/**
	 * false while the device page is shown, true while the group page is shown; the adapter,
	 * empty-hint and right-button logic all branch on it.
	 */
	private boolean isDataType = false;
	private DeviceAdapter deviceAdapter;
	private DeviceColumnAdapter deviceColumnAdapter;
	private GroupAdapter groupAdapter;
	private GroupColumnAdapter groupColumnAdapter;
	/**
	 * The same list instance is passed to both group adapters and refilled in place by
	 * getGroupInfo and deleteGroup, then handed to update() again.
	 */
	List<GroupVO> groups = new ArrayList<GroupVO>();
	/**
	 * Set when a loading dialog is shown and cleared by the first response handler, so
	 * pd.dismiss() runs at most once per shown dialog.
	 */
	private boolean progressShow = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	protected void initView() {
		flist = FList.getInstance();
		// The cast requires this fragment to be hosted by MainActivity; its currentIndex and
		// reflush() are used later.
		activity = (MainActivity) getActivity();
		modifyLeftImage(R.drawable.reflush);
		showLeftOperate();
		left_operate.setOnClickListener(this);
		tv_page_title.setText(getString(R.string.home_title));
		tv_page_title.setVisibility(View.GONE);
		ll_page_title.setVisibility(View.VISIBLE);
		tv_page_device.setSelected(true);
		modifyRightImage(R.drawable.add);
		showRightCutOperate();
		modifyRightCutImage(R.drawable.cut_home_list_img);
		right_cut_operate.setOnClickListener(this);
		tv_page_device.setOnClickListener(this);
		tv_page_group.setOnClickListener(this);
		lv_device_info = (ListView) getView().findViewById(R.id.lv_device_info);
		ll_list_content = (LinearLayout) getView().findViewById(
				R.id.ll_list_content);
		iv_arrow = (ImageView) getView().findViewById(R.id.iv_arrow);
		tv_explain = (TextView) getView().findViewById(R.id.tv_explain);
		// Default preferences store the layout choices and the "account" and "USER_ID" values read
		// by the requests.
		session = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void setUpView() {
		// The receiver is registered first, and regFilter sets isRegFilter so onDestroy knows it
		// has to unregister it.
		regFilter();
		reflush();
		// Restores the saved layouts, with 0 (list) when nothing is stored yet.
		isCutHome = session.getInt("isCutHome", 0);
		isGroupCutHome = session.getInt("isGroupCutHome", 0);
		deviceAdapter = new DeviceAdapter(getActivity(), this);
		deviceColumnAdapter = new DeviceColumnAdapter(getActivity(), this);
		groupAdapter = new GroupAdapter(getActivity(), this, groups);
		groupColumnAdapter = new GroupColumnAdapter(getActivity(), this,
				groups);
		// The cut button is shown selected only in column layout; operateDeviceFormat reads that
		// selected state to decide which layout to switch to.
		if (isCutHome == 0) {
			lv_device_info.setAdapter(deviceAdapter);
			right_cut_operate.setSelected(false);
		} else {
			lv_device_info.setAdapter(deviceColumnAdapter);
			right_cut_operate.setSelected(true);
		}
		session.edit().putInt("isCutHome", isCutHome).commit();
		// menuList is final so the click listener can map a clicked position back to its
		// PopupMenuVO.
		final List<PopupMenuVO> menuList = initPopupMenu();
		popupMenuOperate = new PopupMenuOperate(getActivity(), menuList, 160,
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						PopupMenuVO menuVO = menuList.get(position);
						Integer tag = menuVO.getTag();
						// Dispatches on the tag given in initPopupMenu, not on the list position;
						// each case hides the popup before opening its screen.
						switch (tag) {
						case MENU_CLOUD_ID:
							popupMenuOperate.hideLocation();
							startActivity(new Intent(getActivity(),
									DeviceAddActivity.class));
							break;

						case MENU_LAN_SCAN:
							popupMenuOperate.hideLocation();
							startActivity(new Intent(getActivity(),
									DeviceLANScanActivity.class));
							break;

						case MENU_WIFI_CONFIG:
							popupMenuOperate.hideLocation();
							startActivity(new Intent(getActivity(),
									DeviceWifiHotspotActivity.class));
							break;

						// A tag without a case of its own shows a toast instead of opening a
						// screen.
						default:
							Toast.makeShort(getActivity(),
									getString(R.string.perfecting));
							break;
						}

					}
				});
		right_operate.setOnClickListener(this);
	}

	/**
	 * Shows the empty-group hint instead of the list when the group page has no groups.
	 */
	private void operateEmptyGroup() {
		// The hint shows only on the group page with zero groups; the device page always shows the
		// list, even when empty.
		if (isDataType && groups.size() == 0) {
			ll_list_content.setVisibility(View.GONE);
			iv_arrow.setVisibility(View.VISIBLE);
			tv_explain.setVisibility(View.VISIBLE);
		} else {
			ll_list_content.setVisibility(View.VISIBLE);
			iv_arrow.setVisibility(View.GONE);
			tv_explain.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the entries of the add-device popup menu.
	 * 
	 * @return
	 */
	private List<PopupMenuVO> initPopupMenu() {
		// The first constructor argument is the tag that the popup listener in setUpView switches
		// on, so these constants and that switch must stay in step.
		List<PopupMenuVO> menuList = new ArrayList<PopupMenuVO>();
		menuList.add(new PopupMenuVO(MENU_CLOUD_ID, getString(R.string.menu_cloud_id),
				R.drawable.cloud_id, 0, 3));
		menuList.add(new PopupMenuVO(MENU_LAN_SCAN, getString(R.string.menu_lan_scan),
				R.drawable.lan_scan, 0, 3));
		menuList.add(new PopupMenuVO(MENU_WIFI_CONFIG, getString(R.string.menu_wifi_config),
				R.drawable.wifi_set, 0, 3));
		return menuList;
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Switching tabs sets isDataType before calling the adapter helpers, because each helper
		// does nothing unless isDataType matches its page.
		if (id == R.id.tv_page_device) {
			isDataType = false;
			tv_page_device.setSelected(true);
			tv_page_group.setSelected(false);
			operateEmptyGroup();
			operateDevAdapter(isCutHome);
		} else if (id == R.id.tv_page_group) {
			isDataType = true;
			tv_page_device.setSelected(false);
			tv_page_group.setSelected(true);
			operateEmptyGroup();
			operateGroupAdapter(isGroupCutHome);
			initGroup();
		} else if (id == R.id.right_operate) {
			if (isDataType) {
				startActivity(new Intent(getActivity(), GroupAddActivity.class));
			} else {
				popupMenuOperate.showLocation(v);
			}
		} else if (id == R.id.left_operate) {
			// Refreshes are throttled to one every 5000 ms; for example, a tap 3000 ms after an
			// accepted one only shows a toast, and a tap at 5000 ms or later reloads.
			if (System.currentTimeMillis() - timeLastOperate >= 5000) {
				if (isDataType) {
					operateGroupAdapter(isGroupCutHome);
					initGroup();
					timeLastOperate = System.currentTimeMillis();
				} else {
					reflush();
					timeLastOperate = System.currentTimeMillis();
				}
			} else {
				Toast.makeShort(getActivity(), R.string.operator_too_fast);
			}
		} else if (id == R.id.right_cut_operate) {
			// The selected state reflects the current layout (selected means column), and the
			// format helpers switch to the other one.
			boolean selected = right_cut_operate.isSelected();
			if (isDataType) {
				operateGroupFormat(selected);
			} else {
				operateDeviceFormat(selected);
			}
		}
	}

	/**
	 * Toggles and stores the device list layout.
	 * 
	 * @param selected
	 */
	private void operateDeviceFormat(boolean selected) {
		// Example: selected true (column shown) gives isCutHome 0 (list), which is saved and
		// applied; selected false gives 1.
		if (selected) {
			isCutHome = 0;
		} else {
			isCutHome = 1;
		}
		session.edit().putInt("isCutHome", isCutHome).commit();
		operateDevAdapter(isCutHome);
	}

	/**
	 * Toggles and stores the group list layout.
	 * 
	 * @param selected
	 */
	private void operateGroupFormat(boolean selected) {
		// Same toggle as operateDeviceFormat, but stored under "isGroupCutHome" so each page keeps
		// its own layout.
		if (selected) {
			isGroupCutHome = 0;
		} else {
			isGroupCutHome = 1;
		}
		session.edit().putInt("isGroupCutHome", isGroupCutHome).commit();
		operateGroupAdapter(isGroupCutHome);
	}

	/**
	 * Sets the group adapter matching the layout while the group page is shown.
	 * 
	 * @param isCut
	 */
	private void operateGroupAdapter(int isCut) {
		// Does nothing on the device page, so a stored group layout never replaces the device
		// adapter.
		if (isDataType) {
			if (isCut == 0) {
				right_cut_operate.setSelected(false);
				lv_device_info.setAdapter(groupAdapter);
			} else {
				right_cut_operate.setSelected(true);
				lv_device_info.setAdapter(groupColumnAdapter);
			}
		}
	}

	/**
	 * Sets the device adapter matching the layout while the device page is shown.
	 * 
	 * @param isCut
	 */
	private void operateDevAdapter(int isCut) {
		if (!isDataType) {
			if (isCut == 0) {
				right_cut_operate.setSelected(false);
				lv_device_info.setAdapter(deviceAdapter);
			} else {
				right_cut_operate.setSelected(true);
				lv_device_info.setAdapter(deviceColumnAdapter);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when the host activity's currentIndex is 0; the null checks skip this until
		// setUpView has created the adapters.
		if (activity.currentIndex == 0) {
			if (isDataType) {
				// The group page reloads from the server, while the device page only redraws from
				// FList without a new request.
				if (groupAdapter != null && groupColumnAdapter != null) {
					operateGroupAdapter(isGroupCutHome);
					initGroup();
				}
			} else {
				if (deviceAdapter != null) {
					deviceAdapter.update();
					deviceColumnAdapter.update();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters only if regFilter ran, which avoids unregistering a receiver that was never
		// registered.
		if (isRegFilter)
			getActivity().unregisterReceiver(receiver);
	}

	boolean isRegFilter = false;

	public void regFilter() {
		// The flag is set before registerReceiver, and onDestroy relies on it.
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.Action.RET_TOO_MANY_CLIENT);
		filter.addAction(Constants.Action.GET_DEVICES_STATE);
		filter.addAction(Constants.Action.RET_AUTH);
		getActivity().registerReceiver(receiver, filter);
	}

	/**
	 * Handles three actions identified by the DID extra. Each one updates the device entry in
	 * FList, and the first and third also redraw both device adapters.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Marks the device as having too many clients and redraws both layouts.
			if (intent.getAction().equals(Constants.Action.RET_TOO_MANY_CLIENT)) {
				String DID = intent.getStringExtra("DID");
				DeviceVO deviceVO = flist.getDeviceVOById(DID);
				deviceVO.setTooMany(true);
				flist.update(deviceVO);
				deviceAdapter.update();
				deviceColumnAdapter.update();
			} else if (intent.getAction().equals(Constants.Action.RET_AUTH)) {
				String strAuth = intent.getStringExtra("result");
				String DID = intent.getStringExtra("DID");
				// Any result other than "ok", including a missing extra, calls setValidPwd with
				// true; "ok" calls it with false. The device list is not redrawn here.
				if (!"ok".equals(strAuth)) {
					flist.setValidPwd(DID, true);
				} else {
					flist.setValidPwd(DID, false);
				}
				Log.e(TAG, "DID= " + DID + ", retAuth:" + strAuth);
			} else if (intent.getAction().equals(Constants.Action.GET_DEVICES_STATE)) {
				String DID = intent.getStringExtra("DID");
				int status = intent.getIntExtra("status", 0);
				// State changes are applied only to devices FList treats as local; others are
				// ignored.
				if (flist != null && flist.isLocalDevice(DID)) {
					flist.setState(DID, status);
					// device came online: authenticate with the stored credentials
					if (Constants.DeviceState.ONLINE == status) {
						DeviceVO vo = flist.getDeviceVOById(DID);
						DevicesManage.getInstance().verification(vo.getDid(), vo.getUsername(), vo.getPassword());
					}
					deviceAdapter.update();
					deviceColumnAdapter.update();
				}
			}
		}
	};

	/**
	 * Asks for confirmation and removes the device from the server and the local database.
	 * 
	 * @param deviceVO
	 * @param position
	 */
	@SuppressLint("HandlerLeak")
	public void deleteDevice(final DeviceVO deviceVO, final int position) {
		PublicFunction.showDialog(getResources().getString(R.string.alert_info), getResources().getString(R.string.delete_device_ok),
				getResources().getString(R.string.cancel), getResources().getString(R.string.ok), getActivity(), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, final int which) {
								// Only the confirm button sends the request; the dialog is
								// dismissed in every case.
								if (DialogInterface.BUTTON_POSITIVE == which) {
									// Shares the progressShow and pd fields with reflush and
									// initGroup.
									progressShow = true;
									pd = Utils.loading(
											activity,
											getString(R.string.loading));
									// The device's server id is appended as a path segment of the
									// remove URL.
									StringBuffer url = new StringBuffer();
									url.append(ErpConstants.REMOVE_DEVICE)
											.append("/")
											.append(deviceVO.getId());

									HttpOperate.request(new Handler() {
										public void handleMessage(
												Message msg) {
											if (progressShow) {
												progressShow = false;
												pd.dismiss();
											}
											// On network failure the device is still removed from
											// FList and the local database, and the list is
											// redrawn, but groups are not reloaded.
											if (msg.what == HttpOperate.NETWORK_FAILED) {
												flist.delete(deviceVO, position);
												DeviceVO vo = new DeviceVO(
														NpcCommon.getUserID(activity),
														deviceVO.getDid());
												DBManager.deleteDevices(activity,
														vo);
												deviceAdapter
														.update();
												deviceColumnAdapter
														.update();
												activity.reflush();
											} else {
												// On a response, removal happens only for code "0"
												// with data "1"; any other reply leaves everything
												// as it was, and unparsable JSON shows a toast.
												try {
													JSONObject json = new JSONObject(
															msg.obj.toString());
													String code = json
															.getString("code");
													String data = json
															.getString("data");
													// After a confirmed removal the groups are also
													// reloaded, since they may contain the deleted
													// device.
													if ("0".equals(code)
															&& "1".equals(data)) {
														flist.delete(deviceVO, position);
														DeviceVO vo = new DeviceVO(
																NpcCommon.getUserID(activity),
																deviceVO.getDid());
														DBManager
																.deleteDevices(
																		activity,
																		vo);
														deviceAdapter
																.update();
														deviceColumnAdapter
																.update();
														initGroup();
														activity.reflush();
													}
												} catch (Exception e) {
													Toast.makeShort(activity, R.string.server_data_exception);
												}
											}
										};
									}, url.toString(), HttpOperate.METHOD_GET,
											null);
								}
								dialog.dismiss();
							}

						});
	}

	@SuppressLint("HandlerLeak")
	public void deleteGroup(final GroupVO mGroupVO, final int position) {
		PublicFunction.showDialog(
				getString(R.string.alert_info),
				getString(R.string.delete_device_ok),
				getString(R.string.cancel), getString(R.string.ok),
				getActivity(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						// Only the confirm button sends the request; exceptions while building the
						// JSON are caught and ignored, and the dialog is dismissed either way.
						if (DialogInterface.BUTTON_POSITIVE == which) {
							try {
								StringBuffer url = new StringBuffer();
								url.append(ErpConstants.REMOVE_GROUP);
								JSONObject json = new JSONObject();
								json.accumulate("sn", mGroupVO.getSn());
								json.accumulate("account",
										mGroupVO.getAccount());
								json.accumulate("gid", mGroupVO.getId());
								// The group is identified by its sn, account and id, sent as a
								// JSON body with a GET request.
								HttpOperate.request(new Handler() {
									public void handleMessage(
											Message msg) {
										// A network failure leaves the groups list unchanged and
										// shows nothing.
										if (msg.what != HttpOperate.NETWORK_FAILED) {
											try {
												JSONObject json = new JSONObject(
														msg.obj.toString());
												String code = json
														.getString("code");
												String data = json
														.getString("data");
												// The group is removed from the local list only when
												// the server returns code "0" with data "1".
												if ("0".equals(code)
														&& "1".equals(data)) {
													// Removes by the adapter position given by the
													// caller, so that position must still match the
													// current order of groups.
													groups.remove(position);
													operateEmptyGroup();
													groupAdapter.update(groups);
													groupColumnAdapter
															.update(groups);
													activity.reflush();
												}
											} catch (Exception e) {
												Toast.makeShort(activity, R.string.server_data_exception);
											}
										}
									};
								}, url.toString(), HttpOperate.METHOD_GET,
										json.toString());
							} catch (Exception e) {
							}
						}
						dialog.dismiss();
					}

				});
	}

	@SuppressLint("HandlerLeak")
	private void initGroup() {
		try {
			// Sets progressShow and pd for getGroupInfo, which dismisses the dialog when the
			// response arrives.
			progressShow = true;
			pd = Utils.loading(activity,
					getString(R.string.data_loading));
			StringBuffer url = new StringBuffer();
			url.append(ErpConstants.FIND_GROUP);
			JSONObject json = new JSONObject();
			// The account comes from preferences with "" as default, and sn is the application key
			// constant.
			String account = session.getString("account", "");
			json.accumulate("account", account);
			json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);

			HttpOperate.request(new Handler() {
				public void handleMessage(Message msg) {
					getGroupInfo(msg);
				};
			}, url.toString(), HttpOperate.METHOD_GET, json.toString());
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
	}

	private void getGroupInfo(Message msg) {
		// The dialog is dismissed before the result is checked, so it also closes on failure.
		if (progressShow) {
			progressShow = false;
			pd.dismiss();
		}
		// On failure the existing groups stay and are redrawn, so the page shows the last loaded
		// data.
		if (msg.what == HttpOperate.NETWORK_FAILED) {
			Toast.makeShort(getActivity(),
					getString(R.string.server_data_exception));
			operateEmptyGroup();
			groupAdapter.update(groups);
			groupColumnAdapter.update(groups);
		} else {
			try {
				JSONObject json = new JSONObject(msg.obj.toString());
				String code = json.getString("code");
				// Replies with any code other than "0" leave the groups list and the adapters
				// untouched.
				if ("0".equals(code)) {
					// The list is cleared before parsing; if a key is missing, the exception stops
					// the loop, the groups parsed so far stay, and the adapters are not updated.
					groups.clear();
					JSONArray array = json.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						GroupVO groupVO = new GroupVO();
						JSONObject grp = array.getJSONObject(i);
						String name = grp.getString("name");
						String sn = grp.getString("sn");
						String account = grp.getString("account");
						int id = grp.getInt("id");
						List<GroupDeviceVO> gdlist = new ArrayList<GroupDeviceVO>();
						// Each group's devices are copied field by field into GroupDeviceVO
						// objects; every key shown is required.
						JSONArray devices = grp.getJSONArray("devices");
						for (int j = 0; j < devices.length(); j++) {
							GroupDeviceVO deviceVO = new GroupDeviceVO();
							JSONObject obj = devices.getJSONObject(j);
							int gid = obj.getInt("gid");
							String alias = obj.getString("alias");
							String did = obj.getString("did");
							String channel = obj.getString("channel");
							String username = obj.getString("username");
							String pwd = obj.getString("pwd");
							deviceVO.setAlias(alias);
							deviceVO.setChannel(channel);
							deviceVO.setGid(gid);
							deviceVO.setDid(did);
							deviceVO.setUsername(username);
							deviceVO.setPwd(pwd);
							gdlist.add(deviceVO);
						}
						groupVO.setDevices(gdlist);
						groupVO.setName(name);
						groupVO.setId(id);
						groupVO.setAccount(account);
						groupVO.setSn(sn);
						groups.add(groupVO);
					}
					operateEmptyGroup();
					groupAdapter.update(groups);
					groupColumnAdapter.update(groups);
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	public void reflush() {
		// Sets progressShow and pd for getDeviceInfo to dismiss.
		progressShow = true;
		pd = Utils.loading(activity,
				getString(R.string.data_loading));
		StringBuffer url = new StringBuffer();
		// Builds a query string with sn set to the application key and account from preferences,
		// or empty when none is stored.
		url.append(ErpConstants.FIND_DEVICE_BY_ACCOUNT).append("?");
		url.append("sn=").append(ErpConstants.WELTEREN_APPKEY);
		url.append("&account=").append(session.getString("account", ""));
		HttpOperate.request(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				getDeviceInfo(msg);
			}

		}, url.toString(), HttpOperate.METHOD_GET, null);
	}

	private void getDeviceInfo(Message msg) {
		try {
			if (progressShow) {
				progressShow = false;
				pd.dismiss();
			}
			if (msg.what == HttpOperate.NETWORK_FAILED) {
				// request failed: fall back to the devices stored locally
				List<DeviceVO> devices = DBManager.findBatchDevices(activity,
						new DeviceVO(NpcCommon.getUserID(activity), null), 0,
						100);
				// Each stored device is put into FList before the adapters redraw and online state
				// is refreshed.
				for (DeviceVO vo : devices) {
					flist.put(vo);
				}
				deviceAdapter.update();
				deviceColumnAdapter.update();
				flist.updateOnlineState();
			} else {
				// Stored devices are read with the "USER_ID" preference, and the same id is
				// written into each device built from the server reply.
				String userId = session.getString("USER_ID", "");
				List<DeviceVO> deviceList = DBManager.findDevices(activity,
						new DeviceVO(userId, null));
				// Maps did to stored device so the loop below can tell server devices that are new
				// locally from ones already stored.
				Map<String, DeviceVO> deviceMap = new HashMap<String, DeviceVO>();
				for (DeviceVO vo : deviceList) {
					deviceMap.put(vo.getDid(), vo);
				}
				String obj = msg.obj.toString();
				JSONObject json = new JSONObject(obj);
				JSONArray array = json.getJSONArray("data");
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject res = array.getJSONObject(i);
						String did = res.getString("did");
						String username = res.getString("username");
						String pwd = res.getString("pwd");
						String alias = res.getString("alias");
						int id = res.getInt("id");
						DeviceVO device = new DeviceVO();
						device.setDid(did);
						device.setUserId(userId);
						device.setId(id);
						device.setUsername(username);
						device.setPassword(pwd);
						device.setName(alias);
						device.setIsOnline(0);
						device.setTooMany(false);
						device.setValidPwd(false);
						// Example: stored {A, B} and server [B, C] give an insert of C, B removed
						// from the map, and A left over as a device known only locally.
						if (!deviceMap.containsKey(did)) {
							DBManager.addDevice(activity, device);
						} else {
							deviceMap.remove(did);
						}
						flist.put(device);
					}
					// Devices left in the map exist only in the local database and are added to
					// FList and uploaded.
					addLocalhostDevice(deviceMap);
					deviceAdapter.update();
					deviceColumnAdapter.update();
					flist.updateOnlineState();
				} else {
					Toast.makeShort(activity,
							getString(R.string.no_find_device_data));
					addLocalhostDevice(deviceMap);
					deviceAdapter.update();
					deviceColumnAdapter.update();
				}
			}
		} catch (Exception e) {
			Toast.makeShort(activity, R.string.server_data_exception);
		}
	}

	/**
	 * Adds devices known only locally to the list and uploads them to the server.
	 * 
	 * @param deviceMap
	 */
	public void addLocalhostDevice(Map<String, DeviceVO> deviceMap) {
		// Each remaining device is put into FList at once, while its upload completes later in
		// addOperate.
		if (!deviceMap.isEmpty()) {
			Set<Map.Entry<String, DeviceVO>> entrySet = deviceMap.entrySet();
			for (Map.Entry<String, DeviceVO> entry : entrySet) {
				DeviceVO vo = entry.getValue();
				// A null password becomes "" so FList and the uploaded JSON both hold an empty
				// string instead of null.
				if (vo.getPassword() == null) {
					vo.setPassword("");
				}
				flist.put(vo);
				addOperate(vo);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private void addOperate(final DeviceVO vo) {
		StringBuffer url = new StringBuffer();
		url.append(ErpConstants.ADD_DEVICE);
		url.append("?");
		// A JSON build failure is only logged, and the request is still sent with whatever fields
		// were added.
		JSONObject json = new JSONObject();
		try {
			json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
			json.accumulate("account", session.getString("account", ""));
			json.accumulate("did", vo.getDid());
			json.accumulate("username", vo.getUsername());
			json.accumulate("pwd", vo.getPassword());
			json.accumulate("alias", vo.getName());
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		HttpOperate.request(new Handler() {
			public void handleMessage(Message msg) {
				// Only a successful reply with code "0" is used; every other outcome leaves the
				// device without a new server id.
				if (msg.what == HttpOperate.REQUEST_SUCCESS) {
					String obj = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(obj);
						String code = json.getString("code");
						if ("0".equals(code)) {
							// The data field carries the new server id; a value that is not a
							// number throws inside the try and is ignored, so the database and
							// FList are not updated.
							String id = json.getString("data");
							vo.setId(Integer.parseInt(id));
							DBManager.updateDevice(activity, vo);
							flist.update(vo);
						}
					} catch (Exception e) {
					}
				}
			};
		}, url.toString(), HttpOperate.METHOD_POST, json.toString());
	}
}
