/*
 * Orders download requests by priority only: a request with the higher Priority ordinal sorts
 * first, and equal priorities compare as 0. Every comparison logs both names and priorities.
 */
package com.solvimex.download;

import com.welleto.market.util.PBLog;

import java.util.Comparator;

/**
 * 下载请求比较，决定下载队列里请求的下载先后顺序
 *
 */
public class DownloadRequestComparable implements Comparator<DownloadRequest> {

    private static final String TAG = "CoCoAdSDK-Comparable";
    
    @Override
    public int compare(DownloadRequest lhs, DownloadRequest rhs) {
        int result = 0;
        PBLog.d(TAG, "lhs.name:" + lhs.getFileName() + ", lhs.PRI:" + lhs.getPriority() + ", rhs.name:" + rhs.getFileName() +", rhs.PRI:" + rhs.getPriority());
        // ordinal越大，则优先级越高，排在越前
        if (lhs.getPriority().ordinal() > rhs.getPriority().ordinal()) {
            PBLog.d(TAG, "lhs has high PRI");
            // A negative result puts lhs first, e.g. HIGH against LOW gives -1.
            result = -1;
        } else {
            if (lhs.getPriority().ordinal() < rhs.getPriority().ordinal()) {
                PBLog.d(TAG, "rhs has high PRI");
                result = 1;
            } else {
                PBLog.d(TAG, "lhs and rhs has same PRI");
            }
        }
        return result;
    }

}
