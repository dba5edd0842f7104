/*
 * List adapter over all download tasks from KekeDownloadManager, where each row shows name, icon,
 * size, progress and status, plus an expandable bottom area with share and delete. Rows are
 * recycled, so the expanded state is kept per position in the BitSet `set`, and getView rebuilds
 * each row's visibility from it. Each getCount call with a list and a listener present reports
 * whether the list is empty through HeaderViewRefreshListener, so the host can show or hide an
 * empty header. Delete asks for confirmation, shifts the expanded bits down and asks the manager
 * to delete the task by its URL.
 */
package com.welleto.market.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welleto.market.download.ArchiveMonitorApkDownload;
import com.welleto.market.util.Utils;
import com.solvimex.download.DownloadInfo;
import com.solvimex.download.KekeDownloadManager;
import com.shenyingyong.market.R;

import java.util.BitSet;
import java.util.List;

public class FragmentDownloadAdapter extends BaseAdapter {
    
    private Context mContext;
    /**
     * Shared manager obtained with getInstance; it supplies the task list and performs deletions.
     */
    private KekeDownloadManager mDM;
    /**
     * Taken once in the constructor from getAllTasks; every count and item lookup reads this list.
     */
    private List<DownloadInfo> mDownloadList;
    private HeaderViewRefreshListener mListener;
    
    public FragmentDownloadAdapter(Context context, List<ArchiveMonitorApkDownload> downloadList) {
        mContext = context;
        mDM = KekeDownloadManager.getInstance(context);
        mDownloadList = mDM.getAllTasks();
    } 

    @Override
    public int getCount() {
        if (mDownloadList != null) {
            int size = mDownloadList.size();
            // Side effect on every count: a size of 0 reports true, so the host shows its empty
            // header.
            if (mListener != null) {
                mListener.refreshHeaderViewVisibility(size == 0);
            }
            return size;
        } else {
            return 0;
        }
    }

    @Override
    public DownloadInfo getItem(int position) {
        // Goes through getCount, so each item lookup also notifies the header listener.
        if (mDownloadList == null || position >= getCount()) {
            return null;
        } else {
            return mDownloadList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Bit i is set while the row at position i is expanded; bits are indexed by list position, not
     * by view.
     */
    private BitSet set = new BitSet();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // The holder and click listeners are created only once per inflated view; the listeners
        // read the position from view tags that are reset on every bind, so they follow recycling.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.downloading_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.download_name);
            holder.status = (TextView) convertView.findViewById(R.id.download_status);
            holder.logo = (ImageView) convertView.findViewById(R.id.download_logo);
            holder.pause = (Button) convertView.findViewById(R.id.download_pause);
            holder.progressbar = (ProgressBar) convertView.findViewById(R.id.download_progressbar);
            holder.progress = (TextView) convertView.findViewById(R.id.download_progress);
            holder.size = (TextView) convertView.findViewById(R.id.download_size);
            holder.deleteView = convertView.findViewById(R.id.download_delete);
            holder.bottomItem = convertView.findViewById(R.id.download_extend_layout);
            holder.arrow = (ImageView)convertView.findViewById(R.id.download_allow);
            holder.shareView = convertView.findViewById(R.id.download_shared);
            holder.div = convertView.findViewById(R.id.download_div);
            
            OnDownloadBottomItemClickListener l = new OnDownloadBottomItemClickListener();
            holder.shareView.setOnClickListener(l);
            holder.deleteView.setOnClickListener(l);
            convertView.setOnClickListener(new OnDownloadItemClickListener());
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        if (mDownloadList != null && position < mDownloadList.size()) {
            DownloadInfo download = getItem(position); 
            // Guards the division that follows when the total size is still 0.
            if(0 == download.totalSize){
            	holder.status.setText("0");
            }else{
            	holder.status.setText(""+download.completeSize/download.totalSize);
            }
            holder.name.setText(download.appName);
            holder.pause.setTag(download);
            
            // Restores the expanded or collapsed look from the bit, since a recycled view may
            // carry another row's state.
            if (set.get(position)) {
                holder.bottomItem.setVisibility(View.VISIBLE);
                holder.arrow.setImageResource(R.drawable.ic_arrow_up);
                holder.div.setVisibility(View.VISIBLE);
            } else {
                holder.bottomItem.setVisibility(View.GONE);
                holder.arrow.setImageResource(R.drawable.ic_allow_down);
                holder.div.setVisibility(View.GONE);
            }
            // switchBottomItem and the bottom-area listener read these tags to find the current
            // position.
            holder.bottomItem.setTag(position);
            holder.deleteView.setTag(position);
            holder.shareView.setTag(position);
            
            // status 1: show the transfer rate instead of the status text
            if (download.status != 1) {
                holder.status.setText(Utils.getKekeStatus(mContext, download.status));
            } else {
                holder.status.setText(download.rate);
            }
            holder.pause.setText(Utils.getKekeButtonText(mContext, download.status));
            FragmentManagementUtil.loadAppIcon(mContext, holder.logo, download.iconUrl);
            Utils.formatAppSize(holder.size, download.totalSize, null);
            
            // Percent done, computed in integer arithmetic: completeSize 999 of totalSize 1000
            // gives 99900 / 1000 = 99.
            int progress = 0;
            if (download.totalSize > 0) {
                progress = (int) (download.completeSize * 100 / download.totalSize);
            }
            // Caps the value at 99 while completeSize is below totalSize, so 100 shows only for a
            // finished transfer.
            if (100 == progress && download.completeSize < download.totalSize) {
                progress = 99;
            }    
            FragmentManagementUtil.updateProgress(holder.progress, holder.progressbar, progress);
            FragmentManagementUtil.updateDownloadStatus(mContext, holder.pause, holder.progress, holder.progressbar,
                    download.status, false);
        }
        
        return convertView;
    }
    
    static class ViewHolder {
        TextView name;
        TextView status;
        ImageView logo;
        Button pause;
        ProgressBar progressbar;
        TextView progress;
        TextView pause_status;
        TextView size;
        
        View deleteView;

        View bottomItem;
        
        ImageView arrow;
        
        View shareView;
        
        View div;
    }
    
    private class OnDownloadBottomItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag is the row position set in getView; views without one are ignored.
            Integer pos = (Integer) v.getTag();
            if (null != pos) {
                DownloadInfo download = getItem(pos);
                if (v.getId() == R.id.download_delete) {
                    if (null != download) {
                        // The task is identified by its URL, which the delete listener passes to
                        // deleteDownload.
                        showDialog(download.url, pos);
                    }
                } else if (v.getId() == R.id.download_shared) {
                    startShareActivity(genShareContent(download.appName, download.url, null));
                }
            }
        }
        
        private void showDialog(String taskId, int pos) {
            AlertDialog.Builder build = new AlertDialog.Builder(mContext);
            // The negative button runs the delete listener; the neutral button has no listener and
            // only closes the dialog.
            build.setNegativeButton("确定", new OnDeleteDownloadListener(taskId, pos));
            build.setNeutralButton("取消", null);
            build.setTitle("确定删除吗?");
            AlertDialog d = build.create();
            d.show();
        }
    }

    private class OnDeleteDownloadListener implements DialogInterface.OnClickListener {

        private final String taskUrl;
        private final int pos;
        
        public OnDeleteDownloadListener(String taskId, int pos) {
            this.taskUrl = taskId;
            this.pos = pos;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Drops the expanded bit for this position and moves later bits down one place before
            // the task is removed.
            for (int i = pos; i < set.length(); i++) {
                // Example: bits set at 1 and 3 with length 4, deleting position 1, gives set(1,
                // false), set(2, true) and set(3, false), so the row that moves to position 2
                // stays expanded.
                set.set(i, set.get(i + 1));
            }
            mDM.deleteDownload(taskUrl, true);
        }
    }
    
    private class OnDownloadItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only clicks on the row view with id download_item toggle the bottom area; any other
            // id is ignored.
            switch (v.getId()) {
                case R.id.download_item:
                    switchBottomItem(v);
                    break;
            }
        }
        
        private void switchBottomItem(View v) {
            View bottom = v.findViewById(R.id.download_extend_layout);
            View div = v.findViewById(R.id.download_div);
            ImageView arrowView = (ImageView)v.findViewById(R.id.download_allow);
            // The position comes from the bottom area's tag set in getView.
            int pos = (Integer) bottom.getTag();
            int visibility = bottom.getVisibility();
            if (visibility == View.GONE) {
                // Records the bit so getView shows the same state after the view is recycled.
                set.set(pos, true);
                bottom.setVisibility(View.VISIBLE);
                div.setVisibility(View.VISIBLE);
                arrowView.setImageResource(R.drawable.ic_arrow_up);
            } else {
                set.set(pos, false);
                bottom.setVisibility(View.GONE);
                div.setVisibility(View.GONE);
                arrowView.setImageResource(R.drawable.ic_allow_down);
            }
        }
    }
    
    private void startShareActivity(String shareContent) {
        // Sends plain text through the system chooser; FLAG_ACTIVITY_NEW_TASK lets the start work
        // when mContext is not an Activity.
        Intent intent = new Intent(Intent.ACTION_SEND);  
        intent.setType("text/plain");  
        intent.putExtra(Intent.EXTRA_SUBJECT, "subject");  
        intent.putExtra(Intent.EXTRA_TEXT, shareContent); 
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(Intent.createChooser(intent, "分享"));
    }
    
    /**
     * Builds share_prefix + appName + share_suffix + myDownload, where myDownload is the task URL.
     */
    private String genShareContent(String appName, String myDownload, String globalDownload) {
        String ret = mContext.getString(R.string.share_prefix) + appName 
                + mContext.getString(R.string.share_suffix) + myDownload;
        return ret;
    }
    
    /**
     * Implemented by the host list to toggle its empty-list header; true means the list is empty.
     */
    public interface HeaderViewRefreshListener {
        
        public void refreshHeaderViewVisibility(boolean visible);
        
    }
    
    public void setHeaderViewRefreshListener(HeaderViewRefreshListener listener) {
        mListener = listener;
    }
}
