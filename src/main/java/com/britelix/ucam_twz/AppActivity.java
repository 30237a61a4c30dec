/*
 * Shows the About screen: the shared custom title bar with only its back button active, and the
 * version name read from the package manager. The activity registers with ActivityManager when it
 * is created and removes itself there when it is destroyed.
 */
package com.britelix.ucam_twz;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;

/**
 * About: the app's name and version.
 */
public class AppActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom title must be requested before the content view is set, or the setFeatureInt
        // call below has no title to fill.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        ((TextView) findViewById(R.id.app_title)).setText(R.string.app_about);
        findViewById(R.id.app_back).setOnClickListener(this);
        // The menu button keeps its space in the title layout but is hidden here.
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);

        // Stays empty if the package lookup fails, so the version text still formats, just without
        // a number.
        String version = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.shell_about_version, version));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from the shared stack; finish is skipped when the activity is
        // already finishing.
        ActivityManager.get().finishActivity(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.app_back) {
            finish();
        }
    }
}
