/*
 * Collects a star rating, a name and comment text for one app. It stores the comment locally,
 * sends it to the server without waiting for an answer, and returns it to the caller. The send
 * button drives the whole flow: empty text is refused with a toast, and an empty name becomes the
 * anonymous string.
 */
package com.welleto.market;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.welleto.market.download.ArchiveMonitorDownloadDatabase;
import com.welleto.market.gson.objects.VolleyRequestBase;
import com.welleto.market.util.EnvironmentUtil;
import com.welleto.market.util.MarketSharedPreferrence;
import com.shenyingyong.market.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 发表评论界面：给 extra "id" 的应用打分并写评论。评论发给服务器，同时存入 comment 表（详情页的
 * UserComments 从中读出本机发过的评论），并以 RESULT_OK 带回 content、time（毫秒）、user、level。
 */
public class EditCommentActivity extends MarketBaseActivity {
    private static final String URL_COMMENT = "http://api.catalog.example/v1/commentApplication/";

    private int mAppId;
    private RatingBar mRatingBar;
    private EditText mUserView;
    private EditText mContentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_comment);
        // Falls back to 0 when the caller gives no "id" extra.
        mAppId = getIntent().getIntExtra("id", 0);
        mRatingBar = (RatingBar) findViewById(R.id.edit_comment_rating);
        mUserView = (EditText) findViewById(R.id.edit_comment_user);
        mContentView = (EditText) findViewById(R.id.edit_comment_content);
        // The name used before, which UserComments keeps under "username".
        mUserView.setText(new MarketSharedPreferrence(this).getStringConfig("username", ""));
        // Every send goes through sendComment, which closes the screen once the comment is stored
        // and sent.
        findViewById(R.id.edit_comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        initSlidingMenu();
    }

    private void sendComment() {
        // Trimmed first, so text made only of spaces counts as empty and is refused.
        String content = mContentView.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.edit_comment_content_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        String user = mUserView.getText().toString().trim();
        if (TextUtils.isEmpty(user)) {
            user = getString(R.string.edit_comment_anonymous);
        }
        // The float rating is truncated, so 3.5 stars becomes 3.
        int level = (int) mRatingBar.getRating();
        // Milliseconds since the epoch, kept as a string both in the table row and in the result
        // extras.
        String time = String.valueOf(System.currentTimeMillis());

        ContentValues values = new ContentValues();
        values.put(ArchiveMonitorDownloadDatabase.COMMENT_APP_ID, mAppId);
        values.put(ArchiveMonitorDownloadDatabase.COMMENT_CONTENT, content);
        values.put(ArchiveMonitorDownloadDatabase.COMMENT_LEVEL, String.valueOf(level));
        values.put(ArchiveMonitorDownloadDatabase.COMMENT_TIME, time);
        // Written before the request is sent, so the local row exists whatever the server does.
        ArchiveMonitorDownloadDatabase.getInstance(this).insert(
                ArchiveMonitorDownloadDatabase.SENDED_COMMENT_TABLE, null, values);
        // Only queues the request. The result is set and the screen closed straight after, without
        // waiting for a reply.
        sendToServer(content, level, user);

        Intent result = new Intent();
        result.putExtra("content", content);
        result.putExtra("time", time);
        result.putExtra("user", user);
        result.putExtra("level", level);
        // The caller gets the same content, time and level that were stored, plus the name
        // actually used.
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * 以 FeedBackReq 的方式发出（值先 Uri.encode），不等回复：本机的 comment 表已留底。
     */
    private void sendToServer(final String content, final int level, final String user) {
        // An anonymous VolleyRequestBase that supplies only the parameter map; genRequest then
        // builds the GET request from it.
        Request<?> request = new VolleyRequestBase() {
            @Override
            public Map<String, Object> genParametersMap() {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("id", mAppId);
                // Text values are percent-encoded with Uri.encode; the numeric id and level go
                // into the map unchanged.
                params.put("comment", Uri.encode(content));
                params.put("level", level);
                params.put("user", Uri.encode(user));
                params.put("mobileType", Uri.encode(EnvironmentUtil.getInstance().getModel()));
                return params;
            }
        }.genRequest(Request.Method.GET, URL_COMMENT, null, new Response.Listener<JSONObject>() {
            // The reply body is ignored, and null is passed where an error listener would go.
            @Override
            public void onResponse(JSONObject response) {
            }
        }, null);
        ((MarketApplication) getApplication()).getRequestQueue().add(request);
    }
}
