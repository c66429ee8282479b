/*
 * Shows and edits one device's network settings: wired or wireless link, DHCP or static
 * addressing, IP, mask, gateway and DNS, with the MAC as read-only text. It can also switch the
 * device into soft AP mode. setUpView registers the broadcast receiver before asking DevicesManage
 * for the current config, so the RET_GET_NETCFG reply that fills the form and stores the returned
 * list has a listener. Submitting validates the form and sends a two-entry JSON array, while the
 * AP button asks for confirmation first. Each request sets progressShow and opens pd, and the next
 * matching reply closes it; onDestroy unregisters the receiver.
 */
package com.welteren.gcd10000.fragment.device;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.welteren.core.utils.FieldUtils;
import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.NetworkVO;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.core.utils.PublicFunction;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;

import org.json.JSONArray;

public class NetworkSetFragment extends BaseFragment implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private Context mcontext;
	private CheckBox cb_type_wire, cb_type_wireless, cb_dhcp_auto,
			cb_dhcp_manual;
	private EditText et_ip, et_subnet_mask, et_gw, et_dns1, et_dns2;
	private TextView tv_mac;
	private Button btn_network_submit, btn_enter_soft_ap;
	private String DID;
	/**
	 * Entries from the last successful read. Entry 0 fills the form, and entry 1, if present, is
	 * sent back unchanged as the second entry on submit. It stays null until a read succeeds.
	 */
	private ArrayList<NetworkVO> list;
	/**
	 * Set once regFilter runs, so onDestroy only unregisters a receiver that was registered;
	 * unregistering an unknown receiver throws IllegalArgumentException.
	 */
	private boolean isRegFilter = false;
	private ProgressDialog pd;
	private boolean progressShow = false;
	private NetworkVO network;

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (progressShow) { // 正在执行时才会产生进度条,以区分该界面的其他广播通知
				progressShow = false;
				pd.dismiss();
			}

			String action = intent.getAction();

			// 获取网络参数
			if (Constants.Action.RET_GET_NETCFG.equals(action)) {

				String result = intent.getStringExtra("result");
				if (!"ok".equals(result))
					Utils.errorMessage(mcontext, result);
				else {
					// The whole list is kept in the field, not just the shown entry, because
					// setNetCfg reuses its second entry.
					list = (ArrayList<NetworkVO>) intent
							.getSerializableExtra("network");
					network = list.get(0);
					initNetwork(network);
				}

			}
			// 设置网络参数
			else if (Constants.Action.RET_SET_NETCFG.equals(action)) {
				String result = intent.getStringExtra("result");
				if (!"ok".equals(result))
					Utils.errorMessage(mcontext, result);
				else {
					Toast.makeShort(mcontext,
							getString(R.string.network_param_success));
				}
			} else if (Constants.Action.RET_ENTER_AP_MODE.equals(action)) { // 进入AP模式

				String result = intent.getStringExtra("result");
				if (!"ok".equals(result)) {
					Toast.makeShort(mcontext,
							getString(R.string.enter_soft_ap_failed));
				} else {
					Toast.makeShort(mcontext,
							getString(R.string.enter_soft_ap_success));
					// A successful switch to AP mode closes the hosting activity, taking this
					// screen with it.
					getActivity().finish();
				}

			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_network, container, false);
	}

	@Override
	protected void initView() {

		mcontext = getActivity();
		hideRightOperate();
		tv_page_title.setText(getString(R.string.set_network));
		cb_type_wire = (CheckBox) getView().findViewById(R.id.cb_type_wire);
		cb_type_wireless = (CheckBox) getView().findViewById(
				R.id.cb_type_wireless);
		cb_dhcp_auto = (CheckBox) getView().findViewById(R.id.cb_dhcp_auto);
		cb_dhcp_manual = (CheckBox) getView()
				.findViewById(R.id.cb_dhcp_manual);
		et_ip = (EditText) getView().findViewById(R.id.et_ip);
		et_subnet_mask = (EditText) getView().findViewById(R.id.et_subnet_mask);
		et_gw = (EditText) getView().findViewById(R.id.et_gw);
		et_dns1 = (EditText) getView().findViewById(R.id.et_dns1);
		et_dns2 = (EditText) getView().findViewById(R.id.et_dns2);
		tv_mac = (TextView) getView().findViewById(R.id.tv_mac);
		btn_network_submit = (Button) getView().findViewById(
				R.id.btn_network_submit);
		btn_enter_soft_ap = (Button) getView()
				.findViewById(R.id.btn_enter_soft_ap);

		btn_network_submit.setOnClickListener(this);
		btn_enter_soft_ap.setOnClickListener(this);
		cb_type_wire.setOnCheckedChangeListener(this);
		cb_type_wireless.setOnCheckedChangeListener(this);
		cb_dhcp_auto.setOnCheckedChangeListener(this);
		cb_dhcp_manual.setOnCheckedChangeListener(this);

	}

	@Override
	protected void setUpView() {
		regFilter();
		progressShow = true;
		// pd is opened before the request and closed by the receiver on whichever registered reply
		// arrives next.
		pd = Utils.loading(mcontext, getString(R.string.loading));
		Bundle arguments = getArguments();
		DID = arguments.getString("DID");
		DevicesManage.getInstance().getNetcfg(DID);

	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		if (id == R.id.btn_network_submit) {
			setNetCfg();
		} else if (id == R.id.btn_enter_soft_ap) {
			enterSoftAP();
		}

	}

	/**
	 * Keeps each pair (wire/wireless, auto/manual) mutually exclusive: checking one box unchecks
	 * its partner, while unchecking leaves both clear, which setNetCfg then rejects.
	 * CompoundButton only notifies the listener when the state really changes, so the calls here
	 * re-enter this method at most once, with isChecked false, and stop there.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();

		if (isChecked) {
			if (id == R.id.cb_dhcp_auto) {
				cb_dhcp_auto.setChecked(isChecked);
				cb_dhcp_manual.setChecked(false);
			} else if (id == R.id.cb_dhcp_manual) {
				cb_dhcp_auto.setChecked(false);
				cb_dhcp_manual.setChecked(isChecked);
			} else if (id == R.id.cb_type_wire) {
				cb_type_wire.setChecked(isChecked);
				cb_type_wireless.setChecked(false);
			} else if (id == R.id.cb_type_wireless) {
				cb_type_wire.setChecked(false);
				cb_type_wireless.setChecked(isChecked);
			}
		} else {
			if (id == R.id.cb_dhcp_auto) {
				cb_dhcp_auto.setChecked(isChecked);
			} else if (id == R.id.cb_dhcp_manual) {
				cb_dhcp_manual.setChecked(isChecked);
			} else if (id == R.id.cb_type_wire) {
				cb_type_wire.setChecked(isChecked);
			} else if (id == R.id.cb_type_wireless) {
				cb_type_wireless.setChecked(isChecked);
			}
		}
	}

	/**
	 * 设置网络参数
	 */
	private void setNetCfg() {

		// Both boxes clear is rejected below. The listener and initNetwork leave at most one of
		// the pair checked, so one branch then picks the type.
		boolean isWire = cb_type_wire.isChecked();
		boolean isWireless = cb_type_wireless.isChecked();
		String type = "";
		if (!isWire && !isWireless) {
			Toast.makeShort(mcontext, getString(R.string.network_type_valid));
			return;
		}

		if (isWire && !isWireless) {
			type = "wire";
		} else if (!isWire && isWireless) {
			type = "wireless";
		}

		boolean isAuto = cb_dhcp_auto.isChecked();
		boolean isManual = cb_dhcp_manual.isChecked();
		String dhcp = "";
		if (!isAuto && !isManual) {
			Toast.makeShort(mcontext, getString(R.string.network_dhcp_valid));
			return;
		}

		// dhcp is sent as the text true or false, the same form initNetwork parses back.
		if (isAuto && !isManual) {
			dhcp = "true";
		} else if (!isAuto && isManual) {
			dhcp = "false";
		}

		String ip = et_ip.getText().toString();
		String netmask = et_subnet_mask.getText().toString();
		String gw = et_gw.getText().toString();
		String mac = tv_mac.getText().toString();
		String dns1 = et_dns1.getText().toString();
		String dns2 = et_dns2.getText().toString();

		String ip_regx = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
		if (!(ValidateUtil.check(ip_regx, ip)
				&& ValidateUtil.check(ip_regx, netmask)
				&& ValidateUtil.check(ip_regx, gw)
				&& ValidateUtil.check(ip_regx, dns1) && ValidateUtil.check(
				ip_regx, dns2))) {
			Toast.makeShort(mcontext, getString(R.string.network_ip_format));
			return;
		}

		int lastIndexOf = gw.lastIndexOf(".");
		String ipconfig = gw.substring(0, lastIndexOf);
		if (!ip.startsWith(ipconfig + ".")) {
			Toast.makeShort(mcontext, getString(R.string.network_ip_error));
			return;
		}

		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));
		// network now holds what is being sent rather than what was read. The MAC is taken from
		// the read-only label, so it goes back as the device reported it.
		network = new NetworkVO(type, dhcp, ip, netmask, gw, mac, dns1, dns2);

		Object object = FieldUtils.convertJsonByBean(network);
		// The device always gets two entries, with the edited config first. The second is the
		// device's own second entry, converted as the first, or the edited config again when there
		// is only one or the read failed.
		JSONArray array = new JSONArray();
		array.put(object);
		if (list != null && list.size() > 1) {
			NetworkVO vo = list.get(1);
			array.put(FieldUtils.convertJsonByBean(vo));

		} else {
			array.put(object);
		}

		// The outcome arrives as RET_SET_NETCFG, and only a toast or error follows; the form is
		// not re-read.
		DevicesManage.getInstance().setNetcfg(DID, array.toString());
	}

	/**
	 * Any type other than wire, including null, shows as wireless. dhcp counts as automatic only
	 * when it parses as true, ignoring case; anything else, including empty, selects manual. Each
	 * setChecked passes through onCheckedChanged, which leaves the pair consistent.
	 */
	private void initNetwork(NetworkVO network) {

		// type
		String type = network.getType();
		if ("wire".equals(type)) {
			cb_type_wire.setChecked(true);
			cb_type_wireless.setChecked(false);
		} else {
			cb_type_wireless.setChecked(true);
			cb_type_wire.setChecked(false);
		}

		// dhcp
		String dhcp = network.getDhcp();
		if (!Tools.isEmpty(dhcp) && Boolean.parseBoolean(dhcp)) {
			cb_dhcp_auto.setChecked(true);
			cb_dhcp_manual.setChecked(false);
		} else {
			cb_dhcp_auto.setChecked(false);
			cb_dhcp_manual.setChecked(true);
		}

		et_ip.setText(network.getIp());
		et_subnet_mask.setText(network.getNetmask());
		et_gw.setText(network.getGw());
		tv_mac.setText(network.getMac());
		et_dns1.setText(network.getDns1());
		et_dns2.setText(network.getDns2());
	}

	/**
	 * Registers on the activity context. From Android 13 the receiver is registered as not
	 * exported, so it gets no broadcasts from other apps. RET_DEVICECAP matches no branch of
	 * onReceive beyond closing a pending progress dialog.
	 */
	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.Action.RET_DEVICECAP);
		filter.addAction(Constants.Action.RET_GET_NETCFG);
		filter.addAction(Constants.Action.RET_SET_NETCFG);
		filter.addAction(Constants.Action.RET_ENTER_AP_MODE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mcontext.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			mcontext.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Only the positive button opens the progress dialog and sends the AP request; either button
	 * dismisses the confirmation dialog.
	 */
	private void enterSoftAP() {
		PublicFunction.showDialog(getString(R.string.set_soft_ap),
				getString(R.string.enter_confirm_soft_ap),
				getString(R.string.cancel), getString(R.string.ok), mcontext,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (DialogInterface.BUTTON_POSITIVE == which) {
							progressShow = true;
							pd = Utils.loading(mcontext,
									getString(R.string.loading));
							DevicesManage.getInstance().enterAPMode(DID);
						}
						dialog.dismiss();

					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			// Unregistered through the activity, which is the same context regFilter registered
			// with.
			getActivity().unregisterReceiver(receiver);
		}
	}
}
