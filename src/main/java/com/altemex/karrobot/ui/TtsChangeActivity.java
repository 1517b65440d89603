/*
 * Shows the pronunciation persons for a device and lets the user pick one, either through the
 * built-in male and female radio buttons (ids 1 and 2) or by tapping a custom row in the list.
 * onResume builds a TTSchangePresenterImpl and asks it for the list. The success callback stores
 * the list that MyAdapter draws and schedules a delayed merge-status query through mHandler. A row
 * tap is routed by the row's status to a merge screen, or it marks the row as the pending
 * select_id. The Done button sends select_id with HttpUtils.setPronList; on errorCode 0 the id is
 * copied into currentId and the screen finishes with it as the result.
 */
package com.altemex.karrobot.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.model.ResponseCommonBean;
import com.altemex.karrobot.ui.tts.presenter.ttschange.TTSchangeListener;
import com.altemex.karrobot.ui.tts.presenter.ttschange.TTSchangePresenterImpl;
import com.altemex.karrobot.util.ActivityJumpUtils;
import com.altemex.karrobot.util.NoDoubleClickListener;
import com.altemex.karrobot.util.PopupWindowUtils;
import com.altemex.karrobot.util.Toaster;
import com.altemex.karrobot.util.Utils;
import com.altemex.karrobot.view.CircleImageView;
import com.altemex.lib.push.utis.MergeStatusManger;
import com.altemex.unikar.karlibrary.model.PronunciationPersonInfo;
import com.altemex.unikar.karlibrary.model.tts.CttsStatusBean;
import com.altemex.unikar.karlibrary.okhttp.HttpUtils;
import com.altemex.unikar.karlibrary.okhttp.OkHttpUtils;
import com.altemex.unikar.karlibrary.util.JsonParseUtil;
import com.altemex.unikar.karlibrary.util.SharedPreferencesHelper;
import com.altemex.unikar.karlibrary.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 发音人界面
 */

public class TtsChangeActivity extends BaseActivity implements TTSchangeListener {

    private static final String TAG = "TtsChangeActivity";
    /**
     * Request tag for setPronList. mOkCallBack handles a response only when it carries this tag.
     */
    private static final String SET_PRON_LIST = "set_pron_list";
    private Context mContext;
    private LinearLayout btn_back;
    private TextView text_title;
    private ImageView img_right;
    private TextView text_right;
    private MyAdapter myAdapter;
    private ListView lvTtsModelList;
    /**
     * The voice id picked on screen but not yet saved. The row icons, the radio group and the Done
     * button all compare against it.
     */
    private int select_id;
    /**
     * The intent value is replaced in onResume by the stored udid, before setPronList can send it.
     */
    private String udid;
    /**
     * The id last confirmed by the server or loaded from the intent or preferences, with -1 when
     * none is known. The back key and showResult return this value, not select_id.
     */
    private int currentId = -1;


    /**
     * These five fields are filled by the ButterKnife binder in onCreate and set to null by
     * ButterKnife.unbind in onDestroy, so they can be used only between those two calls.
     */
    TextView mTvRecordTag;
    RadioButton mRbGirl;
    RadioButton mRbBoy;
    RadioGroup mNrgInfo;
    /**
     * Bound to the same R.id.lvTtsModelList view that initView also stores in lvTtsModelList; the
     * adapter and listeners are set through lvTtsModelList.
     */
    ListView mLvTtsModelList; //发音人数据源信息
    TextView mTvCreateAlready; //已创建发音人提示

    private TTSchangePresenterImpl mTTSchangePresenter;
    //男声
    private static final String FLAG_MALE = "male";
    //女声
    private static final String FLAG_FEMALE = "female";
    private LinearLayout mLlTtsTag;
    //发音人对象
    private List<PronunciationPersonInfo> mPronunciationPersonInfoList = new ArrayList<>();
    /**
     * Created on the thread that builds the activity, so the merge-status query for the current
     * list runs on that thread's looper whenever a LOOP_REUEST message arrives.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == LOOP_REUEST) {
                mTTSchangePresenter.queryMergeStatus(mPronunciationPersonInfoList);
            }
        }
    };
    private final static int LOOP_REUEST = 10002;

    //触发一次合成状态查询
    private Runnable mLoopQueruStatus = new Runnable() {

        // Only sends the message, so the query itself runs in handleMessage. It is posted with a
        // delay from onGetTTSPlayerListSuccess, and onPause removes both the pending runnable and
        // any queued message.
        @Override
        public void run() {
            mHandler.sendEmptyMessage(LOOP_REUEST);
        }
    };

    //防快速点击监听
    private NoDoubleClickListener mNoDoubleClickListener = new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            // Only the tag row (ll_tts_tag) registers this listener; any other id does nothing.
            switch (v.getId()) {
                case R.id.ll_tts_tag:
                    queryCttsStatus();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;


        // Intent extras seed udid and both ids; onResume may overwrite all three with stored
        // values.
        Intent intent = getIntent();
        if (intent != null) {
            udid = intent.getStringExtra("udid");
            currentId = intent.getIntExtra("ttsPronouncePersonId", -1);
            select_id = currentId;
        }

        // The screen content is inflated and added into the existing rl_body container, filling it
        // in both directions.
        View view = getLayoutInflater().inflate(R.layout.activity_tts_change, null);
        RelativeLayout body = (RelativeLayout) findViewById(R.id.rl_body);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        body.addView(view, lp);

        // Binding must follow addView, because the bound views exist only in the inflated layout.
        // initView uses mRbBoy, mRbGirl and mNrgInfo, so it must run after the bind.
        ButterKnife.bind(this);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // A new presenter is created and registered on every resume, before the list request, so
        // the request's callbacks reach this activity.
        initPresenter();
        udid = SharedPreferencesHelper.getUdId(this);
        mTTSchangePresenter.getPronunciationPersonList();
        // A stored TTS id overrides the intent's id. A value of 1 checks the boy button and 2
        // checks the girl button, and the checked-change listener then sets select_id to match.
        // Any other value leaves the radio group unchanged. A stored value that is not an integer
        // makes parseInt throw.
        if (!TextUtils.isEmpty(SharedPreferencesUtils.getTTSId(this))) {
            currentId = Integer.parseInt(SharedPreferencesUtils.getTTSId(this));
            select_id = currentId;
            if (currentId == 1) {
                mRbBoy.setChecked(true);
            } else if (currentId == 2) {
                mRbGirl.setChecked(true);
            }
        }

    }

    private void initPresenter() {
        mTTSchangePresenter = new TTSchangePresenterImpl();
        mTTSchangePresenter.addTTSchangeListener(this);

    }

    private void initView() {
        lvTtsModelList = (ListView) findViewById(R.id.lvTtsModelList);
        // Toolbar setup: the back button shows the cancel text instead of the icon. The right side
        // switches between the edit icon (img_right) and the Done text (text_right), and only one
        // of the two is visible at a time.
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_back).setVisibility(View.GONE);
        findViewById(R.id.tv_back).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_back)).setText(com.hyphenate.easeui.R.string.cancel);
        findViewById(R.id.rl_right).setVisibility(View.VISIBLE);
        text_title = (TextView) findViewById(R.id.text_title);
        text_title.setText(getResources().getString(R.string.tts_model_nomal));
        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(clickListener);
        img_right = (ImageView) findViewById(R.id.img_right);
        img_right.setOnClickListener(clickListener);

        text_right = (TextView) findViewById(R.id.text_right);
        img_right.setImageResource(R.drawable.icon_edit);
        img_right.setVisibility(View.VISIBLE);
        text_right.setVisibility(View.GONE);
        text_right.setText(getResources().getString(R.string.complete));
        text_right.setOnClickListener(clickListener);
        myAdapter = new MyAdapter();
        lvTtsModelList.setAdapter(myAdapter);

        mLlTtsTag = (LinearLayout) findViewById(R.id.ll_tts_tag);
        mLlTtsTag.setOnClickListener(mNoDoubleClickListener);

        lvTtsModelList.setOnItemLongClickListener(mOnItemLongClickListener);
        lvTtsModelList.setOnItemClickListener(mOnItemClickListener);

        // Tapping either radio button puts the toolbar into Done mode, so the new choice can be
        // confirmed.
        mRbBoy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_right.setVisibility(View.GONE);
                text_right.setVisibility(View.VISIBLE);
            }
        });

        mRbGirl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_right.setVisibility(View.GONE);
                text_right.setVisibility(View.VISIBLE);
            }
        });

        //性别监听
        mNrgInfo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // select_id is cleared and the rows are redrawn so that no custom row stays
                // marked, then it is set to 1 or 2 for the checked button. clearCheck reports -1,
                // which matches neither case, so select_id stays -1.
                select_id = -1;
                myAdapter.notifyDataSetChanged();
                switch (checkedId) {
                    case R.id.rb_boy:
                        select_id = 1;
                        break;
                    case R.id.rb_girl:
                        select_id = 2;
                        break;
                }
            }
        });
    }

    /**
     * 跳转界面
     */
    @Override
    public void onCttsCreated() {
        //跳转到录音界面
        ActivityJumpUtils.toVoiceCreateActivity(this, "bundle_to_create_voice", null, 0);
    }

    @Override
    public void unuseCttsResource() {
        Toaster.showShortToast(this, "");
    }

    /**
     * 跳转到合成成功界面
     *
     * @param modeCode
     */
    private void jumpToMerge(String modeCode) {
        // Only this jump passes true as the last flag; the in-progress, failed and system-error
        // jumps pass false.
        ActivityJumpUtils.toMergeActivity(this, "step_two", modeCode, true);
    }

    /**
     * 跳转合成中界面
     *
     * @param modeCode
     */
    private void jumpToMergeIng(String modeCode) {
        ActivityJumpUtils.toMergeActivity(this, "step_one", modeCode, false);
    }

    /**
     * 跳转合成失败界面
     *
     * @param modeCode
     */
    private void jumpToMergeFailed(String modeCode) {
        ActivityJumpUtils.toMergeActivity(this, "merge_failed", modeCode, false);
    }

    /**
     * 跳转系统异常界面
     *
     * @param modeCode
     */
    private void jumpToMergeSystemError(String modeCode) {
        ActivityJumpUtils.toMergeActivity(this, "system_error", modeCode, false);
    }

    /**
     * 查询发音人状态错误信息
     *
     * @param message
     */
    @Override
    public void queryStatusFailed(String message) {
        Toaster.showShortToast(this, message);

    }


    /**
     * 获取发音人列表
     *
     * @param cttsTtsInfoList
     */
    @Override
    public void onGetTTSPlayerListSuccess(List<PronunciationPersonInfo> cttsTtsInfoList) {
        // The list reference from the callback is kept as is, and MyAdapter reads it directly. A
        // non-empty list schedules one status query and shows the "already created" hint; an empty
        // list hides the hint.
        mPronunciationPersonInfoList = cttsTtsInfoList;
        if (mPronunciationPersonInfoList.size() > 0) {
            //20秒后查询一次合成状态
            mHandler.postDelayed(mLoopQueruStatus, 20000);
            mTvCreateAlready.setVisibility(View.VISIBLE);
        } else {
            mTvCreateAlready.setVisibility(View.GONE);
        }
        if (myAdapter != null) {
            myAdapter.notifyDataSetChanged();
        }


    }

    @Override
    public void onGetTTSPlayerListFailed(String message) {
        Toaster.showShortToast(this, message);
    }

    @Override
    public void onDeleteSucceed() {
        // After a delete the list is fetched again. That redraws the rows and, if items remain,
        // schedules another status query.
        mTTSchangePresenter.getPronunciationPersonList();
        Toaster.showShortToast(this, "删除成功");
    }

    @Override
    public void onDeleteFailed() {
        Toaster.showShortToast(this, "删除失败");
    }

    @Override
    public void jumpToCantCreateVoice(CttsStatusBean cttsStatusBean, int remianSize) {
        ActivityJumpUtils.toVoiceCreateActivity(this, "bundle_to_over_person", cttsStatusBean, remianSize);
    }
    /**
     * 按条目点击变换模型
     *
     * @param position 当前条目的索引
     */
    private void afterClickItem(int position) {
        //保存发音人modelCode
        SharedPreferencesUtils.setTTSCode(TtsChangeActivity.this, mPronunciationPersonInfoList.get(position).getModeCode());
        // The mode code is saved before the branching, so it is stored on every tap. The status
        // string is parsed as an int and checked in order: a success status in edit mode opens the
        // success screen, and in-progress, failed and system-error statuses open their own screens
        // in either mode. Outside edit mode a success status goes on to the later checks.
        String status = mPronunciationPersonInfoList.get(position).getStatus();
        if (myAdapter != null) {
            if (myAdapter.isEdit() && MergeStatusManger.isMergeSuccess(Integer.parseInt(status))) {
                SharedPreferencesUtils.setTTSName(this, mPronunciationPersonInfoList.get(position).getName());
                jumpToMerge(mPronunciationPersonInfoList.get(position).getModeCode());
            } else if (MergeStatusManger.isMergeing(Integer.parseInt(status))) {
                //跳转到合成中界面
                jumpToMergeIng(mPronunciationPersonInfoList.get(position).getModeCode());
                SharedPreferencesUtils.setTTSName(this, mPronunciationPersonInfoList.get(position).getName());

            } else if (MergeStatusManger.isMergeFaild(Integer.parseInt(status))) {
                //跳转到合成失败界面
                SharedPreferencesUtils.setTTSName(this, mPronunciationPersonInfoList.get(position).getName());
                jumpToMergeFailed(mPronunciationPersonInfoList.get(position).getModeCode());
            } else if (MergeStatusManger.isMergeSystemError(Integer.parseInt(status))) {
                SharedPreferencesUtils.setTTSName(this, mPronunciationPersonInfoList.get(position).getName());
                jumpToMergeSystemError(mPronunciationPersonInfoList.get(position).getModeCode());

            } else {
                img_right.setVisibility(View.GONE);
                text_right.setVisibility(View.VISIBLE);
                // clearCheck must run before select_id is assigned. It fires the radio group
                // listener, which resets select_id to -1 when a button was checked. Example: a
                // tapped row with mode code "7" ends with select_id 7, and the row whose code
                // parses to 7 gets the selected icon.
                mNrgInfo.clearCheck();
                select_id = Integer.parseInt(mPronunciationPersonInfoList.get(position).getModeCode());
                myAdapter.notifyDataSetChanged();
            }
        }
    }


    private void queryCttsStatus() {
        // Reached only from the tag row, through the no-double-click listener.
        mTTSchangePresenter.queryCttsResource();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns currentId rather than select_id, so a selection that was never saved is
        // dropped. Returning false after finish reports the key as not consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("ttsPronouncePersonId", currentId);
            setResult(RESULT_OK, intent);
            leftToRight();
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void receivedMsg(String msg) {

    }

    private void setPronList(int pronPersionId) {
        // Sends the chosen id together with the device udid. The answer comes back to mOkCallBack
        // under the SET_PRON_LIST tag.
        HttpUtils.setPronList(udid, mContext, SET_PRON_LIST, pronPersionId, mOkCallBack);
    }

    private OkHttpUtils.OkCallBack mOkCallBack = new OkHttpUtils.OkCallBack() {

        @Override
        public void onResponse(Object response, Object tag) {
            // Responses with other tags are ignored. An errorCode of 0 confirms the change:
            // currentId takes select_id, the rows are redrawn, and the success popup then closes
            // the screen with the new id.
            if (tag.toString().equals(SET_PRON_LIST)) {
                ResponseCommonBean listBean = JsonParseUtil.json2Object(response.toString(), ResponseCommonBean.class);
                if (listBean != null && listBean.getErrorCode() == 0) {
                    currentId = select_id;
                    myAdapter.notifyDataSetChanged();
                    showResult(getString(R.string.tts_set_success), true);

                } else {
                    // Shows the server's message when the body parsed, and the generic set-failure
                    // text when it did not.
                    if (listBean != null) {
                        Toaster.showShortToast(mContext, listBean.getMessage());
                    } else {
                        Toaster.showShortToast(mContext, getResources().getString(R.string.set_tts_model));
                    }
                }
            }

        }

        @Override
        public void onError(Call call, Response response, Exception error, Object tag) {
            // A request error leaves currentId unchanged, so the back key still returns the old
            // id.
            Toaster.showShortToast(mContext, getResources().getString(R.string.set_tts_model));
        }

        @Override
        public void onBefore(Request request, Object tag) {

        }

        @Override
        public void onAfter(Object tag) {

        }
    };

    private void showResult(String title, boolean isChangeSkill) {
        // The dialog shows the title. The Runnable handed to showResult dismisses it and, when
        // isChangeSkill is true, finishes the screen with currentId as the result.
        PopupWindowUtils.getInstance().showDialog(title, TtsChangeActivity.this);
        PopupWindowUtils.getInstance().showResult(title, new Runnable() {
            @Override
            public void run() {
                PopupWindowUtils.getInstance().dismissDialog();
                //隐藏自己
                if (isChangeSkill) {
                    Intent intent = new Intent();
                    intent.putExtra("ttsPronouncePersonId", currentId);
                    setResult(RESULT_OK, intent);
                    leftToRight();
                    finish();
                }
            }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    leftToRight();
                    finish();
                    break;
                case R.id.img_right://合成编辑
                    img_right.setVisibility(View.GONE);
                    text_right.setVisibility(View.VISIBLE);
                    if (myAdapter != null) {
                        // Edit mode gives every row the unfold icon, and it makes a tap on a
                        // success row open the success screen.
                        myAdapter.setEdit(true);
                    }
                    break;
                case R.id.text_right://完成
                    text_right.setVisibility(View.GONE);
                    img_right.setVisibility(View.VISIBLE);
                    // Only a changed selection goes to the server. An unchanged one shows the
                    // success popup and finishes right away.
                    if (select_id != currentId) {
                        setPronList(select_id);
                    } else {
                        //展示设置结果
                        showResult(getString(R.string.tts_set_success), true);
                    }

                    break;

            }
        }
    };

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // unbind sets the bound views to null. The listener is removed from the presenter created
        // by the most recent onResume.
        ButterKnife.unbind(this);
        mTTSchangePresenter.removeTTSchangeListener(this);
    }


    /**
     * Rows come straight from mPronunciationPersonInfoList, and each row's position serves as its
     * item id. isEdit switches the icon set, and setEdit redraws every row.
     */
    public class MyAdapter extends BaseAdapter {
        private boolean isEdit = false;

        public boolean isEdit() {
            return isEdit;
        }

        public void setEdit(boolean edit) {
            isEdit = edit;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mPronunciationPersonInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            return mPronunciationPersonInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                // Row views are recycled through the ViewHolder stored in the row's tag. For that
                // reason every status branch below sets the name colour, the background, the
                // status label's visibility and the icon's visibility, overriding whatever an
                // earlier row left behind.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_tts_change_item, parent, false);
                holder.heard = convertView.findViewById(R.id.iv_pron_heard);
                holder.selectIcon = convertView.findViewById(R.id.iv_pron_select);
                holder.name = convertView.findViewById(R.id.tv_pron_name);
                holder.grayBg = convertView.findViewById(R.id.view_black_bg);
                holder.tvMegerStatus = convertView.findViewById(R.id.tv_merge_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(mPronunciationPersonInfoList.get(position).getName());

            if (position == 0) {
                holder.heard.setImageResource(R.drawable.icon_face_boy);
            } else {
                holder.heard.setImageResource(R.drawable.icon_face_girl);
            }

            // Mode code "1" draws the boy face, "2" the girl face, and any other code the custom
            // face. This replaces the position-based image set just above.
            if (mPronunciationPersonInfoList.get(position).getModeCode().equals("1")) {
                holder.heard.setImageResource(R.drawable.icon_face_boy);
            } else if (mPronunciationPersonInfoList.get(position).getModeCode().equals("2")) {
                holder.heard.setImageResource(R.drawable.icon_face_girl);
            } else {
                holder.heard.setImageResource(R.drawable.icon_face_customized);
            }

            // Mode codes are parsed as numbers, so a code "2" matches the select_id 2 that the
            // girl button sets. A code that is not numeric makes parseLong throw.
            if (Long.parseLong(mPronunciationPersonInfoList.get(position).getModeCode()) == select_id) {
                holder.selectIcon.setImageResource(R.drawable.device_icon_select2);
            } else {
                holder.selectIcon.setImageResource(R.drawable.device_icon_select1);
            }


            //根据编辑状态展示UI
            if (isEdit) {
                // In edit mode every row shows the unfold icon, whatever the selection.
                holder.selectIcon.setImageResource(R.drawable.icon_unfold);
            } else {
                if (Long.parseLong(mPronunciationPersonInfoList.get(position).getModeCode()) == select_id) {
                    holder.selectIcon.setImageResource(R.drawable.device_icon_select2);
                } else {
                    holder.selectIcon.setImageResource(R.drawable.device_icon_select1);
                }
            }

            //根据状态展示 显示相关UI
            if (MergeStatusManger.isMergeSuccess(Integer.parseInt(mPronunciationPersonInfoList.get(position).getStatus()))) {
                holder.name.setTextColor(getResources().getColor(R.color.color_tts_tag_text_size));
                holder.grayBg.setVisibility(View.GONE);
                holder.tvMegerStatus.setVisibility(View.GONE);
                holder.selectIcon.setVisibility(View.VISIBLE);
            } else if (MergeStatusManger.isMergeing(Integer.parseInt(mPronunciationPersonInfoList.get(position).getStatus()))) {
                holder.name.setTextColor(getResources().getColor(R.color.color_text_light_gray));
                holder.grayBg.setVisibility(View.VISIBLE);
                holder.tvMegerStatus.setVisibility(View.VISIBLE);
                holder.tvMegerStatus.setTextColor(getResources().getColor(R.color.color_tts_merge_ing));
                holder.tvMegerStatus.setText(R.string.tts_merge_ing);
                holder.selectIcon.setVisibility(View.GONE);
            } else {
                holder.tvMegerStatus.setTextColor(getResources().getColor(R.color.colot_tts_merge_failed));
                holder.name.setTextColor(getResources().getColor(R.color.color_text_light_gray));
                holder.grayBg.setVisibility(View.VISIBLE);
                holder.tvMegerStatus.setVisibility(View.VISIBLE);
                holder.tvMegerStatus.setText(R.string.tts_merge_failed);
                holder.selectIcon.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Holds the views of one list row, kept in the row's tag so they are looked up only once per
     * row view.
     */
    class ViewHolder {
        ImageView heard;
        ImageView selectIcon;
        CircleImageView grayBg;
        TextView name;
        TextView tvMegerStatus;
    }

    /**
     * 长按弹出删除界面
     */
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning true consumes the long press, so the row's click handler does not also
            // run.
            showDialog(position, view);

            return true;
        }
    };

    /**
     * 单击点击事件
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            afterClickItem(position);
        }
    };

    /**
     * 显示popupwindows
     *
     * @param position
     * @param v
     */
    private void showDialog(final int position, View v) {
        // Popup for deleting the long-pressed row; the position is captured when the press
        // happens.
        @SuppressLint("InflateParams") View contentView = LayoutInflater.from(this).inflate(R.layout.pop_delete_item, null);
        final PopupWindow dialog = new PopupWindow(contentView);

        TextView tvDelete = contentView.findViewById(R.id.tv_delete);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPronunciationPersonInfoList != null) {
                    // Deletion is done by the row's mode code. Success reloads the list in
                    // onDeleteSucceed.
                    mTTSchangePresenter.deleteTTSPlayer(mPronunciationPersonInfoList.get(position).getModeCode());
                }
                dialog.dismiss();
            }
        });

        // Touches that the delete text does not take close the popup.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //隐藏
                dialog.dismiss();
                return true;
            }
        });
        int[] location = new int[2];
        // With Gravity.CENTER, showAtLocation treats x and y as offsets from the window centre. y
        // is moved up by five row heights plus 5 dp. Example: a row at screen y 900 that is 120 px
        // tall gives 900 - 600 - dip2px(5).
        v.getLocationOnScreen(location);
        int x = location[0];//左边距
        int y = location[1];//顶部边距

        dialog.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setTouchable(true);// 设置可触摸
        dialog.setFocusable(true);// 设置获得焦点
        dialog.setOutsideTouchable(true);// 设置点击窗口外可消失
        dialog.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));// 设置背景透明

        //设置可以显示在任意位置
        dialog.showAtLocation(v, Gravity.CENTER, x, y - v.getHeight() * 5 - Utils.dip2px(this, 5));

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Leaving the screen exits edit mode and restores the edit icon. It also removes the
        // pending status query and any queued LOOP_REUEST message so that none runs while paused;
        // onResume reloads the list, which posts the query again when there are items.
        img_right.setVisibility(View.VISIBLE);
        text_right.setVisibility(View.GONE);
        if (myAdapter != null) {
            myAdapter.setEdit(false);
        }
        if (mHandler != null) {
            Log.d(TAG, "removeCallbacksAndMessages");
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
