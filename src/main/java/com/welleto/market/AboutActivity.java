/*
 * Shows the about screen: a version label built from EnvironmentUtil, a website label that opens
 * that site in a browser, and a release-time label read from the app's manifest meta-data.
 * onCreate sets the layout before initView so that every findViewById call finds its view, then
 * calls initSlidingMenu.
 */
package com.welleto.market;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welleto.market.util.EnvironmentUtil;
import com.shenyingyong.market.R;

/**
 * 关于界面
 *
 */
public class AboutActivity extends MarketBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        initView();
        initSlidingMenu();
    }

    private void initView(){
        TextView versionView = (TextView) findViewById(R.id.app_version);
        String versionInfo = getString(R.string.about_version) + " " + EnvironmentUtil.getInstance().getVersion();
        versionView.setText(versionInfo);

        TextView websiteView = (TextView) findViewById(R.id.app_website);
        websiteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The string resource holds only the host part, so the scheme is prefixed here
                // before the VIEW intent is sent.
                Uri uri = Uri.parse("http://" + getString(R.string.about_website));
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });

        // Any failure below is swallowed and leaves the release-time label as the layout defines
        // it.
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null) {
                // If the manifest declares no meta-data, metaData is null and the resulting
                // NullPointerException is caught below.
                String time = getString(R.string.about_release_time) + " " + appInfo.metaData.getString("releasetime");
                ((TextView) findViewById(R.id.app_release_time)).setText(time);
            }
        } catch (Exception e) {
        }
    }
}
