/*
 * Shows one ContainerFragment filling the content view for the EXTRA_FETCH_URL extra, creating it
 * on first launch and reusing the restored one after recreation, then marking it visible.
 */
package com.welleto.market.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.welleto.market.fragment.ContainerFragment;

/**
 * 容器页：横幅的链接（EXTRA_FETCH_URL）在一个 ContainerFragment 里打开。
 */
public class ContainerFrameActivity extends FragmentActivity {
    /**
     * Same tag for adding the fragment and for finding it after recreation.
     */
    private static final String TAG_CONTAINER = "container";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContainerFragment fragment;
        // Only on first creation; after a restore the manager already holds the fragment, so
        // adding again would stack a second one.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putString(ContainerFragment.EXTRA_FETCH_URL,
                    getIntent().getStringExtra(ContainerFragment.EXTRA_FETCH_URL));
            fragment = new ContainerFragment();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, TAG_CONTAINER).commit();
        } else {
            // Restored by the fragment manager with its arguments.
            fragment = (ContainerFragment) getSupportFragmentManager()
                    .findFragmentByTag(TAG_CONTAINER);
        }
        // ContainerFragment loads its data only once it is told it is visible.
        fragment.setUserVisibleHint(true);
    }
}
