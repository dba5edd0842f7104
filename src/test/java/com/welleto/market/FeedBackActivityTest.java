/*
 * Opens the feedback screen the way the side menu does, by clicking row 2 of Home's settings list
 * and building the started Intent. It then types contact and content, sends them and waits until
 * the screen finishes. Finally it checks that the server got exactly one post with both fields
 * intact and that the success toast was shown.
 */
package com.welleto.market;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.shenyingyong.market.R;
import com.welleto.market.ui.Home;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.MarketStubServer;

/** Feedback typed on the screen the side menu opens reaches the server, and its answer is shown. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

    @Test
    public void feedbackReachesTheServer() throws Exception {
        MarketStubServer server = MarketTestSupport.freshApp();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ((ListView) home.findViewById(R.id.setting_list)).performItemClick(null, 2, 2);
        Intent next = shadowOf(home).getNextStartedActivity();
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, next).setup().get();

        ((EditText) feedback.findViewById(R.id.feedback_contact)).setText("qq 12345");
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("下载很快 & 好用");
        feedback.findViewById(R.id.feedback_send).performClick();
        // The screen finishes only after sending; waiting on isFinishing lets the post reach the
        // server before it is counted.
        assertTrue(MarketTestSupport.idleUntil(feedback::isFinishing, 10000));

        List<MarketStubServer.Post> got = server.received("/v1/feedback/");
        assertEquals(1, got.size());
        assertEquals("qq 12345", got.get(0).params().get("contact"));
        assertEquals("下载很快 & 好用", got.get(0).params().get("content"));
        assertEquals(feedback.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
    }
}
