package com.welleto.market;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.welleto.market.download.ArchiveMonitorDownloadDatabase;
import com.welleto.market.util.MarketSharedPreferrence;
import com.shenyingyong.market.R;

/**
 * 发表评论界面：给 extra "id" 的应用打分并写评论。评论存入 comment 表（详情页的 UserComments
 * 从中读出本机发过的评论），并以 RESULT_OK 带回 content、time（毫秒）、user、level。
 */
public class EditCommentActivity extends MarketBaseActivity {
    private int mAppId;
    private RatingBar mRatingBar;
    private EditText mUserView;
    private EditText mContentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_comment);
        mAppId = getIntent().getIntExtra("id", 0);
        mRatingBar = (RatingBar) findViewById(R.id.edit_comment_rating);
        mUserView = (EditText) findViewById(R.id.edit_comment_user);
        mContentView = (EditText) findViewById(R.id.edit_comment_content);
        // The name used before, which UserComments keeps under "username".
        mUserView.setText(new MarketSharedPreferrence(this).getStringConfig("username", ""));
        findViewById(R.id.edit_comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        initSlidingMenu();
    }

    private void sendComment() {
        String content = mContentView.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.edit_comment_content_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        String user = mUserView.getText().toString().trim();
        if (TextUtils.isEmpty(user)) {
            user = getString(R.string.edit_comment_anonymous);
        }
        int level = (int) mRatingBar.getRating();
        String time = String.valueOf(System.currentTimeMillis());

        ContentValues values = new ContentValues();
        values.put(ArchiveMonitorDownloadDatabase.COMMENT_APP_ID, mAppId);
        values.put(ArchiveMonitorDownloadDatabase.COMMENT_CONTENT, content);
        values.put(ArchiveMonitorDownloadDatabase.COMMENT_LEVEL, String.valueOf(level));
        values.put(ArchiveMonitorDownloadDatabase.COMMENT_TIME, time);
        ArchiveMonitorDownloadDatabase.getInstance(this).insert(
                ArchiveMonitorDownloadDatabase.SENDED_COMMENT_TABLE, null, values);

        Intent result = new Intent();
        result.putExtra("content", content);
        result.putExtra("time", time);
        result.putExtra("user", user);
        result.putExtra("level", level);
        setResult(RESULT_OK, result);
        finish();
    }
}
