/*
 * Binds the shared SystemCache.mUserApps list to rows with a selection checkbox, icon, name,
 * version, size and an uninstall button. Each call reads the cache directly, so rows follow
 * whatever that list holds at the moment. Selection is stored on the cached PackageInfo objects in
 * sharedUserLabel, so it survives row recycling and can be read by any code holding those objects;
 * every change notifies the TitleRefreshListener.
 */
package com.welleto.market.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welleto.market.util.SlientInstallManager;
import com.welleto.market.util.SystemCache;
import com.welleto.market.util.Utils;
import com.shenyingyong.market.R;

public class FragmentLocalAppAdapter extends BaseAdapter {

    public interface TitleRefreshListener {
        void refreshTitleView();
    }

    private Context mContext;

    private PackageManager mPm;

    private TitleRefreshListener mTitleRefreshListener;

    public FragmentLocalAppAdapter(Context context) {
        mContext = context;
        mPm = mContext.getPackageManager();
    }

    public void setTitleRefreshListener(TitleRefreshListener listener) {
        mTitleRefreshListener = listener;
    }

    /**
     * 0 while the cache is null, so the list stays empty until it is filled.
     */
    @Override
    public int getCount() {
        return SystemCache.mUserApps == null ? 0 : SystemCache.mUserApps.size();
    }

    /**
     * A missing cache or out-of-range position gives null, and getView then leaves the row's views
     * as they were.
     */
    @Override
    public Object getItem(int position) {
        return SystemCache.mUserApps != null &&
                position < SystemCache.mUserApps.size() ?
                SystemCache.mUserApps.get(position) :
                null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses the ViewHolder of a recycled convertView, so each row's child views are looked up
     * only once.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup root) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.local_app, null);
            holder = new ViewHolder();
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.uninstall_checkbox);
            holder.icon = (ImageView) convertView.findViewById(R.id.download_logo);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.ver = (TextView) convertView.findViewById(R.id.version);
            holder.size = (TextView) convertView.findViewById(R.id.size);
            holder.uninstall = convertView.findViewById(R.id.uninstall);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PackageInfo infor = (PackageInfo) getItem(position);
        if (infor != null) {
            // The tag must be set before the listener and setChecked: setChecked on a recycled row
            // can fire mCheckListener, which writes to whatever PackageInfo the tag holds; with
            // the new tag it only writes back the same state.
            holder.checkbox.setTag(infor);
            holder.checkbox.setOnCheckedChangeListener(mCheckListener);
            // sharedUserLabel marks the check state: -1 checked, -2 unchecked
            holder.checkbox.setChecked(infor.sharedUserLabel == -1);
            holder.name.setText(infor.applicationInfo.loadLabel(mPm));
            holder.icon.setImageDrawable(infor.applicationInfo.loadIcon(mPm));
            holder.ver.setText("v" + infor.versionName);

            Utils.formatAppSize(holder.size, infor.applicationInfo.descriptionRes, null);

            // Click and touch handlers are shared by all rows; the tag tells them which app the
            // button belongs to.
            holder.uninstall.setTag(infor);
            holder.uninstall.setOnClickListener(mListener);
            holder.uninstall.setOnTouchListener(mTouchListener);

            TextView text = (TextView) holder.uninstall.findViewById(R.id.uninstall_text);
            // A package already being removed shows the in-progress label, and mListener ignores
            // taps on it.
            if (SlientInstallManager.getInstance().isUnstalling(infor.packageName)) {
                // update uninstall text
                text.setText(R.string.uninstalling);
            } else {
                text.setText(R.string.other_app_uninstall);
            }
        }

        return convertView;
    }

    /**
     * Opens the system uninstall screen for the tapped app; system and other apps get the same
     * ACTION_DELETE intent. A package the PackageManager no longer finds starts nothing.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null && v.getTag() instanceof PackageInfo) {
                if (SlientInstallManager.getInstance().isUnstalling(
                        ((PackageInfo) v.getTag()).packageName)) {
                    return;
                }

                String pkgName = ((PackageInfo) v.getTag()).packageName;
                try {
                    PackageInfo pi = mContext.getPackageManager().getPackageInfo(pkgName, 0);
                    if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                        mContext.startActivity(new Intent(Intent.ACTION_DELETE,
                                Uri.parse("package:" + ((PackageInfo) v.getTag()).packageName)));
                    } else {
                        mContext.startActivity(new Intent(Intent.ACTION_DELETE,
                                Uri.parse("package:" + ((PackageInfo) v.getTag()).packageName)));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
    };

    /**
     * Pressed background on ACTION_DOWN, cleared on any other action including moves; returning
     * false lets the click listener still receive the events.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.new_uninstall_pressed);
            } else {
                v.setBackgroundDrawable(null);
            }
            return false;
        }
    };

    private CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Stores the state as -1 or -2 on the tagged PackageInfo, then asks the listener to
            // refresh the title.
            if (buttonView.getTag() != null && buttonView.getTag() instanceof PackageInfo) {
                PackageInfo infor = (PackageInfo) buttonView.getTag();
                infor.sharedUserLabel = isChecked ? -1 : -2;
                if (mTitleRefreshListener != null) {
                    mTitleRefreshListener.refreshTitleView();
                }
            }
        }
    };

    /**
     * Cached on each row view through setTag, holding that row's child views.
     */
    static class ViewHolder {
        CheckBox checkbox;

        ImageView icon;

        TextView name;

        TextView ver;

        TextView size;

        View uninstall;
    }
}
