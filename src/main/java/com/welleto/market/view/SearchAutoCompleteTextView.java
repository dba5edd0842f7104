/*
 * An AutoCompleteTextView that logs touch events, pre-IME key events and key-down events under the
 * tag se, then hands each one to the superclass unchanged, so it behaves like the stock widget.
 */
package com.welleto.market.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

public class SearchAutoCompleteTextView extends AutoCompleteTextView {
    public SearchAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SearchAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchAutoCompleteTextView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("se", "onTouchEvent ");
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme runs before the input method handles the key, so keys such as back are
        // logged here even while the keyboard is showing.
        Log.d("se", "onKeyPreIme " + keyCode );
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("se", "onKeyDown " + keyCode );
        return super.onKeyDown(keyCode, event);
    }
}
