package com.altemex.karrobot;

import android.content.Context;

import com.altemex.unikar.karlibrary.util.SharedPreferencesHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.StandInServer;

/** A fresh account (phone 1366 + id, password secret6) with a bound robot TT + id in the stand-in's state. */
public final class RobotOwner {
    public final String account;
    public final JsonObject device;

    public RobotOwner(Context app) {
        JsonObject state = StandInServer.get().state;
        account = String.valueOf(60000 + state.getAsJsonArray("accounts").size());
        state.getAsJsonArray("accounts").add(JsonParser.parseString(
                String.format("{id:'%s',phone:'1366%<s',password:'secret6'}", account)));
        device = JsonParser.parseString(String.format("{udid:'TT%s',dAppkey:'dk-%<s',owners:['%<s'],"
                + "ttsPronouncePersonId:1}", account)).getAsJsonObject();
        state.getAsJsonArray("devices").add(device);
        store(app);
    }

    /** Stores the ids as the app keeps them (logging in clears the robot's). */
    public void store(Context app) {
        SharedPreferencesHelper.setAccountId(app, account);
        SharedPreferencesHelper.setUdId(app, "TT" + account);
        SharedPreferencesHelper.setDeviceAppkey(app, "dk-" + account);
    }

    /** Adds a custom voice of this account and robot with the given merge status. */
    public void addVoice(String modeCode, int status) {
        StandInServer.get().state.getAsJsonObject("tts").getAsJsonArray("voices").add(JsonParser.parseString(
                String.format("{account:'%s',udid:'TT%<s',modeCode:'%s',name:'声音%<s',status:%d,pitch:50,speed:50,"
                        + "volume:50,recorded:[]}", account, modeCode, status)));
    }
}
