/*
 * Drives the login, registration and password-reset activities under Robolectric against the
 * shared StandInServer, checking what each one stores, starts, toasts or refuses. Each test builds
 * fresh activities, fills their EditTexts, clicks the button, then polls with Wait.until, because
 * server answers arrive later. The login and waitForStart helpers do the filling and the polling
 * for the started Intent. Tests that reuse a phone number rely on earlier steps of the same test
 * having registered or changed it on the server.
 */
package com.altemex.karrobot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.Wait;
import com.altemex.unikar.karlibrary.util.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Context app;

    @Before
    public void setUp() {
        // Only the call's effects matter here, since its result is dropped.
        StandInServer.get();
        app = RuntimeEnvironment.getApplication();
    }

    /** Types the account and password, ticks the box when asked and taps login. */
    private LoginActivity login(String phone, String password, boolean tick) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_account)).setText(phone);
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(tick);
        // The click only sends the request; the outcome shows up later as a started activity or a
        // toast, so callers poll for it.
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the value seen by the poll is kept
     * in a one-element array that the lambda can assign.
     */
    private Intent waitForStart(Activity activity) {
        final Intent[] started = new Intent[1];
        Wait.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private void waitForToast(String text) {
        // Only the latest toast is compared, so an earlier toast with the same text counts only
        // while nothing newer has been shown.
        Wait.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginStoresTheSessionAndOpensHome() {
        LoginActivity activity = login("13800000001", "secret1", true);
        assertEquals(HomeActivity.class.getName(), waitForStart(activity).getComponent().getClassName());
        // The session is read straight from the "karrobot_shared" preferences, so these key names
        // must match what the login code writes.
        SharedPreferences sp = app.getSharedPreferences("karrobot_shared", Context.MODE_PRIVATE);
        assertEquals("13800000001", sp.getString("phone_num", ""));
        assertFalse(sp.getString("flushToken", "").isEmpty());
        // The stored expiry must lie more than 7000 seconds ahead, that is now plus 7,000,000 ms;
        // the 1000L keeps the sum in long arithmetic.
        assertTrue(sp.getLong("flushToken_timestamp", 0) > System.currentTimeMillis() + 7000 * 1000L);
        assertEquals("10001", SharedPreferencesHelper.getAccountId(app));
        assertFalse(SharedPreferencesHelper.getAccessToken(app).isEmpty());
        // A successful login also finishes the login screen.
        assertTrue(activity.isFinishing());
        // No log line may contain either token; both were checked to be non-empty above, so the
        // contains checks are meaningful.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg.contains(sp.getString("flushToken", "")) || item.msg.contains(SharedPreferencesHelper.getAccessToken(app)));
        }
    }

    @Test
    public void aChangedSurfaceReleasesThePlayerItStartedBefore() {
        // Every data source gets a 2000 ms duration with no preparation delay, so the player can
        // prepare whatever the surface plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        SurfaceHolder holder = ((SurfaceView) activity.findViewById(R.id.surface)).getHolder();
        // The first size change starts a player, which is read from the activity's player field
        // before the second change replaces it.
        activity.surfaceChanged(holder, 0, 320, 220);
        MediaPlayer first = activity.player;
        activity.surfaceChanged(holder, 0, 640, 440);
        // END is the shadow's state after release(), so this shows the first player was released
        // and not merely stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void loginRefusals() {
        // The empty-phone and unticked-box refusals are asserted right after the click without
        // waiting, so both are raised before any request is made.
        LoginActivity activity = login("", "secret1", true);
        assertEquals(app.getString(R.string.phone_num_wrong), ShadowToast.getTextOfLatestToast());
        activity = login("13800000001", "secret1", false);
        assertEquals("请先阅读并勾选同意隐私政策", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A wrong password does reach the server, so its refusal toast is awaited.
        login("13800000001", "wrong-password", true);
        waitForToast("密码错误");

        // With these inputs, a 6-character account and a 6-character password leave the button
        // disabled, a 7-character account enables it, and a 5-character password disables it
        // again.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_account)).setText("123456");
        ((EditText) activity.findViewById(R.id.edit_password)).setText("abcdef");
        assertFalse(activity.findViewById(R.id.btn_login).isEnabled());
        ((EditText) activity.findViewById(R.id.edit_account)).setText("1234567");
        assertTrue(activity.findViewById(R.id.btn_login).isEnabled());
        ((EditText) activity.findViewById(R.id.edit_password)).setText("abcde");
        assertFalse(activity.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void registerThenLogInAndRegisterAgainIsRefused() {
        // Registration ends by starting the login screen, and the new account can then log in.
        RegistAccountActivity regist = Robolectric.buildActivity(RegistAccountActivity.class).setup().get();
        ((EditText) regist.findViewById(R.id.edit_phone)).setText("13900000002");
        ((EditText) regist.findViewById(R.id.edit_password)).setText("newpass");
        regist.findViewById(R.id.btn_regist).performClick();
        assertEquals(LoginActivity.class.getName(), waitForStart(regist).getComponent().getClassName());

        assertEquals(HomeActivity.class.getName(),
                waitForStart(login("13900000002", "newpass", true)).getComponent().getClassName());

        // Registering the same number a second time is refused by the server with a toast.
        regist = Robolectric.buildActivity(RegistAccountActivity.class).setup().get();
        ((EditText) regist.findViewById(R.id.edit_phone)).setText("13900000002");
        ((EditText) regist.findViewById(R.id.edit_password)).setText("other1");
        regist.findViewById(R.id.btn_regist).performClick();
        waitForToast("该手机号已注册");
    }

    @Test
    public void resetPasswordThenOnlyTheNewOneLogsIn() {
        // The phone extra prefills the reset form; the number is not registered yet, so this first
        // reset is refused.
        Intent intent = new Intent(app, ResetPasswordActivity.class).putExtra("phone_num", "13700000003")
                .putExtra("type", 0);
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
        ((EditText) reset.findViewById(R.id.edit_password)).setText("other2");
        reset.findViewById(R.id.btn_reset).performClick();
        waitForToast("账号不存在");

        // Registers the number so that the next reset has an account to change.
        RegistAccountActivity regist = Robolectric.buildActivity(RegistAccountActivity.class).setup().get();
        ((EditText) regist.findViewById(R.id.edit_phone)).setText("13700000003");
        ((EditText) regist.findViewById(R.id.edit_password)).setText("first1");
        regist.findViewById(R.id.btn_regist).performClick();
        waitForStart(regist);

        intent = new Intent(app, ResetPasswordActivity.class).putExtra("phone_num", "13700000003")
                .putExtra("type", 0);
        reset = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
        assertEquals("13700000003", ((EditText) reset.findViewById(R.id.edit_phone)).getText().toString());
        ((EditText) reset.findViewById(R.id.edit_password)).setText("second2");
        reset.findViewById(R.id.btn_reset).performClick();
        ResetPasswordActivity finished = reset;
        // The reset screen finishes with RESULT_OK once the server accepts the new password.
        Wait.until(finished::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());

        // Afterwards only the new password logs in; the old one gets the same refusal toast as the
        // wrong password above.
        assertEquals(HomeActivity.class.getName(),
                waitForStart(login("13700000003", "second2", true)).getComponent().getClassName());
        login("13700000003", "first1", true);
        waitForToast("密码错误");
    }
}
