/*
 * Sends signed requests to a remote text-to-speech customization service and passes each
 * asynchronous result back to the caller's callback. Most public methods read the device id,
 * device app key and account id from preferences, build a TCL, sign an ordered list of values, and
 * post {tcl, data} as JSON in a single form field. Each call also stores its callback in a field
 * for that operation and tags the request. The shared mCallBack then uses the tag to pick that
 * field and a parser that turns the JSON into a typed result. oralEvaluate instead sends an
 * unsigned multipart request with headers to a caller-given URL, and getAuditionStream writes the
 * returned audio to a fixed file on external storage.
 */
package com.altemex.unikar.karlibrary.network;

import android.content.Context;
import android.os.Environment;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.altemex.unikar.karlibrary.model.AuditionInfo;
import com.altemex.unikar.karlibrary.model.CttsTaskInfo;
import com.altemex.unikar.karlibrary.model.KarResponseInfo;
import com.altemex.unikar.karlibrary.model.OralEvaluaterResponse;
import com.altemex.unikar.karlibrary.model.PronunciationListInfo;
import com.altemex.unikar.karlibrary.model.PronunciationPersonInfo;
import com.altemex.unikar.karlibrary.model.TCL;
import com.altemex.unikar.karlibrary.model.TtsTaskStatus;
import com.altemex.unikar.karlibrary.model.tts.CttsStatusBean;
import com.altemex.unikar.karlibrary.okhttp.OkHttpUtils;
import com.altemex.unikar.karlibrary.util.JsonParseUtil;
import com.altemex.unikar.karlibrary.util.JsonTool;
import com.altemex.unikar.karlibrary.util.SharedPreferencesHelper;
import com.altemex.unikar.karlibrary.util.SignatureUtil;
import com.altemex.unikar.karlibrary.util.StringByteUtils;
import com.altemex.unikar.karlibrary.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * TTS相关接口功能管理类
 */
public class KarTtsManager implements TtsManager {

    private static final String TAG = "KarTtsManager";
    /**
     * Appended to the external storage root to form the single file that getAuditionStream results
     * are written to, so each new audition overwrites the previous one.
     */
    private static final String relativePath = "/temp.mp3";
    private Context mContext;

    /**
     * Each field holds the callback passed to the most recent call of one operation, and mCallBack
     * reads it when a result with that operation's tag arrives. A second call of the same
     * operation before the first returns replaces the field, so only the latest callback receives
     * results.
     */
    private CommonCallback mUpdateCallback;
    private PronunciationListCallback mGetListCallback;
    private HttpCallback mHttpCallback;
    private HttpCallback mDeleteTTSPlayerCallback;
    private CreateTaskCallback mCreateTaskCallback;
    private CommonCallback mUpLoadAudioCallback;
    private CommonCallback mStartTtsTaskCallback;
    private CommonCallback mCancelTtsTaskCallback;
    private TaskStatusCallback mQueryTaskStatusCallback;
    private ResourceTextCallback mQueryResourceTextCallback;
    private OralEvaluateCallback mOralEvaluateCallback;
    private AuditionInfoCallback mAuditionInfoCallback;
    private GetAuditionStreamCallback mGetAuditionStreamCallback;
    private CommonCallback mUserFeedbackCallback;
    private CommonCallback mCttsStatusCallback;

    /**
     * Request tags passed to OkHttpUtils and handed back to mCallBack, whose switches compare them
     * by string value to choose a callback and a parser. Each value must be distinct, and any new
     * operation needs a case in both onError and onResponse.
     */
    private static final String TAG_GET_PRONUNCIATION_PERSON_LIST = "getPronunciationPersonList";
    private static final String TAG_UPDATE_PRONUNCIATION_PERSON = "updatePronunciationPerson";
    private static final String TAG_DELETE_TTS_PLAYER = "delete_tts_player";

    private static final String TAG_CREATE_TTS_TASK = "createTtsTask";
    private static final String TAG_UPLOAD_AUDIO_RESOURCE = "uploadAudioResource";
    private static final String TAG_START_TTS_TASK = "startTtsTask";
    private static final String TAG_CANCEL_TTS_TASK = "cancelTtsTask";
    private static final String TAG_QUERY_TTS_TASK_STATUS = "queryTtsTaskStatus";
    private static final String TAG_QUERY_RESOURCE_TEXT = "queryResourceText";
    private static final String TAG_ORAL_EVALUATE = "oralEvaluate";
    private static final String TAG_GET_AUDITION_INFO = "getAuditionInfo";
    private static final String TAG_GET_AUDITION_STREAM = "getAuditionStream";
    private static final String TAG_USER_FEEDBACK = "userFeedback";
    private static final String TAG_QUERY_CTTS_RESOURCE_STATUS = "queryCttsResourceStatus";

    /**
     * The context is kept for preference reads, TCL construction and every OkHttpUtils call, so it
     * must outlive any request still in flight.
     */
    public KarTtsManager(Context context) {
        this.mContext = context;
    }

    /**
     * Requests the list of pronunciation persons for the current account. The signature covers
     * udid, dAppKey and karAccount in that order, and the result goes through parseResponseList to
     * mGetListCallback.
     */
    @Override
    public void getPronunciationPersonList(PronunciationListCallback callback) {
        mGetListCallback = callback;
        String udid = SharedPreferencesHelper.getUdId(mContext);
        String dAppKey = SharedPreferencesHelper.getDeviceAppkey(mContext);
        String karAccount = SharedPreferencesHelper.getAccountId(mContext);
        TCL tcl = Utils.constructionTcl(mContext);
        List<String> signParamList = new ArrayList<String>();
        signParamList.add(udid);
        signParamList.add(dAppKey);
        signParamList.add(karAccount);
        // SignatureUtil derives the signature from the TCL and the listed values in list order.
        // Changing the order or the set of values changes the signature, whatever order the data
        // map uses.
        String signature = SignatureUtil.getSignature(tcl, signParamList);
        // The signature has to be stored on the TCL before serialization so that it is included in
        // the JSON body.
        tcl.setSignature(signature);
        ArrayMap<String, String> data = new ArrayMap<String, String>();
        data.put("udid", udid);
        data.put("dAppkey", dAppKey);
        data.put("karAccount", karAccount);
        // Left as a raw ArrayMap so that it can hold both the TCL object and the string map under
        // one JSON object.
        ArrayMap postData = new ArrayMap();
        postData.put("tcl", tcl);
        postData.put("data", data);
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        // The whole request body is this one form field, whose value is the JSON text {"tcl":...,
        // "data":...}.
        params.put("reportJsonStr", JsonParseUtil.object2Json(postData));
        // The call returns at once, and the outcome reaches mCallBack tagged with
        // TAG_GET_PRONUNCIATION_PERSON_LIST.
        OkHttpUtils.getInstance().postAsyn(mContext, TAG_GET_PRONUNCIATION_PERSON_LIST,
                "http://tts-api.example/csc/v2/pronounce/getPronPersonList", params, mCallBack);
    }

    /**
     * Updates a pronunciation person's name, mode code, pitch, speed and volume. Here the signed
     * order (account, name, modeCode, pitch, speed, volume, type, dAppKey, udid) differs from the
     * order used by the other methods.
     */
    @Override
    public void updatePronunciationPerson(PronunciationPersonInfo person, CommonCallback callback) {
        mUpdateCallback = callback;
        String udid = SharedPreferencesHelper.getUdId(mContext);
        String dAppKey = SharedPreferencesHelper.getDeviceAppkey(mContext);
        String karAccount = SharedPreferencesHelper.getAccountId(mContext);
        // person must be non-null, because its getters are called without a check. Null field
        // values are passed on as they are.
        String modeCode = person.getModeCode();
        String name = person.getName();
        String pitch = person.getPitch();
        String speed = person.getSpeed();
        String volume = person.getVolume();
        // Always the string "true" for this request, while getAuditionStream sends "false" under
        // the same key.
        String type = String.valueOf(true);
        TCL tcl = Utils.constructionTcl(mContext);
        List<String> signParamList = new ArrayList<String>();
        signParamList.add(karAccount);
        signParamList.add(name);
        signParamList.add(modeCode);
        signParamList.add(pitch);
        signParamList.add(speed);
        signParamList.add(volume);
        signParamList.add(type);
        signParamList.add(dAppKey);
        signParamList.add(udid);
        String signature = SignatureUtil.getSignature(tcl, signParamList);
        tcl.setSignature(signature);
        ArrayMap<String, String> data = new ArrayMap<String, String>();
        data.put("karAccount", karAccount);
        data.put("name", name);
        data.put("modeCode", modeCode);
        data.put("pitch", pitch);
        data.put("speed", speed);
        data.put("volume", volume);
        data.put("type", type);
        data.put("udid", udid);
        data.put("dAppkey", dAppKey);
        ArrayMap postData = new ArrayMap();
        postData.put("tcl", tcl);
        postData.put("data", data);
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("reportJsonStr", JsonParseUtil.object2Json(postData));
        OkHttpUtils.getInstance().postAsyn(mContext, TAG_UPDATE_PRONUNCIATION_PERSON,
                "http://tts-api.example/csc/v1/pronounce/updatePronPerson", params, mCallBack);
    }

    /**
     * Queries the custom TTS resource status. The result is stored in mHttpCallback and parsed by
     * parseCttsStatus, which passes on the typed CttsStatusBean rather than the message.
     */
    @Override
    public void queryCttsResourceStatus(HttpCallback callback) {
        this.mHttpCallback = callback;
        String udid = SharedPreferencesHelper.getUdId(mContext);
        String dAppKey = SharedPreferencesHelper.getDeviceAppkey(mContext);
        String karAccount = SharedPreferencesHelper.getAccountId(mContext);
        TCL tcl = Utils.constructionTcl(mContext);
        // The data map is filled before the signature list here. Order does not matter for the
        // signature, which depends only on signParamList.
        ArrayMap<String, String> data = new ArrayMap<String, String>();
        data.put("udid", udid);
        data.put("dAppkey", dAppKey);
        data.put("karAccount", karAccount);

        List<String> signParamList = new ArrayList<String>();
        signParamList.add(udid);
        signParamList.add(dAppKey);
        signParamList.add(karAccount);

        String signature = SignatureUtil.getSignature(tcl, signParamList);
        tcl.setSignature(signature);
        ArrayMap postData = new ArrayMap();
        postData.put("tcl", tcl);
        postData.put("data", data);
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("reportJsonStr", JsonParseUtil.object2Json(postData));
        OkHttpUtils.getInstance().postAsyn(mContext, TAG_QUERY_CTTS_RESOURCE_STATUS,
                "http://tts-api.example/csc/v1/ttsRealTimeCustom/queryResourceStatus", params, mCallBack);
    }


    /**
     * Creates a TTS task signed with the three identity values. The reply is parsed into a
     * CttsTaskInfo for mCreateTaskCallback.
     */
    @Override
    public void createTtsTask(CreateTaskCallback callback) {
        this.mCreateTaskCallback = callback;
        String udid = SharedPreferencesHelper.getUdId(mContext);
        String dAppKey = SharedPreferencesHelper.getDeviceAppkey(mContext);
        String karAccount = SharedPreferencesHelper.getAccountId(mContext);
        TCL tcl = Utils.constructionTcl(mContext);
        List<String> signParamList = new ArrayList<String>();
        signParamList.add(udid);
        signParamList.add(dAppKey);
        signParamList.add(karAccount);
        String signature = SignatureUtil.getSignature(tcl, signParamList);
        tcl.setSignature(signature);
        ArrayMap<String, String> data = new ArrayMap<String, String>();
        data.put("udid", udid);
        data.put("dAppkey", dAppKey);
        data.put("karAccount", karAccount);
        ArrayMap postData = new ArrayMap();
        postData.put("tcl", tcl);
        postData.put("data", data);
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("reportJsonStr", JsonParseUtil.object2Json(postData));
        // Logs the complete JSON body, including the signed TCL.
        Log.d(TAG, "createTtsTask:" + JsonParseUtil.object2Json(postData));
        OkHttpUtils.getInstance().postAsyn(mContext, TAG_CREATE_TTS_TASK,
                "http://tts-api.example/csc/v1/ttsRealTimeCustom/addTask", params, mCallBack);
    }

    /**
     * Uploads one recorded sentence as a multipart request: the signed JSON form field plus the
     * audio file under the part name "file". The modeCode and sentenceSerialNum are signed after
     * the three identity values.
     */
    @Override
    public void uploadAudioResource(String modeCode, String filePath, String sentenceSerialNum, CommonCallback callback) {
        this.mUpLoadAudioCallback = callback;
        String udid = SharedPreferencesHelper.getUdId(mContext);
        String dAppKey = SharedPreferencesHelper.getDeviceAppkey(mContext);
        String karAccount = SharedPreferencesHelper.getAccountId(mContext);
        TCL tcl = Utils.constructionTcl(mContext);
        List<String> signParamList = new ArrayList<String>();
        signParamList.add(udid);
        signParamList.add(dAppKey);
        signParamList.add(karAccount);
        signParamList.add(modeCode);
        signParamList.add(sentenceSerialNum);
        String signature = SignatureUtil.getSignature(tcl, signParamList);
        tcl.setSignature(signature);
        ArrayMap<String, String> data = new ArrayMap<String, String>();
        data.put("udid", udid);
        data.put("dAppkey", dAppKey);
        data.put("karAccount", karAccount);
        data.put("modeCode", modeCode);
        // The serial number is sent under the key "num", though it is signed by value, not by key.
        data.put("num", sentenceSerialNum);
        ArrayMap postData = new ArrayMap();
        postData.put("tcl", tcl);
        postData.put("data", data);
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("reportJsonStr", JsonParseUtil.object2Json(postData));
        ArrayMap<String, File> fileParams = new ArrayMap<String, File>();
        // The File is built from filePath with no existence check in this method.
        fileParams.put("file", new File(filePath));
        Log.d(TAG, "uploadAudioResource:" + JsonParseUtil.object2Json(params));
        OkHttpUtils.getInstance().postAsynWithFile(mContext, TAG_UPLOAD_AUDIO_RESOURCE,
                "http://tts-api.example/csc/v1/ttsRealTimeCustom/uploadTTSResuorce", params, fileParams, mCallBack);
    }

    /**
     * Starts the task for modeCode. retry is turned into "true" or "false" both for the signature
     * (last element) and for the data map.
     */
    @Override
    public void startTtsTask(String modeCode, boolean retry, CommonCallback callback) {
        this.mStartTtsTaskCallback = callback;
        String udid = SharedPreferencesHelper.getUdId(mContext);
        String dAppKey = SharedPreferencesHelper.getDeviceAppkey(mContext);
        String karAccount = SharedPreferencesHelper.getAccountId(mContext);
        TCL tcl = Utils.constructionTcl(mContext);
        List<String> signParamList = new ArrayList<String>();
        signParamList.add(udid);
        signParamList.add(dAppKey);
        signParamList.add(karAccount);
        signParamList.add(modeCode);
        signParamList.add(String.valueOf(retry));
        String signature = SignatureUtil.getSignature(tcl, signParamList);
        tcl.setSignature(signature);
        ArrayMap<String, String> data = new ArrayMap<String, String>();
        data.put("udid", udid);
        data.put("dAppkey", dAppKey);
        data.put("karAccount", karAccount);
        data.put("modeCode", modeCode);
        data.put("retry", String.valueOf(retry));
        ArrayMap postData = new ArrayMap();
        postData.put("tcl", tcl);
        postData.put("data", data);
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("reportJsonStr", JsonParseUtil.object2Json(postData));
        OkHttpUtils.getInstance().postAsyn(mContext, TAG_START_TTS_TASK,
                "http://tts-api.example/csc/v1/ttsRealTimeCustom/startTask", params, mCallBack);
    }

    /**
     * Cancels the task for modeCode. It uses the same four-value signature as queryTtsTaskStatus
     * and deleteTTSPlayer.
     */
    @Override
    public void cancelTtsTask(String modeCode, CommonCallback callback) {
        mCancelTtsTaskCallback = callback;
        String udid = SharedPreferencesHelper.getUdId(mContext);
        String dAppKey = SharedPreferencesHelper.getDeviceAppkey(mContext);
        String karAccount = SharedPreferencesHelper.getAccountId(mContext);
        TCL tcl = Utils.constructionTcl(mContext);
        List<String> signParamList = new ArrayList<String>();
        signParamList.add(udid);
        signParamList.add(dAppKey);
        signParamList.add(karAccount);
        signParamList.add(modeCode);
        String signature = SignatureUtil.getSignature(tcl, signParamList);
        tcl.setSignature(signature);
        ArrayMap<String, String> data = new ArrayMap<String, String>();
        data.put("udid", udid);
        data.put("dAppkey", dAppKey);
        data.put("karAccount", karAccount);
        data.put("modeCode", modeCode);
        ArrayMap postData = new ArrayMap();
        postData.put("tcl", tcl);
        postData.put("data", data);
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("reportJsonStr", JsonParseUtil.object2Json(postData));
        Log.d(TAG, "cancelTtsTask:" + JsonParseUtil.object2Json(postData));
        OkHttpUtils.getInstance().postAsyn(mContext, TAG_CANCEL_TTS_TASK,
                "http://tts-api.example/csc/v1/ttsRealTimeCustom/cancelTask", params, mCallBack);
    }

    /**
     * Queries the status of the task for modeCode. The reply is parsed into a TtsTaskStatus.
     */
    @Override
    public void queryTtsTaskStatus(String modeCode, TaskStatusCallback callback) {
        this.mQueryTaskStatusCallback = callback;
        String udid = SharedPreferencesHelper.getUdId(mContext);
        String dAppKey = SharedPreferencesHelper.getDeviceAppkey(mContext);
        String karAccount = SharedPreferencesHelper.getAccountId(mContext);
        TCL tcl = Utils.constructionTcl(mContext);
        List<String> signParamList = new ArrayList<String>();
        signParamList.add(udid);
        signParamList.add(dAppKey);
        signParamList.add(karAccount);
        signParamList.add(modeCode);
        String signature = SignatureUtil.getSignature(tcl, signParamList);
        tcl.setSignature(signature);
        ArrayMap<String, String> data = new ArrayMap<String, String>();
        data.put("udid", udid);
        data.put("dAppkey", dAppKey);
        data.put("karAccount", karAccount);
        data.put("modeCode", modeCode);
        ArrayMap postData = new ArrayMap();
        postData.put("tcl", tcl);
        postData.put("data", data);
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("reportJsonStr", JsonParseUtil.object2Json(postData));
        Log.d(TAG, "queryTtsTaskStatus: " + JsonParseUtil.object2Json(postData));
        OkHttpUtils.getInstance().postAsyn(mContext, TAG_QUERY_TTS_TASK_STATUS,
                "http://tts-api.example/csc/v1/ttsRealTimeCustom/queryTaskStatus", params, mCallBack);
    }

    /**
     * Fetches the resource text as a string-to-string map, using only the three identity values
     * for the signature.
     */
    @Override
    public void queryResourceText(ResourceTextCallback callback) {
        this.mQueryResourceTextCallback = callback;
        String udid = SharedPreferencesHelper.getUdId(mContext);
        String dAppKey = SharedPreferencesHelper.getDeviceAppkey(mContext);
        String karAccount = SharedPreferencesHelper.getAccountId(mContext);
        TCL tcl = Utils.constructionTcl(mContext);
        List<String> signParamList = new ArrayList<String>();
        signParamList.add(udid);
        signParamList.add(dAppKey);
        signParamList.add(karAccount);
        String signature = SignatureUtil.getSignature(tcl, signParamList);
        tcl.setSignature(signature);
        ArrayMap<String, String> data = new ArrayMap<String, String>();
        data.put("udid", udid);
        data.put("dAppkey", dAppKey);
        data.put("karAccount", karAccount);
        ArrayMap postData = new ArrayMap();
        postData.put("tcl", tcl);
        postData.put("data", data);
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("reportJsonStr", JsonParseUtil.object2Json(postData));
        OkHttpUtils.getInstance().postAsyn(mContext, TAG_QUERY_RESOURCE_TEXT,
                "http://tts-api.example/csc/v1/ttsRealTimeCustom/queryResourceText", params, mCallBack);
    }

    /**
     * Posts text and a voice recording for oral evaluation to the given url. The form fields are
     * mode "B" and the text, the file part "voice" comes from filePath, and the headers are built
     * below. No TCL or signature is used, and the reply is parsed as an OralEvaluaterResponse.
     */
    @Override
    public void oralEvaluate(String text, String filePath, long connectTimeOut,
                             String url, OralEvaluateCallback callback) {
        this.mOralEvaluateCallback = callback;
        ArrayMap<String, String> txtMap = new ArrayMap<String, String>();
        txtMap.put("mode", "B");
        txtMap.put("text", text);
        ArrayMap<String, String> fileMap = new ArrayMap<String, String>();
        fileMap.put("voice", filePath);
        ArrayMap<String, String> headerMap = new ArrayMap<String, String>();
        // A new random session-id is generated on every call, so no two evaluations share one.
        headerMap.put("session-id", UUID.randomUUID().toString());
        headerMap.put("appkey", "YOUR_ORAL_EVALUATE_APPKEY");
        headerMap.put("score-coefficient", "1.0");
        headerMap.put("device-id", Utils.getPhoneID(mContext));
        headerMap.put("Wrap-Create-Time", String.valueOf(true));
        headerMap.put("X-EngineType", "oral.zh_CH");
        // connectTimeOut is read as milliseconds, so 5000 gives a 5-second connect timeout. Only
        // the connect timeout is set, and a new client is built on each call.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().
                connectTimeout(connectTimeOut, TimeUnit.MILLISECONDS)
                .build();
        OkHttpUtils.getInstance(okHttpClient).
                postAsynWithPicAndHeader(mContext, TAG_ORAL_EVALUATE,
                        url, txtMap, fileMap, headerMap, mCallBack);
    }

    /**
     * Asks for the audition parameters of modeCode. The reply is parsed into an AuditionInfo.
     */
    @Override
    public void getAuditionInfo(String modeCode, AuditionInfoCallback callback) {
        this.mAuditionInfoCallback = callback;
        String udid = SharedPreferencesHelper.getUdId(mContext);
        String dAppKey = SharedPreferencesHelper.getDeviceAppkey(mContext);
        String karAccount = SharedPreferencesHelper.getAccountId(mContext);
        TCL tcl = Utils.constructionTcl(mContext);
        List<String> signParamList = new ArrayList<String>();
        signParamList.add(udid);
        signParamList.add(dAppKey);
        signParamList.add(karAccount);
        signParamList.add(modeCode);
        String signature = SignatureUtil.getSignature(tcl, signParamList);
        tcl.setSignature(signature);
        ArrayMap<String, String> data = new ArrayMap<String, String>();
        data.put("udid", udid);
        data.put("dAppkey", dAppKey);
        data.put("karAccount", karAccount);
        data.put("modeCode", modeCode);
        ArrayMap postData = new ArrayMap();
        postData.put("tcl", tcl);
        postData.put("data", data);
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("reportJsonStr", JsonParseUtil.object2Json(postData));
        OkHttpUtils.getInstance().postAsyn(mContext, TAG_GET_AUDITION_INFO,
                "http://tts-api.example/csc/v1/pronounce/queryComposeAudioParam", params, mCallBack);
    }

    /**
     * Requests synthesized audition audio for modeCode with the given speed, pitch and volume. The
     * ints are sent as decimal strings and type is fixed to "false". For example, speed 5, pitch 3
     * and volume 7 are signed after modeCode as "5", "3", "7", "false".
     */
    @Override
    public void getAuditionStream(String modeCode, int speed, int pitch, int volume,
                                  GetAuditionStreamCallback callback) {
        this.mGetAuditionStreamCallback = callback;
        String udid = SharedPreferencesHelper.getUdId(mContext);
        String dAppKey = SharedPreferencesHelper.getDeviceAppkey(mContext);
        String karAccount = SharedPreferencesHelper.getAccountId(mContext);
        TCL tcl = Utils.constructionTcl(mContext);
        List<String> signParamList = new ArrayList<String>();
        signParamList.add(udid);
        signParamList.add(dAppKey);
        signParamList.add(karAccount);
        signParamList.add(modeCode);
        signParamList.add(String.valueOf(speed));
        signParamList.add(String.valueOf(pitch));
        signParamList.add(String.valueOf(volume));
        signParamList.add(String.valueOf(false));
        String signature = SignatureUtil.getSignature(tcl, signParamList);
        tcl.setSignature(signature);
        ArrayMap<String, String> data = new ArrayMap<String, String>();
        data.put("udid", udid);
        data.put("dAppkey", dAppKey);
        data.put("karAccount", karAccount);
        data.put("modeCode", modeCode);
        data.put("speed", String.valueOf(speed));
        data.put("pitch", String.valueOf(pitch));
        data.put("volume", String.valueOf(volume));
        data.put("type", String.valueOf(false));
        ArrayMap postData = new ArrayMap();
        postData.put("tcl", tcl);
        postData.put("data", data);
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("reportJsonStr", JsonParseUtil.object2Json(postData));
        Log.d(TAG, "getAuditionStream: " + JsonParseUtil.object2Json(postData));
        OkHttpUtils.getInstance().postAsyn(mContext, TAG_GET_AUDITION_STREAM,
                "http://tts-api.example/csc/v1/pronounce/queryTrainingTextUrl", params, mCallBack);
    }

    /**
     * Sends user feedback. Only the account id is read from preferences, and the signature covers
     * account, advice and starNum as a decimal string.
     */
    @Override
    public void userFeedback(String advice, int starNum, CommonCallback callback) {
        this.mUserFeedbackCallback = callback;
        String karAccount = SharedPreferencesHelper.getAccountId(mContext);
        TCL tcl = Utils.constructionTcl(mContext);
        List<String> signParamList = new ArrayList<String>();
        signParamList.add(karAccount);
        signParamList.add(advice);
        signParamList.add(String.valueOf(starNum));
        String signature = SignatureUtil.getSignature(tcl, signParamList);
        tcl.setSignature(signature);
        ArrayMap<String, String> data = new ArrayMap<String, String>();
        data.put("karAccount", karAccount);
        // The advice text is sent under the key "advise".
        data.put("advise", advice);
        data.put("starNum", String.valueOf(starNum));
        ArrayMap postData = new ArrayMap();
        postData.put("tcl", tcl);
        postData.put("data", data);
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("reportJsonStr", JsonParseUtil.object2Json(postData));
        Log.d(TAG, "userFeedback: " + JsonParseUtil.object2Json(postData));
        OkHttpUtils.getInstance().postAsyn(mContext, TAG_USER_FEEDBACK,
                "http://tts-api.example/csc/v1/user/feedback", params, mCallBack);
    }

    /**
     * Deletes the trained model for modeCode. Its result goes through the HttpCallback overload of
     * parseCommonResponse.
     */
    @Override
    public void deleteTTSPlayer(String modeCode, HttpCallback callback) {
        this.mDeleteTTSPlayerCallback = callback;
        String udid = SharedPreferencesHelper.getUdId(mContext);
        String dAppKey = SharedPreferencesHelper.getDeviceAppkey(mContext);
        String karAccount = SharedPreferencesHelper.getAccountId(mContext);
        TCL tcl = Utils.constructionTcl(mContext);
        List<String> signParamList = new ArrayList<String>();
        signParamList.add(udid);
        signParamList.add(dAppKey);
        signParamList.add(karAccount);
        signParamList.add(modeCode);
        String signature = SignatureUtil.getSignature(tcl, signParamList);
        tcl.setSignature(signature);
        ArrayMap<String, String> data = new ArrayMap<String, String>();
        data.put("udid", udid);
        data.put("dAppkey", dAppKey);
        data.put("karAccount", karAccount);
        data.put("modeCode", modeCode);
        ArrayMap postData = new ArrayMap();
        postData.put("tcl", tcl);
        postData.put("data", data);
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("reportJsonStr", JsonParseUtil.object2Json(postData));
        OkHttpUtils.getInstance().postAsyn(mContext, TAG_DELETE_TTS_PLAYER,
                "http://tts-api.example/csc/v1/ttsRealTimeCustom/delTrainingModelCode", params, mCallBack);
    }

    /**
     * One listener shared by every request made through this manager. It works out which operation
     * a result belongs to only from the tag passed with the request.
     */
    private OkHttpUtils.OkCallBack mCallBack = new OkHttpUtils.OkCallBack() {
        @Override
        public void onBefore(Request request, Object tag) {

        }

        @Override
        public void onAfter(Object tag) {

        }

        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {
            Log.e(TAG, "onError: " + e.getMessage());
            switch ((String) tag) {
                case TAG_GET_PRONUNCIATION_PERSON_LIST:
                    mGetListCallback.onError(e);
                    break;
                case TAG_UPDATE_PRONUNCIATION_PERSON:
                    mUpdateCallback.onError(e);
                    break;

                case TAG_CREATE_TTS_TASK:
                    mCreateTaskCallback.onError(e);
                    break;
                case TAG_UPLOAD_AUDIO_RESOURCE:
                    mUpLoadAudioCallback.onError(e);
                    break;
                case TAG_START_TTS_TASK:
                    mStartTtsTaskCallback.onError(e);
                    break;
                case TAG_CANCEL_TTS_TASK:
                    mCancelTtsTaskCallback.onError(e);
                    break;
                case TAG_QUERY_TTS_TASK_STATUS:
                    mQueryTaskStatusCallback.onError(e);
                    break;
                case TAG_QUERY_RESOURCE_TEXT:
                    mQueryResourceTextCallback.onError(e);
                    break;
                case TAG_ORAL_EVALUATE:
                    mOralEvaluateCallback.onError(e);
                    break;
                case TAG_GET_AUDITION_INFO:
                    mAuditionInfoCallback.onError(e);
                    break;
                case TAG_GET_AUDITION_STREAM:
                    mGetAuditionStreamCallback.onError(e);
                    break;
                case TAG_DELETE_TTS_PLAYER:
                    mDeleteTTSPlayerCallback.onError(e);
                    break;
                case TAG_USER_FEEDBACK:
                    mUserFeedbackCallback.onError(e);
                    break;
                case TAG_QUERY_CTTS_RESOURCE_STATUS:
                    mHttpCallback.onError(e);
                    break;
            }
        }

        @Override
        public void onResponse(Object response, Object tag) {
            Log.d(TAG, "onResponse: " + JsonTool.toJson(response));
            switch ((String) tag) {
                case TAG_GET_PRONUNCIATION_PERSON_LIST:
                    parseResponseList(mGetListCallback, response);
                    break;
                case TAG_UPDATE_PRONUNCIATION_PERSON:
                    parseCommonResponse(mUpdateCallback, response);
                    break;
                case TAG_CREATE_TTS_TASK:
                    parseCreateTaskResponse(mCreateTaskCallback, response);
                    break;
                case TAG_UPLOAD_AUDIO_RESOURCE:
                    parseCommonResponse(mUpLoadAudioCallback, response);
                    break;
                case TAG_START_TTS_TASK:
                    parseCommonResponse(mStartTtsTaskCallback, response);
                    break;
                case TAG_CANCEL_TTS_TASK:
                    parseCommonResponse(mCancelTtsTaskCallback, response);
                    break;
                case TAG_QUERY_TTS_TASK_STATUS:
                    parseTaskStatusResponse(mQueryTaskStatusCallback, response);
                    break;
                case TAG_QUERY_RESOURCE_TEXT:
                    parseResourceTextResponse(mQueryResourceTextCallback, response);
                    break;
                case TAG_ORAL_EVALUATE:
                    parseOralEvaluateResponse(mOralEvaluateCallback, response);
                    break;
                case TAG_GET_AUDITION_INFO:
                    parseAuditionInfoResponse(mAuditionInfoCallback, response);
                    break;
                case TAG_GET_AUDITION_STREAM:
                    parseAuditionStreamResponse(mGetAuditionStreamCallback, response);
                    break;
                case TAG_DELETE_TTS_PLAYER:
                    parseCommonResponse(mDeleteTTSPlayerCallback, response);
                    break;
                case TAG_USER_FEEDBACK:
                    parseCommonResponse(mUserFeedbackCallback, response);
                    break;
                case TAG_QUERY_CTTS_RESOURCE_STATUS:
                    parseCttsStatus(mHttpCallback, response);
                    break;
            }
        }
    };

    /**
     * Parses the generic KarResponseInfo holding a PronunciationListInfo. A missing result gives a
     * null list with the server's code and message, and any parse failure goes to onError.
     */
    private void parseResponseList(PronunciationListCallback callback, Object response) {
        try {
            KarResponseInfo<PronunciationListInfo> responseInfo = JsonTool.fromJson(response.toString(),
                    new TypeToken<KarResponseInfo<PronunciationListInfo>>() {
                    }.getType());
            PronunciationListInfo listInfo = responseInfo.getResult();
            callback.onResponse(responseInfo.getErrorCode(),
                    responseInfo.getMessage(), listInfo == null ? null : listInfo.getPronList());
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * Reads only the error code and message into a non-generic KarResponseInfo, so any result
     * payload is ignored.
     */
    private void parseCommonResponse(CommonCallback callback, Object response) {
        try {
            KarResponseInfo responseInfo = JsonTool.fromJson(response.toString(),
                    KarResponseInfo.class);
            callback.onResponse(responseInfo.getErrorCode(),
                    responseInfo.getMessage());
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * Same logic for HttpCallback fields. Java picks between the two overloads by the static type
     * of the field passed in.
     */
    private void parseCommonResponse(HttpCallback callback, Object response) {
        try {
            KarResponseInfo responseInfo = JsonTool.fromJson(response.toString(),
                    KarResponseInfo.class);
            callback.onResponse(responseInfo.getErrorCode(),
                    responseInfo.getMessage());
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * Gives the CttsTaskInfo result, which may be null, together with the server's code and
     * message.
     */
    private void parseCreateTaskResponse(CreateTaskCallback callback, Object response) {
        try {
            KarResponseInfo<CttsTaskInfo> responseInfo = JsonTool.fromJson(response.toString(),
                    new TypeToken<KarResponseInfo<CttsTaskInfo>>() {
                    }.getType());
            CttsTaskInfo cttsTaskInfo = responseInfo.getResult();
            callback.onResponse(responseInfo.getErrorCode(), responseInfo.getMessage(), cttsTaskInfo);
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * Gives the TtsTaskStatus result, which may be null, together with the server's code and
     * message.
     */
    private void parseTaskStatusResponse(TaskStatusCallback callback, Object response) {
        try {
            KarResponseInfo<TtsTaskStatus> responseInfo = JsonTool.fromJson(response.toString(),
                    new TypeToken<KarResponseInfo<TtsTaskStatus>>() {
                    }.getType());
            TtsTaskStatus taskStatus = responseInfo.getResult();
            callback.onResponse(responseInfo.getErrorCode(), responseInfo.getMessage(), taskStatus);
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * The result is read as a JSON object of string values. If any value is not a string, the
     * parse fails and onError is called.
     */
    private void parseResourceTextResponse(ResourceTextCallback callback, Object response) {
        try {
            KarResponseInfo<Map<String, String>> responseInfo = JsonTool.fromJson(response.toString(),
                    new TypeToken<KarResponseInfo<Map<String, String>>>() {
                    }.getType());
            Map<String, String> resourceText = responseInfo.getResult();
            callback.onResponse(responseInfo.getErrorCode(), responseInfo.getMessage(), resourceText);
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * The oral evaluation reply is not wrapped in KarResponseInfo. Only the engine result's lines
     * are passed on, and a missing engine result throws inside the try, which sends it to onError.
     */
    private void parseOralEvaluateResponse(OralEvaluateCallback callback, Object response) {
        try {
            OralEvaluaterResponse evaluaterResponse = JsonTool.fromJson(response.toString(),
                    OralEvaluaterResponse.class);
            callback.onResponse(evaluaterResponse.getEngineResult().getLines());
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * Gives the AuditionInfo result, which may be null, together with the server's code and
     * message.
     */
    private void parseAuditionInfoResponse(AuditionInfoCallback callback, Object response) {
        try {
            KarResponseInfo<AuditionInfo> responseInfo = JsonTool.fromJson(response.toString(),
                    new TypeToken<KarResponseInfo<AuditionInfo>>() {
                    }.getType());
            AuditionInfo auditionInfo = responseInfo.getResult();
            callback.onResponse(responseInfo.getErrorCode(), responseInfo.getMessage(), auditionInfo);
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * Turns the service's audio reply into a local file. The path is fixed as the external storage
     * root plus relativePath, and the callback receives that path or null.
     */
    private void parseAuditionStreamResponse(GetAuditionStreamCallback callback, Object response) {
        FileOutputStream fos = null;
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + relativePath;
        try {
            KarResponseInfo<String> responseInfo = JsonTool.fromJson(response.toString(),
                    new TypeToken<KarResponseInfo<String>>() {
                    }.getType());
            String result = responseInfo.getResult();
            // With no audio in the reply, the callback gets the code, message and a null path, and
            // nothing is written.
            if (null == result){
                callback.onResponse(responseInfo.getErrorCode(), responseInfo.getMessage(),null);
                return;
            }
            // the audio arrives hex-encoded; decode it and store it as an mp3 file
            byte[] bytes = StringByteUtils.hexStringToBytes(result);
            // Opening the stream truncates any earlier temp.mp3, so the previous audition's audio
            // is replaced. For example, the hex "0A1B" becomes the two bytes 0x0A and 0x1B in the
            // file.
            fos = new FileOutputStream(new File(path));
            fos.write(bytes);
            // The callback runs before the finally block closes the stream.
            callback.onResponse(responseInfo.getErrorCode(), responseInfo.getMessage(), path);
        } catch (Exception e) {
            callback.onError(e);
        } finally {
            // fos is still null if parsing or opening the file failed, so only a stream that was
            // opened is closed. A failure on close is only printed.
            if (null != fos) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Unlike the other parsers, this one passes the error code and the typed CttsStatusBean
     * result, without the message. The success path runs only when callback is non-null.
     */
    private void parseCttsStatus(HttpCallback callback, Object response) {
        try {
            KarResponseInfo<CttsStatusBean> responseInfo = JsonTool.fromJson(response.toString(),
                    new TypeToken<KarResponseInfo<CttsStatusBean>>() {
                    }.getType());
            if (callback != null) {
                callback.onResponse(responseInfo.getErrorCode(), responseInfo.getResult());
            }
        } catch (Exception e) {
            callback.onError(e);
        }
    }
}
