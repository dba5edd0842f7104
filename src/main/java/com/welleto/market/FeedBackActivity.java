/*
 * Sends a contact string and feedback text to the server and reports the outcome with a toast. The
 * screen closes only on a reply whose "error" field is 0. The send button is disabled while a
 * request is in flight. Each request is tagged with the activity, so onDestroy can cancel whatever
 * is still pending.
 */
package com.welleto.market;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welleto.market.gson.objects.FeedBackReq;
import com.welleto.market.util.Utils;
import com.shenyingyong.market.R;

import org.json.JSONObject;

/**
 * 意见反馈界面：联系方式和反馈内容以 FeedBackReq 发给服务器，结果以 Toast 提示
 */
public class FeedBackActivity extends MarketBaseActivity {
    private static final String URL_FEEDBACK = "http://api.market.example/v1/feedback/";

    private EditText mContactView;
    private EditText mContentView;
    private View mSendButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        mContactView = (EditText) findViewById(R.id.feedback_contact);
        mContentView = (EditText) findViewById(R.id.feedback_content);
        mSendButton = findViewById(R.id.feedback_send);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedBack();
            }
        });
        initSlidingMenu();
    }

    /**
     * Cancels every request tagged with this activity, so no listener re-enables the button or
     * shows a toast after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        ((MarketApplication) getApplication()).getRequestQueue().cancelAll(this);
        super.onDestroy();
    }

    private void sendFeedBack() {
        String content = mContentView.getText().toString().trim();
        // The contact may be left empty; only the content is required.
        String contact = mContactView.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.feedback_content_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Checked before the button is disabled, so an offline tap leaves the button usable.
        if (!Utils.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.offline_text, Toast.LENGTH_SHORT).show();
            return;
        }
        // One request at a time; the button comes back when the answer arrives.
        mSendButton.setEnabled(false);
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Re-enabled before the reply is checked, so a failed answer allows another try.
                mSendButton.setEnabled(true);
                // "error" 0 is success, as in the other replies of the server.
                if (response != null && response.optInt("error", -1) == 0) {
                    Toast.makeText(FeedBackActivity.this, R.string.feedback_success,
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // Also covers a null reply or one without "error", since optInt then gives -1.
                    Toast.makeText(FeedBackActivity.this, R.string.feedback_failed,
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Volley network and parse failures get the same failure toast as a reply with a non-zero
        // "error".
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mSendButton.setEnabled(true);
                Toast.makeText(FeedBackActivity.this, R.string.feedback_failed,
                        Toast.LENGTH_SHORT).show();
            }
        };
        // FeedBackReq turns contact and content into the request parameters; the listeners above
        // handle the answer.
        Request<?> request = new FeedBackReq(contact, content).genRequest(Request.Method.GET,
                URL_FEEDBACK, null, listener, errorListener);
        // This tag is what cancelAll(this) matches in onDestroy.
        request.setTag(this);
        ((MarketApplication) getApplication()).getRequestQueue().add(request);
    }
}
