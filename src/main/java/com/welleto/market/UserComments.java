/*
 * Holds the comments for one app and feeds them to a CustomAppListView. init must run first: it
 * creates the list, adapter and preferences, then loads this app's comments saved in the local
 * "comment" table. parseCommentList merges each server JSON page into the shared list. It drops
 * duplicates, adds local comments newer than the list head, sorts newest first and refreshes the
 * adapter. updateCommentResult adds a just-posted comment from an Intent, and
 * initTop3CommentPreview draws up to three rows into a separate LinearLayout.
 */
package com.welleto.market;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welleto.market.download.ArchiveMonitorDownloadDatabase;
import com.welleto.market.util.CommentAdapter;
import com.welleto.market.util.CommonDataStructures;
import com.welleto.market.util.CustomAppListView;
import com.welleto.market.util.EnvironmentUtil;
import com.welleto.market.util.MarketSharedPreferrence;
import com.shenyingyong.market.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserComments {
	private CustomAppListView mCommentListView = null;
	private CommentAdapter mAdapter = null;
	/**
	 * Shared with mAdapter, so changes show after notifyDataSetChanged. It stays null until init
	 * succeeds, and the public methods then do nothing.
	 */
	private List<CommonDataStructures.Comment> mCommentList = null;
	/**
	 * Filled once by init from the local database; never cleared.
	 */
	private List<CommonDataStructures.Comment> mLocalCommentList = new ArrayList<CommonDataStructures.Comment>();
	private String mUserName = null;
	private MarketSharedPreferrence mSharedPref = null;
	private Context mContext = null;
	private CustomAppListView.OnRefreshListener mLoadMoreListener = null;
	private int mCommentAppId = 0;
	private final static int PREVIEW_COMMENT_NUM = 3;
	public final static int REQ_CODE_SEND_COMMENT = 1;
	/**
	 * Page values as reported by the server; parseCommentList replaces 0 with 1 and 20.
	 */
	private int mCurPage = 1;
	private int mPageSize = 20;
	
	/**
	 * Only stores the arguments; nothing is built until init.
	 */
	public UserComments(Context context, int appid, CustomAppListView listview, CustomAppListView.OnRefreshListener listener) {
		mContext = context;
		mCommentAppId = appid;
		mCommentListView = listview;
		mLoadMoreListener = listener;
	}
	
	public void init() {
		// The list view setup runs first because it loads mUserName, which getLocalCommentList
		// copies into each local comment.
		initCommentListView();
		getLocalCommentList();
	}
	
	/**
	 * Returns false when init has not created the list. Otherwise it reads the "user", "level",
	 * "time" and "content" extras, adds the comment, re-sorts and refreshes. The user name is
	 * saved to preferences only if none was stored yet.
	 */
	public boolean updateCommentResult(Intent result) {
		boolean bRet = false;
		String commentContent = result.getStringExtra("content");
		String timeStamp = result.getStringExtra("time");
		
		if(mCommentList != null) {
			CommonDataStructures.Comment comment = new CommonDataStructures.Comment();
			comment.mUserName = result.getStringExtra("user");
			comment.mLevel = String.valueOf(result.getIntExtra("level", 0));
			if(TextUtils.isEmpty(mUserName)) {
				mUserName = comment.mUserName;
				mSharedPref.saveStringConfig("username", mUserName);
			}
			try{
				// A missing or non-numeric "time" extra falls back to the current time in
				// milliseconds.
				comment.mTimeStamp = Long.parseLong(timeStamp);
			}catch(Exception e) {
				comment.mTimeStamp = System.currentTimeMillis();
			}			
			comment.mContent = commentContent;
			comment.mMobile = EnvironmentUtil.getInstance().getModel();
			if (mCommentList != null) {
				mCommentList.add(comment);
				sortCommentList();
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
			}		
			bRet = true;
		}
		
		return bRet;
	}
	
	/**
	 * Newest first: comparing rhs to lhs puts 2000 before 1000. The system property is set
	 * process-wide on every call, and any sort exception is printed, leaving the list as it was.
	 */
	public void sortCommentList() {
		try {
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			Collections.sort(mCommentList, new Comparator<CommonDataStructures.Comment>() {
							
				@Override
				public int compare(CommonDataStructures.Comment lhs, CommonDataStructures.Comment rhs) {
					return Long.valueOf(rhs.mTimeStamp).compareTo(lhs.mTimeStamp);
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Five comments give three rows and a visible load-more view; two comments give two rows and
	 * leave load-more untouched. Rows are appended, and existing children are not removed.
	 */
	public void initTop3CommentPreview(View commentInfoTop3, View loadmore) {
		if (mCommentList != null) {
			boolean bShowMore = (mCommentList.size() > PREVIEW_COMMENT_NUM);
			int iCommentNum = bShowMore ? PREVIEW_COMMENT_NUM : mCommentList.size();
			for (int i = 0; i < iCommentNum; i++) {
				addPreviewComments((LinearLayout)commentInfoTop3, i);
			}
			
			if (bShowMore) {	
				loadmore.setVisibility(View.VISIBLE);
			}
			
			commentInfoTop3.setVisibility(View.VISIBLE);
		}
	}
	
	public boolean isNotEmpty() {
		return (mCommentList != null && mCommentList.size() > 0);
	}

	public int getCurPages() {
		return mCurPage;
	}
	
	public int getPageSize() {
		return mPageSize;
	}
	
	/**
	 * Returns false when "error" is non-zero or on any exception, including bad JSON or a missing
	 * "list", which are silently swallowed. It returns true after a non-empty page, or after an
	 * empty page once init has run.
	 */
	public boolean parseCommentList(String jsonStr, boolean notifyNoComments) {
		boolean result = false;
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			final int iError = jObj.optInt("error");
			if(iError == 0) {
				mCurPage = jObj.optInt("page");
				if(mCurPage == 0)
					mCurPage = 1;
				
				mPageSize = jObj.optInt("pagesize");
				if(mPageSize == 0)
					mPageSize = 20; //如果服务端不返回，人为定义一个。
				
				JSONArray jsonArray = jObj.getJSONArray("list");
				if(jsonArray != null && jsonArray.length() > 0) {
					for(int i = 0; i < jsonArray.length(); i++) {
						JSONObject jObjSub = (JSONObject)jsonArray.get(i);
						CommonDataStructures.Comment comment = new CommonDataStructures.Comment();
						// Html.fromHtml turns entities and markup into plain text. Names that are
						// empty or contain "null" get a fixed placeholder.
						comment.mUserName = Html.fromHtml(jObjSub.optString("user")).toString();
						if(TextUtils.isEmpty(comment.mUserName) || comment.mUserName.contains("null"))
							comment.mUserName = "匿名用户"; 
						// Server seconds become milliseconds, for example 1000 becomes 1,000,000.
						comment.mTimeStamp = jObjSub.optLong("dateline") * 1000;
						comment.mContent = Html.fromHtml(jObjSub.optString("comment")).toString();
						comment.mLevel = jObjSub.optString("level");
						comment.mMobile = Uri.decode(jObjSub.optString("mobileType"));
						if(TextUtils.isEmpty(comment.mMobile)) {
							comment.mMobile = "不明神器";
						}
						if (mCommentList != null) {
							// Comments with empty text are dropped.
							if(!TextUtils.isEmpty(comment.mContent)) {
								//去重
								boolean bFound = false;
								for(CommonDataStructures.Comment cmt : mCommentList) {
									// Matching on whole seconds plus text treats a
									// millisecond-precise copy as a duplicate: 1,234,567 ms and
									// 1,234,000 ms both give second 1234.
									if(cmt.mTimeStamp / 1000 == comment.mTimeStamp / 1000 && cmt.mContent.equals(comment.mContent)) {
										bFound = true;
										break;
									}
								}
								if(!bFound) {
									mCommentList.add(comment);
								}
							}
						}
					}
					
					boolean bExistDataInLocal = false;
					if(mCommentList != null && mCommentList.size() > 0) {
						if(mLocalCommentList != null && mLocalCommentList.size() > 0) {
							// Index 0 is the newest previously sorted comment, or the first server
							// item on a first load. Only local comments strictly newer in whole
							// seconds are appended.
							long timeStamp = mCommentList.get(0).mTimeStamp;
							for(int i = 0; i < mLocalCommentList.size(); i++) {
								if(mLocalCommentList.get(i).mTimeStamp / 1000 > timeStamp / 1000) {
									bExistDataInLocal = true;
									mCommentList.add(mLocalCommentList.get(i));
								}
							}
						}
					}
					
					//首次加载，需要合并本地评论
					sortCommentList();
					mCommentListView.onRefreshComplete(1);
					if(mAdapter != null) {						
						mAdapter.notifyDataSetChanged();
					}
					
					result = true;					
				} else {
					if(jsonArray.length() == 0){
						if(mCommentList != null) {
							// Local comments are added here unsorted and without the duplicate
							// check. The toast appears only when the caller asks for it, while
							// later empty pages always show the no-more toast.
							if(mCurPage == 2) { // 第一页的评论数为0
								//如果有本地用户评论，直接获取显示
								if(mLocalCommentList.size() > 0) {
									for(int i = 0; i < mLocalCommentList.size(); i++) {
										mCommentList.add(mLocalCommentList.get(i));
									}
									if(mAdapter != null)
										mAdapter.notifyDataSetChanged();
								} else {
									if(notifyNoComments) {
										Toast.makeText(mContext, "当前还没有评论", Toast.LENGTH_SHORT).show();
									}
								}
							} else {
								Toast.makeText(mContext, "没有更多评论", Toast.LENGTH_SHORT).show();
							}
							mCommentListView.onRefreshComplete(1);
							result = true;
						}					
					}
				}
			}
		}catch(Exception e) {
			
		}
		return result;
	}
	
	private void addSeperatorLine(LinearLayout commentInfoTop3) {
		addSeperatorLine(commentInfoTop3, R.color.progressbar_bg);
	}
	
	private void addSeperatorLine(LinearLayout commentInfoTop3, int colorId) {
		ImageView seperatorLine = new ImageView(mContext);
		// A full-width line one pixel high.
		seperatorLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
		seperatorLine.setBackgroundDrawable(mContext.getResources().getDrawable(colorId));
		commentInfoTop3.addView(seperatorLine);
	}
	
	/**
	 * Index 0 first adds a titled header framed by white lines; later rows get a separator before
	 * them. A closing separator follows index 2 only, so with fewer than three comments none is
	 * drawn.
	 */
	private void addPreviewComments(LinearLayout commentInfoTop3, int i) {		
		if (i == 0) {
			addSeperatorLine(commentInfoTop3, R.color.white);
			TextView titleView = new TextView(mContext);
			titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			titleView.setText(mContext.getString(R.string.comments));
			titleView.setTextColor(mContext.getResources().getColor(R.color.grey_content_color));
			float density = mContext.getResources().getDisplayMetrics().density;
			titleView.setPadding((int)(10 * density), (int)(4 * density), (int)(10 * density), (int)(4 * density));
			titleView.setTextSize(18);
			titleView.setBackgroundColor(Color.rgb(0xF0, 0xF0, 0xF0));
			commentInfoTop3.addView(titleView);
			addSeperatorLine(commentInfoTop3, R.color.white);
		}
		if (i != 0) {
			addSeperatorLine(commentInfoTop3);
		}
		
		final LayoutInflater factory = LayoutInflater.from(mContext);
		final View commentItem = factory.inflate(R.layout.comment_listitem_view, null);
		TextView name = (TextView) commentItem.findViewById(R.id.username);
		RatingBar rating = (RatingBar) commentItem.findViewById(R.id.comment_star);
		TextView time = (TextView) commentItem.findViewById(R.id.time);
		TextView content = (TextView) commentItem.findViewById(R.id.comment_content);
		TextView mobile = (TextView) commentItem.findViewById(R.id.mobile);

		name.setText(mCommentList.get(i).mUserName);
		try{
			// A null or non-integer level shows three stars.
			rating.setRating(Integer.valueOf(mCommentList.get(i).mLevel));
		}catch(Exception e) {
			rating.setRating(3);
		}
		// Formatted in the default time zone as year-month-day.
		time.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date(mCommentList.get(i).mTimeStamp)));
		content.setText(mCommentList.get(i).mContent);
		mobile.setText(mCommentList.get(i).mMobile);
		
		commentInfoTop3.addView(commentItem);		
		
		if (i == (PREVIEW_COMMENT_NUM - 1)) {
			addSeperatorLine(commentInfoTop3);
		}
	}
	
	private void initCommentListView() {
		mSharedPref = new MarketSharedPreferrence(mContext);
		// Read before the try, so the stored name survives even if the list setup below throws. In
		// that case mCommentList may stay null.
		mUserName = mSharedPref.getStringConfig("username", "");
        try {
	        mCommentListView.SetOnRefreshListener(mLoadMoreListener);
	        mCommentListView.disallowPullRefresh(true);
	        mCommentList = new ArrayList<CommonDataStructures.Comment>();
	        mAdapter = new CommentAdapter(mContext, mCommentList);
	        mCommentListView.setAdapter(mAdapter);
	        mCommentListView.setDividerHeight(1);
	        mCommentListView.removeRefreshHeaderView();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void getLocalCommentList() {
		// The app id is concatenated into the selection string.
		Cursor cursor = ArchiveMonitorDownloadDatabase.getInstance(mContext).query("comment", new String[] {"*"}, "app_id=" + mCommentAppId, null, null, null, null);
    	if(cursor != null) {
    		CommonDataStructures.Comment comment;
    		EnvironmentUtil ev = EnvironmentUtil.getInstance();
    		if (ev == null) {
    			EnvironmentUtil.init(mContext, true);
    			ev = EnvironmentUtil.getInstance();
    		}
    		// The table supplies only content, timestamp and level; every local comment gets the
    		// stored user name and this device's model.
    		String mobileName = ev.getModel();
    		while(cursor.moveToNext())
    		{
    			comment = new CommonDataStructures.Comment();
    			comment.mUserName = mUserName;
    			comment.mContent = cursor.getString(cursor.getColumnIndex("content"));
    			try{
    				// An unparsable or missing timestamp falls back to the current time.
    				comment.mTimeStamp = Long.parseLong(cursor.getString(cursor.getColumnIndex("timestamp")));
    			}catch(Exception e) {
    				comment.mTimeStamp = System.currentTimeMillis();
    			}
    			comment.mMobile = mobileName;
    			comment.mLevel = cursor.getString(cursor.getColumnIndex("level"));
    			mLocalCommentList.add(comment);
    		}
    		cursor.close();
    	}
	}

}
