/*
 * Shows a game's gift code in a dialog with the game's icon, title and a countdown of remaining
 * seconds, and lets the user request a new code or copy the shown one to the clipboard. updateData
 * must run after construction to supply the game id, package name and row position that the
 * requests and callback use. Server replies come back through onPostSuccess, keyed by request id.
 * A new code is saved to preferences, reported through TaoCodeCallBack and followed by a countdown
 * request. A countdown reply starts the handler, which posts itself again every second while the
 * dialog is showing.
 */
package com.welleto.market;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.welleto.market.util.AsyncTaskCallBack;
import com.welleto.market.util.AsyncTaskUtil;
import com.welleto.market.util.EnvironmentUtil;
import com.welleto.market.util.MarketSharedPreferrence;
import com.welleto.market.util.VolleyImageLoader;
import com.shenyingyong.market.R;

import org.json.JSONObject;

public class TaoCodeDialog extends Dialog implements android.view.View.OnClickListener, DialogInterface.OnDismissListener, AsyncTaskCallBack {

	private static final String TAG = "TaoCodeDialog";
	/**
	 * Request ids passed to runAsyncTask and switched on in onPostSuccess(int, String) to tell the
	 * two replies apart.
	 */
	private static final int API_GET_TAO_CODE = 0;
	private static final int API_GET_TAO_CODE_COUNT_DOWN = 1;
	private TextView mCode;
	private int position;
	private String id;
	private String pkgName;
	private Button mCopy;
	private ImageView mIcon;
	private TextView mTitle;
	private TextView mCountDown;
	/**
	 * Seconds left, set from the countdown reply and lowered by one on each handler tick.
	 */
	private int countdown;
	private Button mGetCode;
	private Context context;
	private TaoCodeCallBack callBack;

	/**
	 * Receives a newly fetched code together with the position given in updateData, so the caller
	 * can update its own copy.
	 */
	public interface TaoCodeCallBack {
		public void onTaoCodeUpdate(int position, String newTaoCode);
	}

	public TaoCodeDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		initView();
		// Dismissal clears the countdown text and removes pending ticks, so no tick chain keeps
		// running for a hidden dialog.
		setOnDismissListener(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mCountDown.setText("");
		handler.removeMessages(REFRESH_COUNT_DOWN);
	}

	private void initView() {
		View view = View.inflate(context, R.layout.gift_tao_code, null);
		mTitle = (TextView) view.findViewById(R.id.game_name);
		mCountDown = (TextView) view.findViewById(R.id.countdown);
		mIcon = (ImageView) view.findViewById(R.id.game_icon);
		mCode = (TextView) view.findViewById(R.id.gift_game_tao_code_view_text);
		mGetCode = (Button) view.findViewById(R.id.gift_game_tao_code_get_code);
		mGetCode.setOnClickListener(this);
		mCopy = (Button) view.findViewById(R.id.gift_game_tao_code_use_now);
		mCopy.setOnClickListener(this);
		view.findViewById(R.id.close).setOnClickListener(this);
		setContentView(view);
	}

	/**
	 * Reads the keys position, id, packagename, name, code and icon from the bundle. The id and
	 * package name feed the requests and the preference key.
	 */
	public void updateData(Bundle bundle, TaoCodeCallBack callBack) {
		this.callBack = callBack;
		this.position = bundle.getInt("position");
		this.id = bundle.getString("id");
		this.pkgName = bundle.getString("packagename");
		String title = bundle.getString("name");
		mTitle.setText(title);
		String code = bundle.getString("code");
		mCode.setText(code);
		String icon = bundle.getString("icon");
		ImageLoader.ImageListener listener = VolleyImageLoader.getImageListener(mIcon, R.drawable.icon_default, R.drawable.icon_default);
		VolleyImageLoader.getVolleyImageLoader(context).get(icon, listener);
		
		// Fetch a code only when none is stored yet
		if(code == null || code.length() <= 0) {
			getTaoCode();
		}
		// The countdown is requested every time, even when the bundle already held a code.
		getTaoCodeCountDown();
	}

	/**
	 * Shares the value 0 with API_GET_TAO_CODE, but it is only used as a Message what on this
	 * handler.
	 */
	private static final int REFRESH_COUNT_DOWN = 0;
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_COUNT_DOWN:
				mCountDown.setText(formatCountDown(countdown));
				// Starting from 2, the ticks show 00:00:02, 00:00:01 and 00:00:00, each posting
				// another tick. The next tick sees -1, clears the text and posts nothing.
				if (isShowing() && countdown >= 0) {
					sendEmptyMessageDelayed(REFRESH_COUNT_DOWN, 1000);
				}
				if (countdown < 0) {
					mCountDown.setText("");
				}
				countdown--;
				break;

			default:
				break;
			}
		};
	};

	// Formats a number of seconds as hh:mm:ss
	private String formatCountDown(int countdown) {
		// For 3725 seconds: hour 1, minutes 125 / 60 = 2, seconds 5, giving "01:02:05". Hours of
		// 100 or more print with all their digits.
		int hour = countdown / (60 * 60);
		int min = countdown % (60 * 60) / 60;
		int second = countdown % (60 * 60) % 60;

		String hourString = "" + hour;
		if (hour < 10) {
			hourString = "0" + hour;
		}

		String minString = "" + min;
		if (min < 10) {
			minString = "0" + min;
		}

		String secondString = "" + second;
		if (second < 10) {
			secondString = "0" + second;
		}
		return hourString + ":" + minString + ":" + secondString;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close:
			dismiss();
			break;
		case R.id.gift_game_tao_code_get_code:
			getTaoCode();
			break;
		case R.id.gift_game_tao_code_use_now:
			// Copying depends on the text shown in the view, so a code fetched while the dialog is
			// open can be copied too.
			String code = mCode.getText().toString();
			if(code != null && code.length() > 0) {
				ClipboardManager cmb = (ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(mCode.getText());
				Toast.makeText(context, R.string.gift_code_copy_sucess,
						Toast.LENGTH_SHORT).show();
				dismiss();
			} else {
				Toast.makeText(context, R.string.gift_code_copy_fail,
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	private void getTaoCode() {
		// The user is identified by the device id from EnvironmentUtil.
		String url = "http://api.appstore.example/gift/userTaoGiftCode/" + "?gameId=" + id
				+ "&user=" + EnvironmentUtil.getInstance().getDvid();
		AsyncTaskUtil.getInstance(context).runAsyncTask(url, this,
				API_GET_TAO_CODE);
	}
	
	private void getTaoCodeCountDown() {
		String url = "http://api.appstore.example/gift/userTaoRestTime/" + "?gameId=" + id
				+ "&user=" + EnvironmentUtil.getInstance().getDvid();
		AsyncTaskUtil.getInstance(context).runAsyncTask(url, this,
				API_GET_TAO_CODE_COUNT_DOWN);
	}
	
	@Override
	public void onPostExecute(String json) {
		
	}

	@Override
	public void onPostSuccess(String json) {
		
	}

	@Override
	public void onPostError(String json) {
		
		// AsyncTaskUtil turns the error reply into a readable message for the toast.
		String error = AsyncTaskUtil.getErrorMsg(context, json);
		Toast.makeText(context, error,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPostSuccess(int id, String json) {
		switch (id) {
		case API_GET_TAO_CODE:
			try {
				JSONObject jsonObj = new JSONObject(json);
				if (jsonObj != null && jsonObj.has("data")) {
					String code = jsonObj.optString("data");
					// An empty data value changes nothing and shows no message.
					if(code != null && code.length() > 0) {
						// Stored under the package name plus "_tao", so each game keeps its own
						// code.
						MarketSharedPreferrence.getInstance(context).saveTaoCodeStringConfig(pkgName + "_tao", code);
						callBack.onTaoCodeUpdate(position, code);
						mCode.setText(code);
						Toast.makeText(context,
								context.getString(R.string.gift_get_code_success),
								Toast.LENGTH_SHORT).show();
						// After a new code arrives, the remaining time is fetched again.
						getTaoCodeCountDown();
					}
				}
			} catch (Exception e) {
				// Malformed JSON only raises a toast; the shown code stays as it was.
				Toast.makeText(context, context.getString(R.string.invalid_data),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case API_GET_TAO_CODE_COUNT_DOWN:
			try {
				JSONObject jsonObj = new JSONObject(json);
				if (jsonObj != null && jsonObj.has("data")) {
					// optInt gives 0 when data is not a number, and a zero leaves any running
					// countdown alone.
					countdown = jsonObj.optInt("data");
					if(countdown != 0) {
						// Removing pending ticks before sending one keeps a single chain running,
						// so the count does not drop twice per second.
						handler.removeMessages(REFRESH_COUNT_DOWN);
						handler.sendEmptyMessage(REFRESH_COUNT_DOWN);
					}
				}
			} catch (Exception e) {
				Toast.makeText(context, context.getString(R.string.invalid_data),
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
}
