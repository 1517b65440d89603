/*
 * Checks under Robolectric that the app's launcher entry resolves to LoginActivity, and that
 * LoginActivity, once created, started and resumed, shows account and password fields while its
 * login button is disabled.
 */
package com.altemex.karrobot.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;

import com.altemex.hazhirobot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensLoginWithLoginDisabled() {
        // Only the side effect of this call matters here; the returned server is dropped.
        StandInServer.get(); // the app's back end, as a phone would reach it
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Compares only the first resolved activity; an empty result makes get(0) throw and fails
        // the test.
        org.junit.Assert.assertEquals(LoginActivity.class.getName(), launchers.get(0).activityInfo.name);

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.edit_account));
        assertNotNull(activity.findViewById(R.id.edit_password));
        assertFalse(((Button) activity.findViewById(R.id.btn_login)).isEnabled());
    }
}
