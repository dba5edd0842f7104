/*
 * Shows whether Wi-Fi is on, which access point is current, and a list of nearby access points the
 * user can tap to connect, asking for a password when one is needed. onCreate builds the views and
 * starts an ApModule scan with this activity as receiver; results arrive through onScanResult and
 * onWifiStateChange, which fill mWifiInfoList and update mCurrentConnectWifi. That field is the
 * shared state that the header, the list rows and the password dialog all read. refreshWifiState
 * redraws the header from its status and notifies the adapter, so rows match themselves against it
 * by router MAC again. A row tap goes through onPrepareConnectWifi, which either calls
 * onConnectWifi directly or opens EnterPasswordDialog, whose confirm button calls onConnectWifi.
 */
package com.welleto.market.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welleto.market.MarketApplication;
import com.welleto.market.util.PBLog;
import com.welleto.market.util.Utils;
import com.solvimex.aptools.ApModule;
import com.solvimex.aptools.ApNotifyReceiverInterface;
import com.solvimex.aptools.WifiApInfo;
import com.shenyingyong.market.R;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FreeWifiActivity extends Activity implements ApNotifyReceiverInterface{
	public static final int WIFI_SIGNAL_LEVEL_0 = 0;
	public static final int WIFI_SIGNAL_LEVEL_1 = 1;
	public static final int WIFI_SIGNAL_LEVEL_2 = 2;
	public static final int WIFI_SIGNAL_LEVEL_3 = 3;
	/**
	 * Passed unchanged to getAroundAPList when the scan starts.
	 */
	private static final int SIGNAL_LEVEL = 4;
	
	/**
	 * View modes for switchView only; they are separate from the numeric connection statuses kept
	 * in WifiApInfo.status.
	 */
	private static final int WIFI_ENABLE = 0x1;
	private static final int WIFI_UNABLE = 0x2;
	
	private View mWifiUnConnect;
	private View mWifiConnected;
	private ImageView mWifiSingal;
	private TextView mWifiStatusText;
	private TextView mWifiName;
	private TextView mEnableWifi;
	private WifiAdapter mAdapter;
	/**
	 * Read again from Utils.isWifiEnable on every refreshWifiState, and also set directly by
	 * states 1, 2 and 3. onPrepareConnectWifi and onConnectWifi do nothing while it is false.
	 */
	private boolean mWifiEnable;

	private ApModule mApModule;
	/**
	 * Access point being connected or already connected, or null when there is none. It is set in
	 * onResume from the system connection, by a scan entry flagged isCurrentAp, or by a connect
	 * attempt. It is cleared by states 3 and 4 or by cancelling the dialog for that access point.
	 */
	private WifiApInfo mCurrentConnectWifi;
	/**
	 * The adapter is built on this same list instance, so clearing and refilling it and then
	 * calling notifyDataSetChanged updates the ListView.
	 */
	private List<WifiApInfo> mWifiInfoList = new ArrayList<WifiApInfo>();
	/**
	 * Only one dialog is kept; showPasswordDialog reuses it for the same access point and replaces
	 * it for a different one.
	 */
	private EnterPasswordDialog mDialog;
	/**
	 * Set to true by state 7 and reset to false by every onConnectWifi call. A later state 4 for
	 * an encrypted access point that is not current then reopens the password prompt.
	 */
	private AtomicBoolean mNeedInputPassword = new AtomicBoolean();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.free_wifi);
		initWidgets();
		mApModule = new ApModule(MarketApplication.S_CONTEXT, 5);
		// init is given this activity as the notify receiver, and the scan is requested only after
		// that.
		mApModule.init(this);
		mApModule.getAroundAPList(SIGNAL_LEVEL);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("wifi", "#########on destory##########");
	}

	@Override
	public void finish() {
		super.finish();
		Log.d("wifi", "on finish");
	}

	private void initWidgets() {
		mWifiStatusText = (TextView)findViewById(R.id.wifi_status_text);
		mWifiSingal = (ImageView)findViewById(R.id.free_wifi_signal);
		mWifiName = (TextView)findViewById(R.id.wifi_name);
		mWifiUnConnect = findViewById(R.id.wifi_unconnect);
		mWifiConnected = findViewById(R.id.wifi_connected);
		mEnableWifi = (TextView)findViewById(R.id.free_wifi_enable);
		ListView lv = (ListView)findViewById(R.id.wifi_list);
		mAdapter = new WifiAdapter(this, mWifiInfoList);
		lv.setAdapter(mAdapter);
		mEnableWifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The enabled view is shown right away, before any state callback confirms that
				// Wi-Fi is actually on.
				mApModule.enableWifi(true);
				switchView(WIFI_ENABLE);
			}
		});
		findViewById(R.id.actionbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("wifi", "finish...");
				onBackClick(null);
			}
		});
	}

	/**
	 * Back is consumed and sent to onBackClick so it plays the same slide-out animation as the
	 * action-bar back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				ret = true;
				onBackClick(null);
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);
		// Recomputed on every resume, because Wi-Fi may have been switched while the activity was
		// paused.
		mWifiEnable = Utils.isWifiEnable();
		switchView(mWifiEnable ? WIFI_ENABLE : WIFI_UNABLE);
		WifiManager wifimanager = (WifiManager) MarketApplication.S_CONTEXT.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifimanager.getConnectionInfo();
		// A network id of -1 means no network is associated, so in that case the header keeps
		// whatever switchView just set.
		if (info != null && info.getNetworkId() != -1) {
			mCurrentConnectWifi = genCurrentWifi(info);
			Log.d("wifi", " signal " + info.getRssi());
			refreshWifiState();
		}
	}

	/**
	 * Status 11 makes the header show the success text and the connected icon. The BSSID becomes a
	 * one-element routerMac list so that matchWifiMac can pair this object with the matching scan
	 * entry. nSignalLevel receives the raw RSSI in dBm, for example -60, not a 0 to 3 level.
	 */
	private WifiApInfo genCurrentWifi(WifiInfo info) {
		WifiApInfo wifi = new WifiApInfo();
		wifi.wifiName = info.getSSID();
		wifi.nSignalLevel = info.getRssi();
		wifi.isCurrentAp = true;
		wifi.status = 11;
		ArrayList<String> mac = new ArrayList<String>();
		mac.add(info.getBSSID());
		wifi.routerMac = mac;
		return wifi;
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

	private void refreshWifiState() {
		mWifiEnable = Utils.isWifiEnable();
		switchView(mWifiEnable ? WIFI_ENABLE : WIFI_UNABLE);
		if (mCurrentConnectWifi == null) {
			PBLog.d("current wifi null don't need refresh ....");
			mWifiStatusText.setText(R.string.wifi_status_unconnect);
			mWifiSingal.setImageResource(R.drawable.ic_wifi_unconnect);
			// Notifying the adapter even with no current access point makes rows drop their status
			// labels.
			mAdapter.notifyDataSetChanged();
		} else {
			mWifiName.setText(mCurrentConnectWifi.wifiName);
			String statusStr = getWifiStatusString(mCurrentConnectWifi.status);
			// Statuses with no text map to "", so the previous header text stays in place.
			if (!TextUtils.isEmpty(statusStr)) {
				mWifiStatusText.setText(statusStr);
			}
			updateWifiStatus(mWifiSingal, mCurrentConnectWifi.status);
			Log.d("wifi", "refresh status" + mCurrentConnectWifi.status);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Picks the header icon for a status. Codes not listed here, for example 9, leave the icon as
	 * it was. Code 4 also clears the network name.
	 */
	private void updateWifiStatus(ImageView iv, int status) {
		switch (status) {
			case 4:
				iv.setImageResource(R.drawable.ic_wifi_unconnect);
				mWifiName.setText("");
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
				// The resource must be an animation-list so that the cast to AnimationDrawable
				// works, and start is needed to make it animate.
				iv.setImageResource(R.anim.wifi_connecting);
				AnimationDrawable ad = (AnimationDrawable)iv.getDrawable();
				ad.start();
				break;
			case 11:
				iv.setImageResource(R.drawable.ic_wifi_connected);
				break;
			case 12:
				iv.setImageResource(R.drawable.ic_wifi_unconnect);
				break;
			case 10001:
				iv.setImageResource(R.drawable.ic_wifi_unconnect);
				break;
			default:
				break;
		}
	}

	/**
	 * Covers the same codes as updateWifiStatus plus 0 and 9, and returns "" for anything else.
	 * For example, 9 yields the get-address text while the icon stays unchanged.
	 */
	private String getWifiStatusString(int status) {
		String ret;
		switch (status) {
			case 0:
				ret = getString(R.string.wifi_status_unknown);
				break;
			case 4:
				ret = getString(R.string.wifi_status_disconnected);
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
				ret = getString(R.string.wifi_status_connecting);
				break;
			case 9:
				ret = getString(R.string.wifi_status_get_address);
				break;
			case 11:
				ret = getString(R.string.wifi_status_success);
				break;
			case 12:
				ret = getString(R.string.wifi_status_failed);
				break;
			case 10001:
				ret = getString(R.string.wifi_status_pending);
				break;
			default:
				ret = "";
				break;
		}
		return ret;
	}

	/**
	 * Branch order matters. isManualEnterPassword is checked first, so after a failure the prompt
	 * appears even if savedConfig exists. An open network joins directly. An encrypted network
	 * with a saved config uses it once and then drops it, so the next attempt does not reuse it. A
	 * typed password is also used once and then cleared.
	 */
	private void onPrepareConnectWifi(WifiApInfo info) {
		if (info == null || mWifiEnable == false) {
			return ;
		}
		if (info.isManualEnterPassword) {
			showPasswordDialog(info);
		} else if (info.isEncrypted == false) {
			onConnectWifi(info, true);
		} else if (info.isEncrypted && info.savedConfig != null) {
			onConnectWifi(info, false);
			info.savedConfig = null;
		} else if (info.isEncrypted && TextUtils.isEmpty(info.password)) {
			showPasswordDialog(info);
		} else if (!TextUtils.isEmpty(info.password)) {
			onConnectWifi(info, true);
			info.password = null;
		}
	}

	/**
	 * Marks the access point as current with status 10001 and refreshes before calling the module,
	 * so the header and row show the pending text straight away.
	 */
	private void onConnectWifi(WifiApInfo info, boolean isJoin) {
		if (info == null || mWifiEnable == false) {
			return ;
		}
		mCurrentConnectWifi = info;
		mCurrentConnectWifi.status = 10001;
		mNeedInputPassword.set(false);
		refreshWifiState();
		boolean ret;
		if (isJoin) {
			// When joining, a saved config still takes priority. Otherwise a new configuration is
			// added from name, password and security type. The returned id is kept because state 4
			// later disables that configuration.
			if (mCurrentConnectWifi.savedConfig != null) {
				ret = mApModule.connectToWifi(mCurrentConnectWifi.savedConfig);
				Log.d("wifi", "connect to wifi " + mCurrentConnectWifi.wifiName + " config " + mCurrentConnectWifi.savedConfig + " result = " + ret);
			} else {
				mCurrentConnectWifi.id = mApModule.addNewWifiConfiguration(mCurrentConnectWifi.wifiName, mCurrentConnectWifi.password, mCurrentConnectWifi.securityType);
				ret = mApModule.connectToWifi(mCurrentConnectWifi.id);
				Log.d("wifi", "connect to wifi " + mCurrentConnectWifi.wifiName + " securityType " + mCurrentConnectWifi.securityType
				+ " id = " + mCurrentConnectWifi.id + " result = " + ret);
			}
		} else {
			ret = mApModule.connectToWifi(mCurrentConnectWifi.savedConfig);
			Log.d("wifi", "connect to wifi " + mCurrentConnectWifi.wifiName + " config " + mCurrentConnectWifi.savedConfig + " result = " + ret);
		}
	}

	/**
	 * A dialog for the same access point (matched by MAC) is reshown, which keeps any text already
	 * typed. A dialog for a different access point is dismissed and replaced.
	 */
	private void showPasswordDialog(WifiApInfo info) {
		if (mDialog == null) {
			mDialog = new EnterPasswordDialog(this, info);
			mDialog.show();
		} else {
			WifiApInfo dialogInfo = mDialog.getDialogApInfo();
			boolean match = matchWifiMac(info, dialogInfo);
			if (match) {
				if (!mDialog.isShowing()) {
					mDialog.show();
				}
			} else {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
				mDialog = new EnterPasswordDialog(this, info);
				mDialog.show();
			}
		}
	}

	/**
	 * Only the disabled mode also resets the header text, name and icon; the enabled mode just
	 * swaps visibility.
	 */
	private void switchView(int whichOne) {
		switch (whichOne) {
			case WIFI_ENABLE:
				mWifiConnected.setVisibility(View.VISIBLE);
				mWifiUnConnect.setVisibility(View.GONE);
				break;
			case WIFI_UNABLE:
				mWifiConnected.setVisibility(View.GONE);
				mWifiUnConnect.setVisibility(View.VISIBLE);
				mWifiStatusText.setText(R.string.wifi_status_unconnect);
				mWifiName.setText("");
				mWifiSingal.setImageResource(R.drawable.ic_wifi_unconnect);
				break;
		}
	}

	@Override
	public void onUpdateUI() {
		
	}

	/**
	 * A null list is ignored and the previous list kept. Every entry flagged isCurrentAp becomes
	 * current with status 11, so if several are flagged the last one wins. If none is flagged, the
	 * existing current access point is left in place.
	 */
	@Override
	public void onScanResult(List<WifiApInfo> list) {
		if (list == null) {
			return ;
		}
		mWifiInfoList.clear();
		WifiApInfo info;
		for (WifiApInfo item : list) {
			info = item;
			Log.d("wifi", "on scan result this wifi [" + info.wifiName + "] is current wifi ? " + info.isCurrentAp);
			if (info.isCurrentAp) {
				mCurrentConnectWifi = info;
				mCurrentConnectWifi.status = 11;
			}
			mWifiInfoList.add(info);
		}
		mAdapter.notifyDataSetChanged();
		refreshWifiState();
	}

	@Override
	public void onWifiStateChange(int state) {
		PBLog.d("activity state = " + state);
		// State changes are dropped while no access point is current. Otherwise the status is
		// stored before the switch, so the final refresh displays it.
		if (mCurrentConnectWifi == null) {
			PBLog.w("current wifi is null");
			return ;
		}
		if (state == 7) {
			mNeedInputPassword.set(true);
		}
		mCurrentConnectWifi.status = state;
		switch (state) {
			case 1:
			case 2:
				switchView(WIFI_ENABLE);
				mWifiEnable = true;
				break;
			case 3:
				// State 3 forgets the current access point and shows the disabled view.
				mCurrentConnectWifi = null;
				Log.d("wifi", "DISCONNECTING set current wifi null");
				switchView(WIFI_UNABLE);
				mWifiEnable = false;
				break;
			case 4:
				// State 4 forgets the access point if it was the connected one. For an encrypted
				// one that saw state 7 since the last attempt, it disables the added configuration
				// and reprompts, because isManualEnterPassword is now true.
				if (mCurrentConnectWifi.isCurrentAp) {
					Log.d("wifi", " DISCONNECTED set current wifi null" + mCurrentConnectWifi.wifiName);
					mCurrentConnectWifi = null;
				} else if (mCurrentConnectWifi.isEncrypted) {
					if (mNeedInputPassword.get()) {
						mCurrentConnectWifi.isManualEnterPassword = true;
						mApModule.disableWifiConfiguration(mCurrentConnectWifi.id);
						onPrepareConnectWifi(mCurrentConnectWifi);
					}
				}
				break;
			case 11:
				// Marking it as current makes taps on its row be ignored. The module is told about
				// success only when the password was typed by the user.
				mCurrentConnectWifi.isCurrentAp = true;
				if (mCurrentConnectWifi != null && mCurrentConnectWifi.isManualEnterPassword) {
					mApModule.connectSuccesByUserInput(mCurrentConnectWifi);
				}
				break;
			case 12:
				// State 12 forces the password dialog on the next prepare step.
				mCurrentConnectWifi.isManualEnterPassword = true;
				onPrepareConnectWifi(mCurrentConnectWifi);
				break;
			default:
				break;
		}
		refreshWifiState();
	}

	/**
	 * Adapter for the access-point list that also acts as click listener for every row. Each row's
	 * tag holds a ViewHolder carrying that row's WifiApInfo.
	 */
	private class WifiAdapter extends ArrayAdapter<WifiApInfo> implements View.OnClickListener {
		private LayoutInflater mInflater;
		public WifiAdapter(Context context, List<WifiApInfo> infos) {
			super(context, 0, infos);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Recycled rows reuse their tagged holder instead of inflating and looking up views
			// again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.free_wifi_item, null);
				vh = new ViewHolder();
				vh.initWidgets(convertView);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder)convertView.getTag();
			}
			WifiApInfo info = getItem(position);
			// Stored on every bind, because a recycled holder may previously have shown another
			// access point, and onClick reads it from here.
			vh.info = info;
			if (info.isEncrypted) {
				vh.lock.setVisibility(View.VISIBLE);
			} else {
				vh.lock.setVisibility(View.GONE);
			}
			vh.name.setText(info.wifiName);
			// Levels 0 to 3 get their own icons; any other value, for example -60, shows the
			// level-2 icon.
			updateStatus(vh.wifiSignal, info.nSignalLevel);
			convertView.setOnClickListener(this);
			
			// Only the row whose MAC matches the current access point shows a status label.
			if (mCurrentConnectWifi != null && matchCurrentMac(info)) {
				Log.d("wifi", " match current wifi " + mCurrentConnectWifi.status);
				vh.status.setVisibility(View.VISIBLE);
				vh.status.setText(getWifiStatusString(mCurrentConnectWifi.status));
			} else {
				vh.status.setVisibility(View.GONE);
			}

			return convertView;
		}

		private void updateStatus(ImageView view, int level) {
			switch (level) {
				case WIFI_SIGNAL_LEVEL_0:
					view.setImageResource(R.drawable.ic_wifi_item_signal_0);
					break;
				case WIFI_SIGNAL_LEVEL_1:
					view.setImageResource(R.drawable.ic_wifi_item_signal_1);
					break;
				case WIFI_SIGNAL_LEVEL_2:
					view.setImageResource(R.drawable.ic_wifi_item_signal_2);
					break;
				case WIFI_SIGNAL_LEVEL_3:
					view.setImageResource(R.drawable.ic_wifi_item_signal_3);
					break;
				default:
					view.setImageResource(R.drawable.ic_wifi_item_signal_2);
					break;
			}
		}

		@Override
		public void onClick(View v) {
			ViewHolder vh = (ViewHolder)v.getTag();
			WifiApInfo info = vh.info;
			// A tap on the connected access point is ignored. A matching access point that is not
			// yet current, for example while pending, is tried again.
			if (matchCurrentMac(info)) {
				if (mCurrentConnectWifi.isCurrentAp) {
					Log.d("wifi", "click wifi is current wifi ignore");
					return ;
				}
			}
			onPrepareConnectWifi(info);
		}

		private class ViewHolder {
			private TextView name;
			private ImageView wifiSignal;
			private ImageView lock;
			private TextView status;
			private WifiApInfo info;

			private void initWidgets(View root) {
				name = (TextView)root.findViewById(R.id.item_wifi_name);
				status = (TextView)root.findViewById(R.id.item_wifi_status);
				wifiSignal = (ImageView)root.findViewById(R.id.item_wifi_status_img);
				lock = (ImageView)root.findViewById(R.id.item_wifi_lock);
			}
		}
	}

	private boolean matchCurrentMac(WifiApInfo info) {
		return matchWifiMac(mCurrentConnectWifi, info);
	}

	/**
	 * Returns true if any non-empty MAC in b equals any MAC in a. Null access points or null lists
	 * give false. For example, a=[X] and b=["", X] gives true.
	 */
	private boolean matchWifiMac(WifiApInfo a, WifiApInfo b) {
		boolean ret = false;
	    if (a != null && b != null && a.routerMac != null && b.routerMac != null) {
	    	for (String macA : a.routerMac) {
	    		for (String macB : b.routerMac) {
	    			if (!TextUtils.isEmpty(macB) && macB.equals(macA)) {
	    				ret = true;
	    				break;
	    			}
	    		}
	    	}
	    }
	    return ret;
	}

	/**
	 * Password prompt bound to one access point. Confirm stays disabled until the typed text
	 * reaches a minimum length.
	 */
	private class EnterPasswordDialog extends Dialog implements TextWatcher, View.OnClickListener {
		private EditText mEdit;
		private Button mCancel;
		private Button mConfrim;
		private WifiApInfo apInfo;
		public EnterPasswordDialog(Context context, WifiApInfo info) {
			super(context, R.style.mydialog);
			this.apInfo = info;
			setContentView(R.layout.free_wifi_enter_password);
			TextView title = (TextView)findViewById(R.id.wifi_dialog_title);
			mConfrim = (Button)findViewById(R.id.confirm);
			mCancel = (Button)findViewById(R.id.cancel);
			mEdit = (EditText)findViewById(R.id.wifi_password_edit);
			title.setText(getString(R.string.connect_to, info.wifiName));
			mCancel.setOnClickListener(this);
			mConfrim.setOnClickListener(this);
			mEdit.addTextChangedListener(this);
			mConfrim.setEnabled(false);
			setCanceledOnTouchOutside(true);
			Window window = getWindow();
			WindowManager.LayoutParams wparams = window.getAttributes();
			int width = window.getWindowManager().getDefaultDisplay().getWidth();
			// For example, a display 1080 pixels wide gives a dialog 900 pixels wide.
			wparams.width = width * 5 / 6;
			wparams.gravity = Gravity.CENTER;
			window.setAttributes(wparams);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			int defaultLimit = 8;
			if (apInfo.securityType.contains("WPA")) {
				defaultLimit = 8;
			} else {
				defaultLimit = 5;
			}
			if (s.toString().length() >= defaultLimit) {
				mConfrim.setEnabled(true);
			} else {
				mConfrim.setEnabled(false);
			}
		}

		public WifiApInfo getDialogApInfo() {
			return apInfo;
		}

		@Override
		public void onClick(View v) {
			// Cancel forgets the current access point only if it is this dialog's one, then
			// redraws.
			if (v == mCancel) {
				if (mCurrentConnectWifi != null && matchCurrentMac(apInfo)) {
					mCurrentConnectWifi = null;
				}
				refreshWifiState();
				dismiss();
			} else if (v == mConfrim) {
				// The password is stored on the access point, and the manual flag makes a later
				// state 11 call connectSuccesByUserInput.
				apInfo.password = mEdit.getEditableText().toString();
				apInfo.isManualEnterPassword = true;
				onConnectWifi(apInfo, true);
				dismiss();
			}
		}
	}

	/**
	 * Also used as the action-bar handler; the exit uses a slide-to-right animation and no enter
	 * animation.
	 */
	public void onBackClick(View v) {
		finish();
		overridePendingTransition(0, R.anim.slide_to_right_out);
	}
}
