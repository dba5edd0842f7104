/*
 * Adds a sliding menu to screens and uses it as a swipe-to-close gesture. initSlidingMenu attaches
 * the menu with a translucent layout and registers this activity as its open listener, and onOpen
 * then finishes the activity 600 ms later. The back key finishes with a slide-out animation only
 * once the menu exists and sliding is enabled. Before initSlidingMenu runs, mSlidingMenu is null
 * and back falls through to the default handling.
 */
package com.welleto.market;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.shenyingyong.market.R;

public class MarketBaseActivity extends Activity implements SlidingMenu.OnOpenListener, SlidingMenu.OnCloseListener
{
    private SlidingMenu mSlidingMenu = null;

    public void initSlidingMenu()
    {
        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setTouchModeAbove(1);
        mSlidingMenu.setFadeEnabled(true);
        mSlidingMenu.setFadeDegree(0.35f);
        mSlidingMenu.attachToActivity(this, 0);
        mSlidingMenu.setMenu(R.layout.slide_translucent);
        mSlidingMenu.setOnOpenListener(this);
    }

    /**
     * The View argument is ignored, so onKeyDown can call this with null.
     */
    public void onBackClick(View v)
    {
        finish();
        overridePendingTransition(0, R.anim.slide_to_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;
        if(mSlidingMenu != null && mSlidingMenu.isSlidingEnabled())
        {
            if(keyCode == KeyEvent.KEYCODE_BACK)
            {
                onBackClick(null);
                result = true;
            }
        }
        if(!result)
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onClose()
    {
        
    }

    @Override
    public void onOpen()
    {
        // sliding the translucent menu open closes this screen shortly after
        mSlidingMenu.postDelayed(new Runnable(){
            @Override
            public void run()
            {
                finish();
            }}, 600);
    }
}
