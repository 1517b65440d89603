/*
 * Builds the intents for the voice-creation and merge-status screens, putting each argument into
 * an extra named by the target activity's constants. Both methods start their intent through one
 * shared helper. That helper adds FLAG_ACTIVITY_NEW_TASK only when the context is not an Activity,
 * so either method works from a service or the application context as well as from a screen.
 */
package com.altemex.karrobot.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.altemex.karrobot.ui.tts.VoiceCreateActivity;
import com.altemex.karrobot.ui.tts.VoiceMergeActivity;
import com.altemex.unikar.karlibrary.model.tts.CttsStatusBean;

/**
 * 界面跳转
 */
public class ActivityJumpUtils {

    /**
     * 跳转到创建发音人界面
     *
     * @param key        VoiceCreateActivity.KEY_OVER_PERSON 或 VoiceCreateActivity.KEY_CREATE_VOICE
     * @param statusBean 定制资源状态，只有发音人已满时才有；界面只需要剩余个数
     * @param remainSize 剩余可创建个数
     */
    public static void toVoiceCreateActivity(Context context, String key, CttsStatusBean statusBean, int remainSize) {
        // statusBean is not put into the intent; only key and remainSize reach
        // VoiceCreateActivity.
        Intent intent = new Intent(context, VoiceCreateActivity.class);
        intent.putExtra(VoiceCreateActivity.EXTRA_KEY, key);
        intent.putExtra(VoiceCreateActivity.EXTRA_REMAIN_SIZE, remainSize);
        start(context, intent);
    }

    /**
     * 跳转到合成状态界面
     *
     * @param step      VoiceMergeActivity.STEP_ONE / STEP_TWO / STEP_FAILED / STEP_SYSTEM_ERROR
     * @param modeCode  发音人modeCode
     * @param isSuccess 是否已合成成功
     */
    public static void toMergeActivity(Context context, String step, String modeCode, boolean isSuccess) {
        Intent intent = new Intent(context, VoiceMergeActivity.class);
        intent.putExtra(VoiceMergeActivity.EXTRA_STEP, step);
        intent.putExtra(VoiceMergeActivity.EXTRA_MODE_CODE, modeCode);
        intent.putExtra(VoiceMergeActivity.EXTRA_IS_SUCCESS, isSuccess);
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        // Android requires a new task when an activity is started from a non-Activity context; an
        // Activity context keeps the new screen in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
