/*
 * Runs a bound Android service that plays a list of tracks through one MediaPlayer, keeps an
 * ongoing notification with play/pause, next and cancel buttons, and pauses playback around phone
 * calls. A client gets the service through MusicBinder, hands it a list with setMusicPlayDatas,
 * registers a MusicPlayListener and then calls playMusicUrl with a stored address or playMusicId.
 * playMusicId fetches the address over HTTP, and okCallBack decrypts it and passes it to
 * playMusic. Both paths reset the player and call prepareAsync, onPrepared starts playback, and
 * onCompletion moves on to the next track unless play_one_flag is set. A one-second Timer started
 * in onCreate posts progress through mHandler while startFlag is set and the player is playing.
 * play_index, startFlag, is_start and is_play are shared by the notification, the timer, the
 * button receiver and the call listener.
 */
package com.altemex.unikar.karlibrary.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.altemex.unikar.karlibrary.R;
import com.altemex.unikar.karlibrary.interf.MusicPlayListener;
import com.altemex.unikar.karlibrary.model.MediaUrlBean;
import com.altemex.unikar.karlibrary.model.MusicPlayData;
import com.altemex.unikar.karlibrary.okhttp.HttpUtils;
import com.altemex.unikar.karlibrary.okhttp.OkHttpUtils;
import com.altemex.unikar.karlibrary.util.DesUtils;
import com.altemex.unikar.karlibrary.util.JsonParseUtil;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 播放服务
 */

public class MusicPlayService extends Service implements
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    /**
     * Tag passed to HttpUtils.getMediaUrl; okCallBack.onResponse handles only responses carrying
     * this tag.
     */
    private final String GET_MEDIA_URL = "get_media_url";
    //内部类继承binder
    private MusicBinder musicBinder = new MusicBinder();
    /**
     * Created lazily by onCreate, playMusicUrl and playMusic, and set to null by cancelManager and
     * onDestroy, so each use checks it for null first.
     */
    public MediaPlayer mediaPlayer;
    private Timer timer;
    /**
     * Playlist that play_index points into; null until setMusicPlayDatas is called, and most
     * methods do nothing while it is null.
     */
    private List<MusicPlayData> musicPlayDatas;
    private MusicPlayListener onMusicPlayListener;
    private PhoneReceiver receiveBroadCast;
    /**
     * -1 means no track has been chosen yet; the getters below return empty values for it.
     */
    public int play_index = -1; //当前播放歌曲的角标
    /**
     * Gates the timer's progress messages: set true when playback is started or resumed, false on
     * pause and stop.
     */
    private boolean startFlag = false; //定时器flag
    /**
     * When true, onCompletion does not advance to another track.
     */
    private boolean play_one_flag = false; //单曲循环flag
    public static final int ALBUMCLASSFLAG = 1; //专题flag
    public static final int ALBUMDETAILCLASSFLAG = 2; //专题详情flag
    public int class_flag = ALBUMCLASSFLAG; //当前专题flag
    /**
     * Milliseconds of the last playMusicUrl or playMusic call; onCompletion ignores completions
     * within one second of it.
     */
    public long previousTime = 0; //前次播放时间
    private Notification mNotification;
    private NotificationManager mNotificationManager;
    /**
     * One id is used to post, update and cancel the single notification, and as the request code
     * of its content intent.
     */
    private static final int notifiId = 11;
    /**
     * Broadcast actions sent by the notification buttons and received by onClickReceiver, which
     * onCreate registers for all three.
     */
    private static final String PAUSE_CLICK_ACTION = "pause_click_action";
    private static final String NEXT_CLICK_ACTION = "next_click_action";
    private static final String CANCLE_CLICK_ACTION = "cancle_click_action";
    /**
     * What the notification shows: true shows the pause icon, false the play icon;
     * setUpNotification reads it, so callers set it first.
     */
    private boolean is_start;
    private boolean is_cancle;
    /**
     * Set when the service starts or resumes the player and cleared when it pauses or stops it;
     * stop(int) pauses only when this is true.
     */
    private boolean is_play;
    /**
     * Bound to the Looper of the thread that constructs the service, so listener progress calls
     * run there instead of on the Timer thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Position and duration are read when the message is delivered, not when the
                    // timer fired.
                    if (onMusicPlayListener != null && mediaPlayer != null)
                        onMusicPlayListener.onProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                    break;
            }
        }
    };
    /**
     * Runs every second on the Timer's own thread and only posts a message, leaving the listener
     * call to mHandler.
     */
    TimerTask task = new TimerTask() {

        @Override
        public void run() {
            if (startFlag) {
                if (mediaPlayer != null) {
                    boolean ishavaplay = false;
                    // isPlaying can throw in some player states; any exception is treated as not
                    // playing.
                    try {
                        ishavaplay = mediaPlayer.isPlaying();
                    } catch (Exception e) {

                    }
                    // The field is read again because the main thread can set it to null between
                    // reads.
                    if (mediaPlayer != null && ishavaplay) {
                        Message message = new Message();
                        message.what = 0;
                        mHandler.sendMessage(message);
                    }
                }
            }
        }
    };

    /**
     * 获取歌曲
     *
     * @return
     */
    public String getTitle() {
        // Guard shared by the four getters: a null list or an index outside 0..size-1, such as the
        // initial -1, yields "" or 0.
        if (musicPlayDatas != null && play_index >= 0 && play_index < musicPlayDatas.size()) {
            return musicPlayDatas.get(play_index).getTitle();
        } else {
            return "";
        }
    }

    /**
     * 专辑
     *
     * @return
     */
    public String getCategory() {
        if (musicPlayDatas != null && play_index >= 0 && play_index < musicPlayDatas.size()) {
            return musicPlayDatas.get(play_index).getCategory();
        } else {
            return "";
        }
    }

    /**
     * 歌手
     *
     * @return
     */
    public String getArtist() {
        if (musicPlayDatas != null && play_index >= 0 && play_index < musicPlayDatas.size()) {
            return musicPlayDatas.get(play_index).getArtist();
        } else {
            return "";
        }
    }

    /**
     * 歌曲id
     *
     * @return
     */
    public long getId() {
        if (musicPlayDatas != null && play_index >= 0 && play_index < musicPlayDatas.size()) {
            return musicPlayDatas.get(play_index).getId();
        } else {
            return 0;
        }
    }

    /**
     * 开始计时
     **/
    private void startTime() {
        // Only the first call schedules, since a TimerTask cannot be scheduled twice.
        if (timer == null) {
            timer = new Timer();
            // No initial delay, then every 1000 ms.
            timer.schedule(task, 0, 1000);
        }
    }

    /**
     * 返回到 桌面
     *
     * @param context
     * @return
     */
    public static boolean isApplicationBroughtToBackground(final Context context) {
        // True only when the top activity of the front task belongs to another package; an empty
        // task list gives false.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 播放路径
     *
     * @param index
     * @param flag
     */
    public void playMusicUrl(int index, boolean flag) {
        // Without a playlist nothing happens and play_index is unchanged.
        if (musicPlayDatas != null) {
            // An index at or past the end wraps to 0; with 3 tracks, index 3 becomes 0.
            if (index >= musicPlayDatas.size()) {
                play_index = 0;
            } else {
                play_index = index;
            }
            // The player is null again after cancelManager released it.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
            }
            if (mediaPlayer != null) {
                try {
                    is_play = true;
                    previousTime = new Date().getTime();
                    // stop and reset return the player to the idle state so setDataSource is
                    // accepted; prepareAsync returns at once and onPrepared starts playback later.
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(musicPlayDatas.get(play_index).getUrl());
                    mediaPlayer.prepareAsync();
                    // Set before preparation finishes, so the timer and notification already treat
                    // the track as playing.
                    startFlag = true;
                    is_start = true;
                    // The track's category fills the notification's second text line, the slot
                    // named artist.
                    setUpNotification(musicPlayDatas.get(play_index).getId(), musicPlayDatas.get(play_index).getTitle(), musicPlayDatas.get(play_index).getCategory());
                    // flag chooses whether the listener hears about the new index.
                    if (flag && onMusicPlayListener != null) {
                        onMusicPlayListener.onMusicPlayPosition(play_index);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取播放声音时长
     *
     * @return
     */
    public int[] getMusicProcess() {
        // Returns {position, duration} in milliseconds only while playing, and null when paused or
        // without a player, so callers must check.
        int[] pro = new int[2];
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            pro[0] = mediaPlayer.getCurrentPosition();
            pro[1] = mediaPlayer.getDuration();
            return pro;
        } else {
            return null;
        }
    }

    /**
     * 播放音乐
     */
    public void playMusicId(String id, int index) {
        // The index changes now, but the player keeps its old track until the address arrives;
        // playMusic then reads play_index for the notification.
        play_index = index;
        // The response reaches okCallBack tagged GET_MEDIA_URL.
        HttpUtils.getMediaUrl(id, this, GET_MEDIA_URL, okCallBack);
    }

    /**
     * 播放
     *
     * @param url
     */
    public void playMusic(String url) {
        //如果为空
        if (mediaPlayer == null) {
            //创建播放器
            mediaPlayer = new MediaPlayer();
            //设置播放类型
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            //添加监听
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        }

        //播放
        if (mediaPlayer != null) {

            // Same reset-and-prepare sequence as playMusicUrl, but for an address that is already
            // decrypted, and without telling the listener about the index.
            try {
                is_play = true;
                previousTime = new Date().getTime();
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
                startFlag = true;
                is_start = true;
                // The notification text comes from musicPlayDatas at play_index, which playMusicId
                // set beforehand.
                setUpNotification(musicPlayDatas.get(play_index).getId(), musicPlayDatas.get(play_index).getTitle(), musicPlayDatas.get(play_index).getCategory());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returned by onBind; a client in the same process calls getService and then the public
     * methods directly.
     */
    public class MusicBinder extends Binder {
        public MusicPlayService getService() {
            return MusicPlayService.this;
        }
    }

    /**
     * 播放
     */
    public void play() {
        // Resumes the current prepared track with start; it loads nothing new.
        if (musicPlayDatas != null) {
            startFlag = true;
            if (mediaPlayer != null) {
                is_play = true;
                mediaPlayer.start();
            }
            is_start = true;
            // With is_start now true, the notification shows the pause icon.
            setUpNotification(musicPlayDatas.get(play_index).getId(), musicPlayDatas.get(play_index).getTitle(), musicPlayDatas.get(play_index).getCategory());
        }
    }

    /**
     * 暂停
     */
    public void pause() {
        // Mirror of play: pauses the player, clears the flags and switches the notification to the
        // play icon.
        if (musicPlayDatas != null) {
            startFlag = false;
            if (mediaPlayer != null) {
                is_play = false;
                mediaPlayer.pause();
            }
            is_start = false;
            setUpNotification(musicPlayDatas.get(play_index).getId(), musicPlayDatas.get(play_index).getTitle(), musicPlayDatas.get(play_index).getCategory());
        }
    }

    /**
     * 控制多个媒体播放
     *
     * @param concontrol
     */
    public void stop(int concontrol) {

        // Pauses only when is_play says the service is playing, and leaves is_start and the
        // notification unchanged.
        startFlag = false;
        if (mediaPlayer != null) {
            if (is_play) {
                is_play = false;
                mediaPlayer.pause();
            }
        }
    }

    /**
     * 停止
     */
    public void stop() {
        // Unlike stop(int), asks the player itself whether it is playing; neither variant updates
        // the notification.
        if (mediaPlayer != null) {
            startFlag = false;
            boolean ishavaplay = false;
            try {
                ishavaplay = mediaPlayer.isPlaying();
            } catch (Exception e) {

            }
            if (mediaPlayer != null && ishavaplay) {
                is_play = false;
                mediaPlayer.pause();
            }
        }
    }

    /**
     * 创建
     */
    public void onCreate() {
        super.onCreate();

        // unregisterReceiver throws when a receiver is not registered, so both calls are wrapped
        // and any exception is ignored.
        try {
            this.unregisterReceiver(onClickReceiver);
        } catch (Exception e) {

        }

        try {
            this.unregisterReceiver(receiveBroadCast);
        } catch (Exception e) {

        }

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter bindFilter = new IntentFilter();
        bindFilter.addAction(PAUSE_CLICK_ACTION);
        bindFilter.addAction(NEXT_CLICK_ACTION);
        bindFilter.addAction(CANCLE_CLICK_ACTION);
        // Catches the three notification button broadcasts.
        this.registerReceiver(onClickReceiver, bindFilter);

        receiveBroadCast = new PhoneReceiver();
        IntentFilter filter = new IntentFilter();
        // Each PHONE_STATE broadcast makes PhoneReceiver subscribe the call-state listener.
        filter.addAction("android.intent.action.PHONE_STATE");
        this.registerReceiver(receiveBroadCast, filter);
        if (mediaPlayer == null) {
            //创建播放器
            mediaPlayer = new MediaPlayer();
            //设置播放类型
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            //添加监听
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        }
        // The timer starts here, but its messages stay off until playback sets startFlag.
        is_play = false;
        startFlag = false;
        startTime();
    }


    private void setUpNotification(long id, String title, String artist) {
        // The notification and its RemoteViews are built once. Later calls only change the pause
        // icon and the two text lines. Each call posts the notification.
        if (mNotification == null) {

            // Ongoing and not auto-cancelled, so the notification stays until cancelManager or
            // onDestroy removes it.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis()).setAutoCancel(false).setOngoing(true);
            Intent intent = new Intent();
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Tapping the notification opens the activity named here inside this package.
            intent.setComponent(new ComponentName(getPackageName(), "com.altemex.karrobot.ui.MusicActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notifiId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);

            mNotification = mBuilder.build();
            // Custom layout with the pause, next and cancel buttons and the two text lines.
            RemoteViews expand = new RemoteViews(getPackageName(), R.layout.notification_layout);
            if (is_start) {
                expand.setImageViewResource(R.id.iv_muisc_pause, R.drawable.player_button_pause);
            } else {
                expand.setImageViewResource(R.id.iv_muisc_pause, R.drawable.player_button_play);
            }
            expand.setImageViewResource(R.id.iv_music_image, R.drawable.ic_launcher);
            expand.setTextViewText(R.id.tv_songName, title);
            expand.setTextViewText(R.id.tv_author, artist);
            addPauseListener(expand);
            addNextListener(expand); // 设置播放按钮响应
            addCancleListener(expand); // 设置取消音乐
            // The custom view replaces the builder's default content.
            mNotification.contentView = expand;
            mNotification.contentIntent = pendingIntent;
            mNotification.flags |= Notification.FLAG_NO_CLEAR;
            setIs_cancle(false);
        } else {
            if (is_start) {
                mNotification.contentView.setImageViewResource(R.id.iv_muisc_pause, R.drawable.player_button_pause);
            } else {
                mNotification.contentView.setImageViewResource(R.id.iv_muisc_pause, R.drawable.player_button_play);
            }
            mNotification.contentView.setTextViewText(R.id.tv_songName, title);
            mNotification.contentView.setTextViewText(R.id.tv_author, artist);
            mNotification.flags |= Notification.FLAG_NO_CLEAR;
        }
        // Posting with the same id replaces the earlier notification.
        mNotificationManager.notify(notifiId, mNotification);
    }

    /**
     * 增加暂停的广播
     *
     * @param views
     */
    private void addPauseListener(RemoteViews views) {

        Intent buttonIntent = new Intent(PAUSE_CLICK_ACTION);
        // All three buttons use request code 0; their actions differ, so the three PendingIntents
        // stay distinct.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, buttonIntent, 0);
        views.setOnClickPendingIntent(R.id.iv_muisc_pause, pendingIntent);
    }

    /**
     * 下一首的广播
     *
     * @param views
     */

    private void addNextListener(RemoteViews views) {
        Intent buttonIntent = new Intent(NEXT_CLICK_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, buttonIntent, 0);
        views.setOnClickPendingIntent(R.id.id_muisc_next, pendingIntent);
    }

    /**
     * 取消播放的广播
     *
     * @param views
     */
    private void addCancleListener(RemoteViews views) {
        Intent buttonIntent = new Intent(CANCLE_CLICK_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, buttonIntent, 0);
        views.setOnClickPendingIntent(R.id.id_muisc_cancle, pendingIntent);
    }

    /**
     * 控制通知栏的广播
     */
    private BroadcastReceiver onClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The pause button toggles on is_start: it sets the icon, tells the listener, then
            // calls pause or play, which also re-post through setUpNotification.
            if (intent.getAction().equals(PAUSE_CLICK_ACTION)) {
                //  play or pause music
                if (is_start) {
                    if (mNotification != null && mNotification.contentView != null) {
                        mNotification.contentView.setImageViewResource(R.id.iv_muisc_pause, R.drawable.player_button_play);
                    }
                    if (onMusicPlayListener != null) {
                        onMusicPlayListener.onMusicAction(false);
                    }
                    pause();
                } else {
                    if (mNotification != null && mNotification.contentView != null) {
                        mNotification.contentView.setImageViewResource(R.id.iv_muisc_pause, R.drawable.player_button_pause);
                    }
                    if (onMusicPlayListener != null) {
                        onMusicPlayListener.onMusicAction(true);
                    }
                    play();
                }
                if (mNotification != null) {
                    mNotificationManager.notify(notifiId, mNotification);
                }
                // Pressing play or pause marks the notification as not cancelled.
                setIs_cancle(false);
            } else if (intent.getAction().equals(CANCLE_CLICK_ACTION)) {
                // Cancel tells the listener, then releases the player and removes the
                // notification; the service keeps running, and playMusicUrl or playMusic later
                // create a new player.
                if (onMusicPlayListener != null) {
                    onMusicPlayListener.onMusicCancel();
                }
                cancelManager();
            } else if (intent.getAction().equals(NEXT_CLICK_ACTION)) {
                //  next music

                playNext();
            }
        }

    };

    /**
     * 下一首
     */
    public void playNext() {
        // Wraps past the last track to 0; with 4 tracks index 3 becomes 0 and index 1 becomes 2.
        // The address is fetched again through playMusicId.
        if (musicPlayDatas != null) {
            if (play_index >= musicPlayDatas.size() - 1) {
                play_index = 0;
            } else {
                play_index++;
            }
            playMusicId(String.valueOf(musicPlayDatas.get(play_index).getId()),
                    play_index);
            // The listener learns the new index at once, before the address arrives.
            if (onMusicPlayListener != null) {
                onMusicPlayListener.onMusicPlayPosition(play_index);
            }
        }

    }

    /**
     * 上一首
     */
    public void playPrevious() {
        if (musicPlayDatas != null) {
            // Wraps from the first track, or from none chosen yet, to the last. For example, with 5
            // tracks, index 0 becomes 4.
            if (play_index <= 0) {
                play_index = musicPlayDatas.size() > 0 ? musicPlayDatas.size() - 1
                        : 0;
            } else {
                play_index--;
            }
            // Same fetch path as playNext; the listener is told before playback begins.
            playMusicId(String.valueOf(musicPlayDatas.get(play_index).getId()),
                    play_index);
            if (onMusicPlayListener != null) {
                onMusicPlayListener.onMusicPlayPosition(play_index);
            }
        }

    }

    /**
     * 跳转播放进度
     *
     * @param msec
     * @return 返回seek后的播放位置
     */
    public int seekToProcess(int msec) {
        // Seeks only while playing and returns 0 otherwise; seeking completes asynchronously, so
        // the returned position may still be the old one.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(msec);
            is_play = true;
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /*
     * finish the notification
     */
    private void cancelManager() {
        // Releases the player and sets it to null so later playback builds a new one; is_cancle
        // records this, and the notification is removed only when a player existed.
        if (mediaPlayer != null) {
            is_play = false;
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            setIs_cancle(true);
            mNotificationManager.cancel(notifiId);
        }

    }

    /**
     * 绑定服务
     *
     * @param intent
     * @return
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder.
        return musicBinder;
    }

    /**
     * 缓冲监听
     *
     * @param mp
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    /**
     * 设置监听
     *
     * @param onMusicPlayListener
     */
    public void setOnMusicPlayListener(MusicPlayListener onMusicPlayListener) {
        // Only one listener is kept: a new one replaces the old, and onDestroy clears it.
        this.onMusicPlayListener = onMusicPlayListener;
    }

    /**
     * 准备完成后开始播放
     *
     * @param mp
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // mp is the same object as mediaPlayer, so progress is read from the player that was
        // just started.
        mp.start();
        // Reports the starting progress and that playback is running.
        Log.v("onprepared", "onPrepared");
        if (onMusicPlayListener != null) {
            onMusicPlayListener.onProgress(mediaPlayer.getCurrentPosition(),
                    mediaPlayer.getDuration());
            onMusicPlayListener.onMusicAction(true);
        }
    }

    /**
     * 媒体播放完成
     *
     * @param mp
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (musicPlayDatas != null) {
            Log.v("oncompletion", "onCompletion");
            Log.v("oncompletionSize", String.valueOf(mp.getCurrentPosition()));
            // Completions within 1000 ms of the last start are ignored; a track started at t that
            // completes at t+400 ms does not advance. Since onError returns false, a track that
            // fails right away reports completion too and is caught here.
            if ((new Date().getTime() - previousTime) > 1000) {
                if (!play_one_flag) {
                    if (musicPlayDatas != null && musicPlayDatas.size() > 0) {
                        // Same wrap as playNext: the last index goes back to 0.
                        if (play_index >= musicPlayDatas.size() - 1) {
                            play_index = 0;
                        } else {
                            play_index++;
                        }
                        playMusicId(String.valueOf(musicPlayDatas.get(play_index)
                                .getId()), play_index);
                        if (onMusicPlayListener != null) {
                            onMusicPlayListener.onMusicPlayPosition(play_index);
                        }
                    }
                }
            }
        }

    }

    /**
     * 媒体错误
     *
     * @param mp
     * @param what
     * @param extra
     * @return
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false leaves the error unhandled, so MediaPlayer calls onCompletion next.
        if (onMusicPlayListener != null) {
            onMusicPlayListener.onError("播放器出现错误");
        }
        return false;
    }

    /**
     * 监听来电
     */
    public class PhoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each PHONE_STATE broadcast passes the same listener object to listen.
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Service.TELEPHONY_SERVICE);
            tm.listen(listener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }

    }

    /**
     * 释放内存
     */
    public void onDestroy() {
        // Undoes onCreate: both receivers, the call-state subscription, the timer, the player and
        // the notification, and drops the listener and playlist.
        unregisterReceiver(onClickReceiver);
        unregisterReceiver(receiveBroadCast);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        onMusicPlayListener = null;
        musicPlayDatas = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mNotificationManager.cancel(notifiId);

        mNotification = null;
        mNotificationManager = null;
        System.gc();
        super.onDestroy();
    }

    /**
     * True only while playback is paused because of a call.
     */
    boolean pausedByCall = false;

    /**
     * 监听来电
     */
    PhoneStateListener listener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                // pausedByCall is separate from is_play. It records only whether a call
                // interrupted playback, so that idle can resume it.
                case TelephonyManager.CALL_STATE_RINGING:
                    System.out.println("响铃:来电号码" + incomingNumber);
                    // 输出来电号码
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        // Pauses the player directly, bypassing pause(), so is_play, is_start and
                        // the notification still show playing.
                        mediaPlayer.pause();
                        pausedByCall = true;
                    } else {
                        pausedByCall = false;
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    System.out.println("挂断");

					// Resumes only playback that a call paused; playback paused by the user stays
					// paused.
					if (mediaPlayer != null && pausedByCall) {
						mediaPlayer.start();
					}
                    pausedByCall = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    System.out.println("接听");
                    // Answering a ringing call keeps what the ringing noted.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        // An outgoing call goes straight from idle to off-hook, so playback is
                        // paused and marked here for resumption on idle.
                        mediaPlayer.pause();
                        pausedByCall = true;
                    }
                    break;
            }
        }
    };

    /**
     * The player's real state, which can differ from startFlag and is_play after a call pause.
     */
    public boolean isMusicPlay() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    public boolean isStartFlag() {
        return startFlag;
    }

    /**
     * Turns the timer's progress messages on or off without touching the player.
     */
    public void setStartFlag(boolean startFlag) {
        this.startFlag = startFlag;
    }

    public boolean isPlay_one_flag() {
        return play_one_flag;
    }

    public void setPlay_one_flag(boolean play_one_flag) {
        this.play_one_flag = play_one_flag;
    }

    /**
     * True after the cancel button released the player; false after the notification is first
     * built or the pause button is pressed.
     */
    public boolean isIs_cancle() {
        return is_cancle;
    }

    public void setIs_cancle(boolean is_cancle) {
        this.is_cancle = is_cancle;
    }

    public int getPlay_index() {
        return play_index;
    }

    public List<MusicPlayData> getMusicPlayDatas() {
        return musicPlayDatas;
    }

    /**
     * The list is stored as given and play_index is left unchanged.
     */
    public void setMusicPlayDatas(List<MusicPlayData> musicPlayDatas) {
        this.musicPlayDatas = musicPlayDatas;
    }

    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {

        @Override
        public void onBefore(Request request, Object tag) {


        }

        @Override
        public void onResponse(Object result, Object tag) {
            //获取响应值

            if (tag.toString().equals(GET_MEDIA_URL)) {
                if (result != null) {
                    MediaUrlBean mediaUrlBean = JsonParseUtil.json2Object(result.toString(), MediaUrlBean.class);
                    if (mediaUrlBean != null && mediaUrlBean.getResult() != null && mediaUrlBean.getResult().getUrl() != null) {
                        try {
                            DesUtils.getInstance();
                            String mediaUrl = DesUtils.decrypt(mediaUrlBean.getResult().getUrl());
                            playMusic(mediaUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (onMusicPlayListener != null)
                                onMusicPlayListener.onError("播放失败");
                        }

                    } else if (onMusicPlayListener != null) {
                        // With no address, the server's message is reported when the response
                        // parsed, otherwise a generic error.
                        if (mediaUrlBean != null) {
                            onMusicPlayListener.onError(mediaUrlBean.getMessage());
                        } else {
                            onMusicPlayListener.onError("播放器出现错误");
                        }

                    }
                } else if (onMusicPlayListener != null) {
                    onMusicPlayListener.onError("播放器出现错误");
                }

            }
        }

        @Override
        public void onError(Call call, Response response, Exception e,
                            Object tag) {
            // A failed request is reported, and the play_index that playMusicId already set stays
            // as it is.
            if (onMusicPlayListener != null)
                onMusicPlayListener.onError("播放地址解析错误");
        }

        @Override
        public void onAfter(Object result) {

        }
    };

}
