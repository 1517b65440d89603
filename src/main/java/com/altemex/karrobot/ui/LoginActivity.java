/*
 * Shows a login screen over a looping video, enables the login button only when the input is long
 * enough, and runs a chain of HTTP requests that ends with saved credentials and a move to the
 * home screen. One OkCallBack receives every request and tells them apart by the string tag each
 * request was sent with. A successful login returns a flush token, which is traded for an access
 * token, which is then used to fetch an account record. That record's success branch saves the
 * tokens and account details, asks for user info, and shows a success result whose action opens
 * HomeActivity. Tokens and the phone number wait in fields between these asynchronous steps, and
 * onDestroy cancels most pending tags and releases the player.
 */
package com.altemex.karrobot.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.model.BaseResponseBean;
import com.altemex.karrobot.model.KarAccountBean;
import com.altemex.karrobot.model.ResponseBean;
import com.altemex.karrobot.model.UserInfo;
import com.altemex.karrobot.model.UserInfoBean;
import com.altemex.karrobot.model.ZoneDescriptionModel;
import com.altemex.karrobot.util.EasemobHelper;
import com.altemex.karrobot.util.JsonParseUtil;
import com.altemex.karrobot.util.PopupWindowUtils;
import com.altemex.karrobot.util.Toaster;
import com.altemex.karrobot.util.UserInfoUtils;
import com.altemex.karrobot.util.Utils;
import com.altemex.unikar.karlibrary.okhttp.HttpUtils;
import com.altemex.unikar.karlibrary.okhttp.OkHttpUtils;
import com.altemex.unikar.karlibrary.util.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One instance serves as the click listener for most of the screen's views and as the callback for
 * the video surface, so onClick and the surface methods below all run on this activity.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, SurfaceHolder.Callback {
    private TextView text_regist_account;
    private TextView text_reset_password;
    private EditText edit_account;
    private EditText edit_password;
    private Button btn_login;
    private ImageView btn_delete;
    private ImageView btn_show_passwd;
    FrameLayout father;

    private SharedPreferences preferences;
    private final static String TAG = "LoginActivity";
    private TextView close;
    private LinearLayout llContent;
    private CheckBox checkbox;
    private TextView privacyPolicyContent;
    private TextView privacyPolicy;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The login layout is inflated without a parent and added to the rl_body container with
        // match-parent sizes, so it fills the area below the title bar.
        View rootView = getLayoutInflater().inflate(R.layout.activity_login, null);
        ((RelativeLayout) findViewById(R.id.rl_body)).addView(rootView,
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        setTitle(getString(com.hyphenate.easeui.R.string.login));
        findViewById(R.id.btn_back).setVisibility(View.GONE);
        findViewById(R.id.rl_right).setVisibility(View.VISIBLE);
        // preferences must be assigned before initView runs, because initView reads the saved
        // "phone_num" from it to prefill the account field.
        preferences = getSharedPreferences("karrobot_shared", Context.MODE_PRIVATE);
        // This only registers the surface callback; the video itself starts later, in
        // surfaceChanged.
        playSplashVideo();
        // Set explicitly to "86", which matches the first entry that initZoneDescription adds to
        // the list.
        zone_description = "86";
        initZoneDescription();
        initView();
    }

    private void playSplashVideo() {
        SurfaceView surfaceView = (SurfaceView) this.findViewById(R.id.surface);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Fixes the surface buffer at 320 by 220 pixels, whatever the size of the view on screen.
        surfaceHolder.setFixedSize(320, 220);
        //设置Surface不维护自己的缓冲区，而是等待屏幕的渲染引擎将内容推送到用户面前
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void receivedMsg(String m) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Playback starts here rather than in surfaceCreated because the surface has a usable size
     * once this is called, and it is called at least once after creation.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // A surface that changes again replaces the player it started before.
        closePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        player.setDisplay(surfaceHolder);
        // Looping keeps the background video playing for as long as the screen is shown.
        player.setLooping(true);

        try {
            // The video is read from the app's assets. The descriptor can be closed in the finally
            // block once setDataSource has returned, because the player keeps the offset and
            // length it was given.
            AssetFileDescriptor afd = getAssets().openFd("vio_login_960.mp4");
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
            } finally {
                afd.close();
            }
            // prepare is synchronous, so the start call below runs on a player that is already
            // prepared whenever no exception was thrown.
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        player.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling by tag stops these requests from reaching okCallBack after the activity is
        // gone, where the callback would touch destroyed views and dialogs.
        OkHttpUtils.getInstance().cancelTag(LOGINREQUEST);
        OkHttpUtils.getInstance().cancelTag(GETTOKENREQUEST);
        OkHttpUtils.getInstance().cancelTag(GETKAR);
        OkHttpUtils.getInstance().cancelTag(QUERYKAR);
        // The player is released here as well as in surfaceChanged, because surfaceDestroyed does
        // nothing.
        closePlayer();
    }

    /**
     * Adds two zone entries in a fixed order, codes "86" and "886". Each call appends again, so
     * calling this twice would duplicate both entries.
     */
    private void initZoneDescription() {
        ZoneDescriptionModel zoneDescriptionModel = new ZoneDescriptionModel();
        zoneDescriptionModel.setCode("86");
        zoneDescriptionModel.setName("中国大陆");
        zoneDescriptionModelList.add(zoneDescriptionModel);
        ZoneDescriptionModel zoneDescriptionModel1 = new ZoneDescriptionModel();
        zoneDescriptionModel1.setCode("886");
        zoneDescriptionModel1.setName("中国台湾");
        zoneDescriptionModelList.add(zoneDescriptionModel1);
    }

    public void initView() {
        findViewById(R.id.img_right).setVisibility(View.VISIBLE);
        findViewById(R.id.img_right).setOnClickListener(this);
        ((ImageView) findViewById(R.id.img_right)).setImageResource(R.drawable.icon_wifi);
        // This checkbox is the privacy-consent box that onClick checks before it lets a login go
        // ahead.
        checkbox = findViewById(com.hyphenate.easeui.R.id.checkbox);

        privacyPolicy = findViewById(R.id.privacy_policy);
        // llContent is assigned a few lines below, but this listener reads it only when clicked,
        // and by then it has been set.
        privacyPolicy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                llContent.setVisibility(View.VISIBLE);
            }
        });

        llContent = findViewById(R.id.ll_content);
        close = findViewById(com.hyphenate.easeui.R.id.close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                llContent.setVisibility(View.GONE);
            }
        });

        privacyPolicyContent = findViewById(R.id.privacy_policy_content);
        privacyPolicyContent.setText("本软件尊重并保护所有使用服务用户的个人隐私权。为了给您提供更准确、更有个性化的服务，本软件会按照本隐私权政策的规定使用和披露您的个人信息。但本软件将以高度的勤勉、审慎义务对待这些信息。\n" +
                "除本隐私权政策另有规定外，在未征得您事先许可的情况下，本软件不会将这些信息对外披露或向第三方提供。本软件会不时更新本隐私权政策。\n" +
                "您在同意本软件服务使用协议之时，即视为您已经同意本隐私权政策全部内容。本隐私权政策属于本软件服务使用协议不可分割的一部分。\n" +
                "1. 我们如何搜集您的信息？\n" +
                "我们提供服务时，可能会收集、储存和使用下列信息：\n" +
                "1.1 您提供的信息\n" +
                "(1)您在注册账户或使用我们的服务时，向我们提供的相关个人信息，例如您的电子电话号码等信息。如果您想充分使用我们提供的各种分享功能，可能还需要创建公开显示的个人资料，其中可能会包含您的姓名和照片。\n" +
                "(2)您通过我们的服务向其他方提供的共享信息，以及您使用我们的服务时上传、提交、存储、发送或接收的信息。\n" +
                "1.2 您在使用服务过程中，我们获取的信息\n" +
                "我们会收集您使用的服务以及使用方式的信息，此类信息包括：\n" +
                "(1)设备信息：我们会收集设备专用的信息，例如您的硬件型号、操作系统信息、移动设备版本、设备识别码、屏幕分辨率等信息。\n" +
                "(2)日志信息\n" +
                "A.设备或软件信息，例如您的移动设备或用于接入我们服务的其他程序所提供的配置信息、您的IP地址和移动设备所用的版本和设备识别码；\n" +
                "B.在使用我们服务时搜索或浏览的信息，例如您使用的网页搜索词语、访问的社交媒体页面URL地址，以及您在使用我们服务时浏览或要求提供的其他信息和内容详情；\n" +
                "(3)IP地址\n" +
                "A. 有关您曾使用的移动应用（APP）和其他软件的信息，以及您曾经使用该等移动应用和软件的信息；\n" +
                "B. 您通过我们的服务分享的内容所包含的信息（元数据），例如拍摄或上传的共享照片或录像的日期、时间或地点等。\n" +
                "2. 我们如何使用您的信息\n" +
                "我们可能将上述收集的信息用作以下用途：\n" +
                "(1)向您提供服务；\n" +
                "(2)在我们提供服务时，用于身份验证、客户服务、安全防范、存档和备份用途，确保我们向您提供的产品和服务的安全性；\n" +
                "(3)帮助我们设计新服务，改善我们现有服务；\n" +
                "(4)使我们更加了解您如何接入和使用我们的服务，从而针对性地回应您的个性化需求，例如语言设定、位置设定、个性化的帮助服务和指示，或对您和其他用户作出其他方面的回应；\n" +
                "(5)向您提供与您更加相关的广告以替代普遍投放的广告；\n" +
                "(6)执行软件验证、升级服务；\n" +
                "(7)应用户特殊要求而提供特定服务时，需要将信息提供给我们的关联公司、第三方或其他用户；\n" +
                "(8)其他有利于用户和App运营者利益且不违反任何强制性法律法规的情况。\n" +
                "(9)让您参与有关我们产品和服务的调查\n" +
                "3. 我们承诺\n" +
                "(1)我们不会根据敏感类别（例如种族、宗教、性取向或健康状况）向您展示个性化广告；\n" +
                "(2)我们不会与广告主分享可用于识别您个人身份的信息，例如您的姓名（除非经您授权同意）；\n" +
                "(3)在任何时候、任何情况下都不会向任何第三方出售您的个人信息，我们只会在法律允许的范围内使用根据本协议获得的信息。我们会制定严格的政策保护您的个人信息，除非事先获得您的授权或本声明另有规定之外，不会将您的这些信息对外公开或向第三方提供。\n" +
                "4. 我们不会将您的个人信息转移或披露给任何非关联的第三方，除非：\n" +
                "(1)相关法律法规、法律程序、政府机关的强制性要求；\n" +
                "(2)为完成合并、分立、收购或资产转让而转移；\n" +
                "(3)事先获得您的授权；\n" +
                "(4)您使用共享功能；\n" +
                "(5)以学术研究或公共利益为目的；\n" +
                "(6)在法律法规和政策允许的范围内，为提升用户体验和提供个性化的推广服务；\n" +
                "(7)我们认为必要且不违反法律强制性规定的其他情形。\n" +
                "5.除非经过您的同意，否则我们不会向任何人提供您的敏感个人信息。\n" +
                "6.信息存储和交换\n" +
                "本软件收集的有关您的信息和资料将保存在本软件及（或）其关联公司的服务器上，这些信息和资料可能传送至您所在国家、地区或本软件收集信息和资料所在地的境外并在境外被访问、存储和展示。\n" +
                "7.我们如何保护您的个人信息\n" +
                "我们制定了严格的信息管理政策，配备专业的技术团队，采取了一系列合理的预防措施，以保护您的个人信息不会遭受未经授权的浏览、披露、滥用、变更、破坏以及损失，\n" +
                "8.您分享的信息\n" +
                "我们会提供网络服务，您在使用这一类型服务时，您所上传或发布的信息、您对他人上传或发布的信息作出的回应，以及与这些信息有关的日志信息等，只要您不删除这些信息，它们会一直留存在公共领域，并被使用我们服务的其他用户分享、浏览。\n" +
                "即使您删除这些信息，有关信息仍可能由其他用户或不受我们控制的非关联第三方独立地缓存、复制或储存，或由其他用户或第三方在公共领域保存。\n" +
                "请您谨慎考虑通过我们的服务上传、发布和交流的信息内容。\n" +
                "9.本政策的更新\n" +
                "我们可能会不定期修改、更新本隐私政策，有关隐私政策的更新，我们会在网页以及App中以通知公告等形式发布，您可以访问网页以及App查询最新版本的隐私政策。");

        // father is the background container; a tap on it hides the soft keyboard through onClick.
        father = (FrameLayout) this.findViewById(R.id.father);
        father.setOnClickListener(this);

        edit_account = (EditText) this.findViewById(R.id.edit_account);
        edit_password = (EditText) this.findViewById(R.id.edit_password);
        btn_delete = (ImageView) this.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(this);
        btn_show_passwd = (ImageView) this.findViewById(R.id.btn_show_passwd);
        btn_show_passwd.setOnClickListener(this);
        text_regist_account = (TextView) this.findViewById(R.id.text_regist_account);
        text_regist_account.setOnClickListener(this);
        text_reset_password = (TextView) this.findViewById(R.id.text_reset_password);
        text_reset_password.setOnClickListener(this);
        btn_login = (Button) this.findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        // The button starts disabled; only checkInputState, which the text watchers call, turns it
        // on.
        btn_login.setEnabled(false);

        // An empty default means nothing is prefilled on first use. Once a login reaches the
        // GETKAR success branch, the number is saved and reappears here, and focus moves to the
        // password field.
        String phone_num = preferences.getString("phone_num", "");
        if (!TextUtils.isEmpty(phone_num)) {
            edit_account.setText(phone_num);
            btn_delete.setVisibility(View.VISIBLE);
            edit_password.requestFocus();
        }

        edit_account.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // Each edit rechecks whether login is allowed. The clear icon is shown only while the
            // account field has text.
            public void afterTextChanged(Editable s) {
                checkInputState();
                if (s.length() > 0) {
                    btn_delete.setVisibility(View.VISIBLE);
                } else {
                    btn_delete.setVisibility(View.GONE);
                }
            }
        });
        edit_password.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // The show-password icon is shown only while the password field has text.
            public void afterTextChanged(Editable s) {
                checkInputState();
                if (s.length() > 0) {
                    btn_show_passwd.setVisibility(View.VISIBLE);
                } else {
                    btn_show_passwd.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // A plain Intent is created for the reset-password case, which fills it in with setClass.
        // The register case replaces it with a new Intent.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.btn_show_passwd:
                // The field compares against the shared singleton, so matching
                // HideReturnsTransformationMethod means the password is currently visible and is
                // hidden again. Either branch puts the cursor back at the end of the text.
                if (edit_password.getTransformationMethod() == HideReturnsTransformationMethod.getInstance()) {
                    btn_show_passwd.setSelected(false);
                    edit_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    edit_password.setSelection(edit_password.getText().toString().length());
                } else {
                    btn_show_passwd.setSelected(true);
                    edit_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    edit_password.setSelection(edit_password.getText().toString().length());
                }
                break;
            case R.id.father:
                hideKeyboard();
                break;
            case R.id.btn_login:
                Utils.hideInput(LoginActivity.this);
                // Both values are trimmed before use. The trimmed account is saved under "account"
                // before any check runs, so an empty value is saved too.
                String phone_num = edit_account.getText().toString().trim();
                String password = edit_password.getText().toString().trim();
                SharedPreferencesHelper.getInstance(getApplicationContext(), "karrobot_shared").
                        saveStringValue("account", phone_num);
                // The password is not checked here; the button cannot be pressed until
                // checkInputState has seen at least 6 characters.
                if (TextUtils.isEmpty(phone_num)) {
                    Toaster.showShortToast(LoginActivity.this, R.string.phone_num_wrong);
                    return;
                }
                if (!checkbox.isChecked()) {
                    Toast.makeText(LoginActivity.this, "请先阅读并勾选同意隐私政策", Toast.LENGTH_LONG).show();
                    return;
                }
                // Starts the request chain; the rest of the flow happens inside okCallBack.
                login(phone_num, password);
                hideKeyboard();
                break;
            case R.id.text_regist_account:
                // Registration replaces this screen: it is finished after the new activity starts.
                intent = new Intent(LoginActivity.this, RegistAccountActivity.class);
                this.startActivity(intent);
                finish();
                rightToLeft();
                break;
            case R.id.btn_delete:
                edit_account.setText("");
                break;
            // Password reset keeps this screen underneath. It passes type 0 and the current
            // account, and onActivityResult clears the password when the user comes back.
            case R.id.text_reset_password:
                phone_num = edit_account.getText().toString().trim();
                intent.setClass(LoginActivity.this, ResetPasswordActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("phone_num", phone_num);
                startActivityForResult(intent, 1000);
                rightToLeft();
                break;
            case R.id.img_right:
                LoginActivity.this.startActivity(new Intent(LoginActivity.this, ConnectNetworkFirstStepActivity.class));
                rightToLeft();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        edit_password.setText("");
    }

    /**
     * Returns without doing anything when no view has focus, because the focused view's window
     * token is what the keyboard is hidden from. HIDE_NOT_ALWAYS leaves alone a keyboard the user
     * opened on purpose.
     */
    @Override
    public void hideKeyboard() {
        try {
            View v = getCurrentFocus();
            if (null == v) {
                return;
            }
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        super.onBackPressed();
    }

    /**
     * Tags attached to each request. okCallBack uses them to tell responses apart, and onDestroy
     * uses them to cancel requests.
     */
    private final String LOGINREQUEST = "login_request";
    private final String GETTOKENREQUEST = "get_token_request";
    private final String GETKAR = "get_kar";
    private final String GETUSERINFO = "get_user_info";
    private final String QUERYKAR = "query_kar";
    /**
     * These three fields carry the tokens and the access token's expiry time between steps of the
     * login chain. They are persisted only in the GETKAR success branch.
     */
    private String key_flush_token;
    private String key_access_token;
    private long key_access_token_time_stamp;
    private SurfaceHolder surfaceHolder;
    /**
     * The number that login was called with. It is kept in a field because getKar and the GETKAR
     * branch use it after the earlier responses arrive.
     */
    private String phone_num;
    /**
     * Created in surfaceChanged and set back to null by closePlayer, so null means no player is
     * currently held.
     */
    MediaPlayer player;
    private String zone_description = "86";
    private List<ZoneDescriptionModel> zoneDescriptionModelList = new ArrayList<>();

    /**
     * Records the number, then sends the login request with the LOGINREQUEST tag. onBefore shows
     * the progress dialog for this tag only.
     */
    private void login(final String phone_num, String password) {
        this.phone_num = phone_num;
        HttpUtils.login(this, LOGINREQUEST, phone_num, password, okCallBack);
    }

    /**
     * Second step of the chain, called from the LOGINREQUEST success branch with the flush token
     * the server returned.
     */
    private void getAccessToken(final String flushToken) {
        HttpUtils.getAccessToken(flushToken,this,GETTOKENREQUEST,okCallBack);
    }

    /**
     * Third step of the chain. It sends the access token together with the number stored by login.
     */
    private void getKar(final String accessToken) {
        HttpUtils.getKar(accessToken, phone_num,this,GETKAR,okCallBack);
    }

    /**
     * Sent with the QUERYKAR tag, which onDestroy cancels. okCallBack has no response branch for
     * this tag.
     */
    private void queryKar(final String access_token) {
        HttpUtils.queryKar(access_token, this,QUERYKAR,okCallBack);
    }

    /**
     * Sent from the GETKAR success branch; its response only stores the first user-info entry.
     */
    private void getUserInfo() {
        HttpUtils.getUserInfo(this,GETUSERINFO,okCallBack);
    }

    /**
     * Enables login only when the account has at least 7 characters and the password at least 6.
     * For example, "1380000" with "abc12" stays disabled because the password has 5 characters,
     * and adding one more character enables the button.
     */
    public void checkInputState() {
        boolean isPhoneNum = false;
        boolean isPassword = false;
        if (!TextUtils.isEmpty(edit_account.getText().toString())) {
            if (edit_account.getText().length() >= 7) {
                isPhoneNum = true;
            }
        }
        if (!TextUtils.isEmpty(edit_password.getText().toString())) {
            if (edit_password.getText().length() >= 6) {
                isPassword = true;
            }
        }
        if (isPhoneNum && isPassword) {
            btn_login.setEnabled(true);
        } else {
            btn_login.setEnabled(false);
        }
    }

    /**
     * Shared by every request in this activity. The progress dialog opened for the login request
     * stays up through the whole chain and is dismissed by whichever step fails, or by the success
     * action.
     */
    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {
        @Override
        public void onBefore(Request request, Object id) {
            Log.i("TAG", "loginLog  onBefore:" + id.toString());
            if (id.toString().equals(LOGINREQUEST)) {
                PopupWindowUtils.getInstance().showDialog(getString(R.string.logining), LoginActivity.this);
            }

        }

        @Override
        public void onAfter(Object id) {
            Log.i("TAG", "loginLog onAfter:" + id.toString());
        }

        @Override
        public void onError(Call call, Response response, Exception e, Object id) {
            // Errors on the first three steps close the dialog. A GETUSERINFO error leaves it
            // alone, because by then the success result has already been shown.
            Log.i("TAG", "loginLog onError:" + id.toString());
            if (id.toString().equals(LOGINREQUEST)) {
                PopupWindowUtils.getInstance().dismissDialog();
            } else if (id.toString().equals(GETTOKENREQUEST)) {
                PopupWindowUtils.getInstance().dismissDialog();
            } else if (id.toString().equals(GETKAR)) {
                PopupWindowUtils.getInstance().dismissDialog();
            }

        }

        @Override
        public void onResponse(Object response, Object id) {
            Log.i("TAG", "loginLog onResponse:" + id.toString());
            if (response != null) {
                Log.i("TAG", "onResponse:" + id.toString());
                if (id.toString().equals(LOGINREQUEST)) {
                    ResponseBean bean = JsonParseUtil.json2Object(response.toString(),
                            ResponseBean.class);
                    // Return code "0000" means success. The flush token is kept in a field until
                    // the GETKAR step saves it.
                    if (bean != null && bean.getReturnCode().equals("0000")) {
                        key_flush_token = bean.getResult().getFlushToken();
                        getAccessToken(bean.getResult().getFlushToken());
                    } else {
                        PopupWindowUtils.getInstance().dismissDialog();
                        showMessage(bean);
                    }
                } else if (id.toString().equals(GETTOKENREQUEST)) {
                    ResponseBean bean = JsonParseUtil.json2Object(response.toString(),
                            ResponseBean.class);
                    if (bean != null && bean.getReturnCode().equals("0000")) {
                        key_access_token = bean.getResult().getAccessToken();
                        // Converts the server's validity period from seconds to an absolute time
                        // in milliseconds. For example, a valid time of 7200 gives the current
                        // time plus 7,200,000 ms, which is saved later under
                        // "flushToken_timestamp".
                        key_access_token_time_stamp = System.currentTimeMillis() + 1000L * bean.getResult().getValidTime();
                        getKar(bean.getResult().getAccessToken());
                    } else {
                        PopupWindowUtils.getInstance().dismissDialog();
                        showMessage(bean);
                    }
                } else if (id.toString().equals(GETKAR)) {
                    KarAccountBean bean = JsonParseUtil.json2Object(response.toString(),
                            KarAccountBean.class);
                    if (bean != null) {
                        // Only an err value of 0 counts as success here. Any other value closes
                        // the dialog without showing a message.
                        if (bean.getErr() == 0) {
                            // When the account differs from the last one saved, the stored device
                            // id and device app key are cleared, so values saved for another
                            // account are not carried over.
                            if(!SharedPreferencesHelper.getLastKarAccount(LoginActivity.this).equals(String.valueOf(bean.getAccount()))){
                                SharedPreferencesHelper.setLastKarAccount(LoginActivity.this,String.valueOf(bean.getAccount()));
                                SharedPreferencesHelper.setUdId(LoginActivity.this,"");
                                SharedPreferencesHelper.setDeviceAppkey(LoginActivity.this,"");
                            }
                            // The flush token, its timestamp and the phone number go into the
                            // "karrobot_shared" file through this editor. The access token and
                            // account id go through SharedPreferencesHelper. commit writes
                            // synchronously before the next request is sent.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putLong("flushToken_timestamp", key_access_token_time_stamp);
                            editor.putString("flushToken", key_flush_token);
                            SharedPreferencesHelper.setAccessToken(LoginActivity.this, key_access_token);
                            SharedPreferencesHelper.setAccountId(LoginActivity.this,String.valueOf(bean.getAccount()));
                            editor.putString("phone_num", phone_num);
                            editor.commit();
                            getUserInfo();

                            // The dialog stays open until showResult runs this action. The action
                            // then opens HomeActivity and finishes the login screen.
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    PopupWindowUtils.getInstance().dismissDialog();
                                    Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                    startActivity(intent);
                                    finish();
                                    rightToLeft();
                                }
                            };
                            PopupWindowUtils.getInstance().showResult(getString(R.string.login_succ), r);
                            // Registers the account number with the messaging helper right after
                            // the success result is shown.
                            EasemobHelper.getInstance().registEasemobAccount(LoginActivity.this, String.valueOf(bean.getAccount()));
                        } else {
                            PopupWindowUtils.getInstance().dismissDialog();
                        }
                    } else {
                        PopupWindowUtils.getInstance().dismissDialog();
                        Toaster.showShortToast(LoginActivity.this, "请求失败");
                    }
                } else if (id.toString().equals(GETUSERINFO)) {
                    UserInfoBean userInfoBean= JsonParseUtil.json2Object(response.toString(),UserInfoBean.class);
                    // Responses with a null or empty user list are ignored. Otherwise only the
                    // first entry is stored.
                    if(userInfoBean!=null&&userInfoBean.getUserInfo()!=null&&userInfoBean.getUserInfo().size()>0){
                        UserInfo bean = userInfoBean.getUserInfo().get(0);
                        UserInfoUtils.setUserInfo(LoginActivity.this,bean);
                    }
                }

            } else {
                // A null response for any tag closes the dialog, which ends whatever step of the
                // chain was running.
                PopupWindowUtils.getInstance().dismissDialog();
            }
        }
    };

    /**
     * Takes the parsed response as a BaseResponseBean. A null bean shows a generic failure toast;
     * otherwise the server's own message is shown.
     */
    private void showMessage(Object object) {
        BaseResponseBean errorModel = (BaseResponseBean) object;
        if (errorModel == null) {
            Toaster.showShortToast(LoginActivity.this, "请求失败");
            return;
        }
        Toaster.showShortToast(LoginActivity.this, errorModel.getMessage());
    }

    /**
     * Called both before a new player is created and on destroy. Any exception from the player is
     * swallowed, so teardown never throws.
     */
    private void closePlayer() {
        Log.d(TAG, "closePlayer");
        try {
            // The player is stopped while it is playing, and released either way.
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
                player = null;
            }
        } catch (Exception e) {

        }
    }

    private void showZoneDescription(final boolean isBack) {


    }


}
