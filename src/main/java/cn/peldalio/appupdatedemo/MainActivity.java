/*
 * Shows the update screen by putting an AppUpdateFragment into the container, given the check_url
 * setting and files/update/app.apk as its download path.
 */
package cn.peldalio.appupdatedemo;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Skipped on recreation, when the fragment manager restores the existing fragment itself;
        // adding it again would put a second one in the container.
        if (savedInstanceState == null) {
            String destPath = new File(getFilesDir(), "update/app.apk").getAbsolutePath();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, AppUpdateFragment.newInstance(getString(R.string.check_url), destPath))
                    .commit();
        }
    }
}
