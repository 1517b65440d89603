/*
 * Seeds accounts and devices into StandInServer's JSON state and logs them in by filling
 * LoginActivity's form. login(int) takes a new id from a static counter, binds that many devices
 * through bind, then calls login(phone, password), which clicks login and blocks in Wait.until.
 * view and text find a widget in either an Activity or a View.
 */
package com.altemex.karrobot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.ui.LoginActivity;
import com.altemex.karrobot.util.UserInfoUtils;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** A fresh account bound to fresh devices on the stand-in server, logged in through LoginActivity. */
public final class Session {
    /**
     * Shared by all tests in the JVM and incremented before use, so the first id is 40001 and ids
     * never repeat in a run.
     */
    private static int next = 40000;

    public static void bind(String account, String udid) {
        // Each device starts online 1, playing 1, batPer 50%, sdCard 1G/8G and sleepIdleTime 30,
        // owned only by the given account, with appkey dk- followed by the udid.
        StandInServer.get().state.getAsJsonArray("devices").add(StandInServer.GSON.fromJson("{online:1,playing:1,"
                + "batPer:'50%',sdCard:'1G/8G',sleepIdleTime:'30',ttsPronouncePersonId:1,udid:'" + udid
                + "',dAppkey:'dk-" + udid + "',nickName:'dev " + udid + "',owners:['" + account + "']}", JsonObject.class));
    }

    /** Logs in a new account (phone 166<id>, nickname Kid<id>) with devices T<id>-<i>; returns its id. */
    public static synchronized String login(int devices) {
        String id = String.valueOf(++next);
        StandInServer.get().state.getAsJsonArray("accounts").add(StandInServer.GSON.fromJson("{id:'" + id
                + "',phone:'166" + id + "',password:'pw" + id + "',nickName:'Kid" + id + "'}", JsonObject.class));
        for (int i = 0; i < devices; i++) {
            // For example id 40001 with two devices binds T40001-0 and T40001-1.
            bind(id, "T" + id + "-" + i);
        }
        // The phone and password match the account just added, 166 and pw each followed by the id.
        login("166" + id, "pw" + id);
        return id;
    }

    /** Logs an account of the stand-in's state in through LoginActivity. */
    public static void login(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) view(login, R.id.edit_account)).setText(phone);
        ((EditText) view(login, R.id.edit_password)).setText(password);
        ((CheckBox) view(login, R.id.checkbox)).setChecked(true);
        view(login, R.id.btn_login).performClick();
        // Returns only once another activity was started and user info is stored, so callers get a
        // logged-in app.
        Wait.until(() -> shadowOf(login).peekNextStartedActivity() != null
                && UserInfoUtils.getUserInfo(RuntimeEnvironment.getApplication()) != null);
    }

    public static View view(Object in, int id) {
        // Anything that is not an Activity is cast to View, so other arguments throw
        // ClassCastException.
        return in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
    }

    public static String text(Object in, int id) {
        return ((TextView) view(in, id)).getText().toString();
    }
}
