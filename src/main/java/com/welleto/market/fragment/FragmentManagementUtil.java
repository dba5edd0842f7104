/*
 * Static helpers that draw one download row: a percentage bar and label, an app icon fetched
 * through the shared Volley image loader, and a button whose text and background follow a numeric
 * download status. The upgrade list adapter calls all three while filling each row.
 * updateDownloadStatus needs the button's tag to already hold a DownloadInfo, because it reads the
 * file path from that tag.
 */
package com.welleto.market.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.welleto.market.util.SlientInstallManager;
import com.welleto.market.util.VolleyImageLoader;
import com.solvimex.download.DownloadInfo;
import com.shenyingyong.market.R;

public class FragmentManagementUtil {

	public static void updateProgress(TextView progressText,
			ProgressBar progressbar, int progress) {
		// Values outside 0 to 100 are ignored and leave the bar and label as they were: 150
		// changes nothing, while 40 sets both bars to 40 and the label to "40%".
		if (progress <= 100 && progress >= 0) {
			progressbar.setProgress(progress);
			progressbar.setSecondaryProgress(progress);
			progressText.setText(progress + "%");
		}
	}

	public static void loadAppIcon(Context context, ImageView img,
			String url) {
		if (!TextUtils.isEmpty(url)) {
			try {
				ImageLoader.ImageListener listener = VolleyImageLoader.getImageListener(
						img, R.drawable.icon_default);
				img.setTag(url);
				// The loader is created on first use, so the second lookup below gets the new
				// instance.
				if (VolleyImageLoader.getVolleyImageLoader(context) == null)
					VolleyImageLoader.initInstance(context);
				VolleyImageLoader.getVolleyImageLoader(context).get(url,
						listener);
			} catch (Exception e) {
				// A failed load is only printed, and the view keeps whatever image it already had.
				e.printStackTrace();
			}
		} else {
			// An empty or null URL shows the default icon and sends no request.
			img.setImageResource(R.drawable.icon_default);
		}
	}

	public static void updateDownloadStatus(Context context, Button b,
			TextView tv, ProgressBar pb, int status, boolean isUpgrade) {
		b.setBackgroundResource(R.drawable.gift_selector_install);
		// A null tag, or one that is not a DownloadInfo, makes this method throw before the button
		// text is set.
		DownloadInfo tag = (DownloadInfo) b.getTag();
		// A silent install in progress overrides every status value.
		if (SlientInstallManager.getInstance().isInstalling(tag.fullFilePath)) {
			b.setText(context.getResources().getString(R.string.installing));
			b.setBackgroundResource(R.drawable.gift_selector_get);
		} else {
			switch (status) {
			// Statuses 0 and 1 look the same. With isUpgrade set, the button reads cancel on a
			// disabled-style background; without it, the button reads pause.
			case 0:
			case 1:
				b.setText(context.getResources().getString(
						isUpgrade ? R.string.cancel : R.string.download_pause));
				b.setBackgroundResource(isUpgrade ? R.drawable.gift_selector_disable
						: R.drawable.gift_selector_install);
				break;
			case 2:
				b.setText(context.getResources().getString(
						R.string.download_continue));
				break;
			// Status 3 also forces the bar and label to 100, replacing any progress drawn earlier.
			case 3:
				b.setText(context.getResources().getString(R.string.dm_install));
				b.setBackgroundResource(R.drawable.gift_selector_get);
				pb.setProgress(100);
				tv.setText(100 + "%");
				break;
			// Status 4 has no break, so it falls into default, which only breaks.
			case 4:
				b.setText(context.getResources().getString(
						R.string.download_continue));
				b.setBackgroundResource(R.drawable.gift_selector_install);
			default:
				break;
			}
		}
	}

}
