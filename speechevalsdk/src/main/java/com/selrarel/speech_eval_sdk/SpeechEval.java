/*
 * Scores spoken audio against a reference text, either by streaming it to an online service
 * through SpeechEvalOnline or by handing it to a native offline engine through SpeechEvalOffline;
 * params.online picks the path. A caller builds an instance with createInstance, sets a Listener
 * and the per-language init settings, then calls init. On a background thread, init fetches
 * tokens, copies and checks offline model files and authorizes the offline engine before reporting
 * engineInitState. Each session then runs start, then feed (or the SDK Recorder, or a wav file),
 * then stop or cancel. checkParamsJson and checkParams validate parameters first, and results,
 * warnings and errors come back through the Listener. Session state such as isStart, cancelCalled,
 * the task ids and the static startCalled flag is shared by these paths, and startCalled blocks a
 * new start until stop, cancel, an error or the offline timeout clears it.
 */
package com.selrarel.speech_eval_sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.selrarel.speech_eval_sdk.auth.Auth;
import com.selrarel.speech_eval_sdk.auth.HmacSha1Signature;
import com.selrarel.speech_eval_sdk.auth.Rsp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.selrarel.speech_eval_sdk.ErrorCodes.*;

public class SpeechEval {
    /**
     * Printed at construction, merged into the native version JSON under the key "sdkVersion".
     */
    public static final String VERSION = "1.2.10.9";
    private final static boolean generateVersionTxt = false;
    private final Context context;

    /**
     * Reads the wav path that stopSave stores under "wav-path" after each successful save. Because
     * it lives in SpUtils rather than in a field, it reflects the last save made by any instance,
     * not only this one.
     */
    public String getWavPath(){
        return SpUtils.getString(SpeechEval.this.context, "wav-path");
    }

    /**
     * This class only reads these ids. jniTaskIdnew is the offline task id returned by getTaskId
     * and used in offline error callbacks and logs. jniTaskId and jniTaskIdZh are stamped into
     * offline realtime results, picked by language.
     */
    String jniTaskId = "";
    String jniTaskIdZh = "";
    String jniPrevTaskId = "";
    String jniPrevTaskIdZh = "";
    String jniTaskIdnew = "";

    /**
     * The refText length limits that validRefTextLength applies.
     */
    static final int MAX_CHAR_WORD = 100;
    /**
     * Compared with String.length() in validRefTextLength, so they count UTF-16 chars, not words.
     * A 300-char sentence passes and a 301-char one fails.
     */
    static final int MAX_CHAR_SENTENCE = 300;
    static final int MAX_CHAR_CHAPTER = 10000;
    static final int MAX_CHAR_PHONEME = 100;

    public void EvaluateLanguageinit(){
    }

    /**
     * 评测类型
     */
    public enum Mode {

        /**
         * 单词评测
         */
        WORD,

        /**
         * 儿童单词评测
         */
        WORD_KIDS,

        /**
         * 句子朗读题型
         */
        SENTENCE,

        /**
         * 儿童句子朗读题型
         */
        SENTENCE_KIDS,

        /**
         * 篇章朗读题型
         */
        CHAPTER,

        /**
         * 儿童篇章朗读题型
         */
        CHAPTER_KIDS,

        /**
         * 音素评测
         */
        PHONEME,

        /**
         * 单词检测评测
         */
        WORDCHECK,

        /**
         * 句子检测评测
         */
        SENTENCECHECK,

        /**
         * 听后问答笔试
         */
        QA,

        /**
         * 看图写话笔试
         */
        TOPIC,

        /**
         * 复述笔试
         */
        RETELL,

        /**
         * 模仿发音判定题型（模仿发音，选择题）
         */
        EXTCHOICE,

        /**
         * 选择题（普通选择题）
         */
        CHOICE,

        /**
         * 自由说笔试
         */
        ELECTIVE,

        /**
         * 口头阅读理解
         */
        COMPARISON,

        /**
         * 诗词评测
         */
        POEM,

        /**
         * 背诵课文
         */
        RECITE,

        /**
         * 无文本评测（自由说）
         */
        FREEDOM;
        /**
         * Lower-case names are the form stored under "mode" in paramsJson. Params.getMode and
         * SpeechEval.getMode upper-case them again before valueOf, so SENTENCE_KIDS round-trips as
         * "sentence_kids".
         */
        @Override
        public String toString() {
            return name().toLowerCase();
        }


        /**
         * @return 是否为高级题型（在线评测时不要求refText）
         */
        public boolean isAdvanced() {
            // Online checks skip the refText requirement for these ten modes. In checkParamsJson,
            // QA, TOPIC and RETELL then need an "answer" array instead, and the others need
            // nothing more.
            return  this == QA || this == TOPIC||  this == RETELL || this == EXTCHOICE || this == CHOICE||
                    this == ELECTIVE || this == COMPARISON || this == POEM || this == RECITE || this == FREEDOM;
        }
    }

    /**
     * The value doubles as a path component. Model files live under model/soe/<value>, and
     * manifests are read from <value>.txt, because toString returns the value and is used in
     * string concatenation.
     */
    public enum LangType {
        enUS("en-US"),zhHans("zh-cmn-Hans-CN");

        private final String value;

        LangType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Same tags as LangType, but passed as plain strings to createToken and offlineInit during
     * init.
     */
    public enum InitEvaluateLanguage {
        InitenUS("en-US"),
        InitzhHans("zh-cmn-Hans-CN");

        private final String value;

        InitEvaluateLanguage(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Controls what init does per language. None skips the language. OralOnLine only obtains a
     * token. OraloffLine copies and initializes the offline model. OralTypeMixed does both. The
     * two modes that touch the offline model also need about 100 MB of free space.
     */
    public enum InitSettingOnline {
        None,OraloffLine,OralOnLine,OralTypeMixed;
    }

    /**
     * None means follow the device locale; see getI18n in both classes.
     */
    public enum I18n {

        None,ZH,EN;

    }

    /**
     * Holds typed settings in fields, but mode, refText and the optional feature switches live
     * only in paramsJson. serverAPI, testServerAPI and i18n are static, so an instance setter on
     * any Params changes them for every instance.
     */
    public static class Params implements Serializable {

        /**
         * In seconds. checkParams falls back to this for both timeouts when a value is out of
         * range, and onlineDoStart does the same for responseTimeout.
         */
        static final int DEFAULT_TIMEOUT = 15;

        /**
         * 脚本并读适配程度[0,9]
         */
        private static final int DEFAULT_LOOSENESS = 4;

        /**
         * 评分模型的总体分 [1,100]
         */
        private static final int DEFAULT_SCALE = 100;

        /**
         * 评测的音频流播放速度[0.8,1.5]
         */
        private static final float DEFAULT_RATIO = 1.0f;

        /**
         * 是否使用生产环境地址
         */
        public static boolean productionEnvironment = true;
        public static boolean productionv1 = true;
        private int looseness = DEFAULT_LOOSENESS;
        private int connectTimeout = DEFAULT_TIMEOUT;
        private int responseTimeout = DEFAULT_TIMEOUT;
        private int scale = DEFAULT_SCALE;
        private float ratio = DEFAULT_RATIO;
        private LangType langType = LangType.enUS;
        private String userId = "";
        /**
         * checkParams rejects any value other than 16000 as a hard error, so this is effectively
         * fixed.
         */
        private int sampleRate = 16000;
        /**
         * checkParams accepts [0,30] for both silence values. Anything outside is reset to 0 with
         * a warning, not rejected.
         */
        private int maxPrefixSilence = 0;
        private int maxSuffixSilence = 0;
        /**
         * Passed unchanged as the last argument of offline.start; nothing here validates it.
         */
        private int connti = 0;
        /**
         * Static: setServerAPI on any Params instance replaces the value for all of them.
         */
        private static String serverAPI = "";
        private static String testServerAPI = "";
        private static String i18n = "";

        /**
         * Falls back to the device language while nothing has been set. Both conditions test the
         * same empty string.
         */
        public static String getI18n() {
            if (i18n.isEmpty()||i18n.equals("")) {
                return Locale.getDefault().getLanguage();
            }
            return i18n;
        }

        public void setI18n(String i18n) {
            this.i18n = i18n;
        }

        public static String getServerAPI() {
            return serverAPI;
        }

        public void setServerAPI(String serverAPI) {
            this.serverAPI = serverAPI;
        }

        public static String getTestServerAPI() {
            return testServerAPI;
        }

        public void setTestServerAPI(String testServerAPI) {
            this.testServerAPI = testServerAPI;
        }

        public int getConnti() {
            return connti;
        }

        public void setConnti(int connti) {
            this.connti = connti;
        }

        private boolean online = true;
        private boolean realtime = false;
        private boolean audioUrl = false;

        public int getMini() {
            return mini;
        }

        public void setMini(int mini) {
            this.mini = mini;
        }

        private int mini = 0;
        /**
         * The constructor seeds this with mode "word". setParamsJson replaces the whole object, so
         * a caller JSON without "mode" later fails checkParamsJson.
         */
        private JSONObject paramsJson = new JSONObject();

        @Override
        public String toString() {
            return "Params{" +
                    "looseness=" + looseness +
                    ", connectTimeout=" + connectTimeout +
                    ", responseTimeout=" + responseTimeout +
                    ", scale=" + scale +
                    ", langType=" + langType +
                    ", userId='" + userId + '\'' +
                    ", sampleRate=" + sampleRate +
                    ", online=" + online +
                    ", realtime=" + realtime +
                    ", paramsJson=" + paramsJson +
                    '}';
        }

        public Params() {
            jsonPut("mode", Mode.WORD.toString());
        }

        public boolean isOnline() {
            return online;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        public int getMaxPrefixSilence() {
            return maxPrefixSilence;
        }

        public void setMaxPrefixSilence(int maxPrefixSilence) {
            this.maxPrefixSilence = maxPrefixSilence;
        }

        public int getMaxSuffixSilence() {
            return maxSuffixSilence;
        }

        public void setMaxSuffixSilence(int maxSuffixSilence) {
            this.maxSuffixSilence = maxSuffixSilence;
        }

        public boolean isRealtime() {
            return realtime;
        }

        public void setRealtime(boolean realtime) {
            this.realtime = realtime;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public int getLooseness() {
            return looseness;
        }

        /**
         * looseness表征脚本并读适配程度 可配置范围是[0,9] 默认4
         *
         * @param looseness
         */
        public void setLooseness(int looseness) {
            this.looseness = looseness;
        }

        public int getResponseTimeout() {
            return responseTimeout;
        }

        public void setResponseTimeout(int responseTimeout) {
            this.responseTimeout = responseTimeout;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public void setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        public int getScale() {
            return scale;
        }

        /**
         * 评分模型的总体分，调整规则：[1,100]
         *
         * @param scale scale默认为100
         */
        public void setScale(int scale) {
            this.scale = scale;
        }

        public LangType getLangType() {
            return langType;
        }

        public void setLangType(LangType langType) {
            this.langType = langType;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public void setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        public float getRatio() {
            return ratio;
        }

        /**
         * Adds 0.0001 before formatting to at most three decimals, with trailing zeros dropped.
         * For example, 1.0f becomes 1.0001 and formats as "1", and 1.25f becomes 1.2501 and
         * formats as "1.25". offlineStart sends this string to the engine.
         */
        public String getRatioStr() {
            float ratio = getRatio();
            DecimalFormat df = new DecimalFormat("#.###");
            return df.format(ratio + 0.0001);
        }

        /**
         * 评测的音频流播放速度
         * attention:范围为[0.8,1.5]
         *
         * @param ratio
         */
        public void setRatio(float ratio) {
            this.ratio = ratio;
        }

        /**
         * Returns null when "mode" is missing, because jsonGetString then gives an empty string.
         * valueOf throws IllegalArgumentException for a name that matches no constant. Callers
         * rely on checkParamsJson having run first.
         */
        public Mode getMode() {
            String modeStr = jsonGetString("mode");
            if (!modeStr.toLowerCase().isEmpty()) {
                return Mode.valueOf(modeStr.toUpperCase());
            }
            return null;
        }
        public String getRefText() {
          if(langType.getValue().equals(LangType.enUS.value)){
            String  englishText =   filterChineseCharacters(jsonGetString("refText"));
            	englishText = englishText.replace("\u00A0", " ");
            return englishText;
          }
           
            return jsonGetString("refText");
        }
        /**
         * The presence test searches the whole serialized JSON text, so the word appearing in any
         * key or value passes it. The array read then decides, and any JSONException is rethrown
         * unchecked. Non-English always yields null.
         */
        public  JSONArray getPronunciation() {
            if(!paramsJson.toString().contains("pronunciation")){
                return null;
            }
            if(langType.getValue().equals(LangType.enUS.value)){
                try {
                    return  paramsJson.getJSONArray("pronunciation");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            return null;

        }
        /**
         * Returns true only when the stored value reads back as the string "true". Android's
         * org.json getString gives that for both a boolean true and the string "true". Missing
         * keys and read failures give false. getRealtimeFull and getEnableFluencyDict follow the
         * same pattern.
         */
        public  Boolean getPhonemes() {
            if(!paramsJson.toString().contains("phonemes")){
                return false;
            }
            String phonemesStr = jsonGetStringOrFalse("phonemes");
            if(phonemesStr.isEmpty()){
                return false;
            }
            if(phonemesStr.equals("true")){
                return true;
            }
            return false;
        }
        public  Boolean getRealtimeFull() {
            if(!paramsJson.toString().contains("realtime_full")){
                return false;
            }
            String realtimeStr = jsonGetStringOrFalse("realtime_full");
            if(realtimeStr.isEmpty()){
                return false;
            }
            if(realtimeStr.equals("true")){
                return true;
            }
            return false;
        }
        public  Boolean getEnableFluencyDict() {
           
            if(!paramsJson.toString().contains("enable_fluency_dict")){
                return false;
            }
            String enableFluencyDictStr = jsonGetStringOrFalse("enable_fluency_dict");
            if(enableFluencyDictStr.isEmpty()){
                return false;
            }
            if(enableFluencyDictStr.equals("true")){
                return true;
            }
            return false;
        }
        /**
         * Returns "" when the key text is absent from the JSON, and "false" when the read fails.
         */
        public  String getComparison() {
            if(!paramsJson.toString().contains("comparison")){
                return "";
            }
            return jsonGetStringOrFalse("comparison");
        }
       
        private int jsonGetInt(String key) {
            try {
                return paramsJson.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return -1;
        }

        /**
         * Yields an empty string on a missing key, which callers treat as "not set".
         */
        private String jsonGetString(String key) {
            try {
                return paramsJson.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }
        /**
         * Fallback "false" lets the boolean getters treat a failed read as off.
         */
        private String jsonGetStringOrFalse(String key) {
            try {
                return paramsJson.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "false";
        }

        private void jsonPut(String key, String value) {
            try {
                paramsJson.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        public JSONObject getParamsJson() {
            return paramsJson;
        }

        /**
         * 设置评测的相关参数
         *
         * @param paramsJson json格式的参数
         */
        public void setParamsJson(JSONObject paramsJson) {
            this.paramsJson = paramsJson;
        }

        public void setAudioUrl(boolean audioUrl) {
            this.audioUrl = audioUrl;
        }

        public boolean isAudioUrl() {
            return audioUrl;
        }
    }

    /**
     * Removes CJK unified ideographs in U+4E00–U+9FA5 only. Other scripts and CJK punctuation
     * stay. The pattern is recompiled on every call.
     */
    public static  String filterChineseCharacters(String input) {
        String regex = "[\\u4e00-\\u9fa5]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        return matcher.replaceAll("");
    }

    /**
     * Keeps each char whose encoding in the platform default charset is at most two bytes, plus
     * the listed CJK punctuation. With UTF-8, "a" (1 byte) and "é" (2 bytes) stay, "你" (3 bytes)
     * is dropped, and "，" stays because it is listed. Non-breaking spaces are turned into spaces
     * first.
     */
    public static  String removeMultiByteCharacters(String text) {
        StringBuilder filteredText = new StringBuilder();

        String replacedString =  text.replace("\u00A0", " ");

        for (int i = 0; i < replacedString.length(); i++) {
            char c = replacedString.charAt(i);
            byte[] bytes = String.valueOf(c).getBytes();
            if (bytes.length <= 2 || String.valueOf(c).equals("…") || String.valueOf(c).equals("—")|| String.valueOf(c).equals("……") || String.valueOf(c).equals("？")
                    || String.valueOf(c).equals("！")|| String.valueOf(c).equals("；")|| String.valueOf(c).equals("，")|| String.valueOf(c).equals("。")|| String.valueOf(c).equals("“")|| String.valueOf(c).equals("”")) {
                // 保留不超过两字节的字符及指定的中文标点
                filteredText.append(c);
            }
        }
        return filteredText.toString();
    }

    /**
     * 设置评测语言 enUS:英语 zhHans:中文
     * 也可采用SpeechEval的Params对象参数设置
     *
     * @param langType
     */
    public void setLangType(LangType langType) {
        // Language affects which model folder and manifest offline init uses, and which modes the
        // validators accept.
        this.params.setLangType(langType);
    }

    /**
     * 设置评分模型的总体分
     * attention:设置范围为[1,100]
     *
     * @param scale [1,100]
     */
    public void setScale(int scale) {
        // The range is enforced only at start: checkParams warns and resets anything outside
        // [1,100] to 100.
        this.params.setScale(scale);
    }

    public int getScale() {
        return params.getScale();
    }

    public float getRatio() {
        return params.getRatio();
    }

    /**
     * 设置评测的音频流播放速度
     * attention:范围为[0.8,1.5]
     *
     * @param ratio
     */
    public void setRatio(float ratio) {
        this.params.setRatio(ratio);
    }

    /**
     * 设置音频采样率
     * attention:目前仅支持16K，可不设置
     *
     * @param sampleRate
     */
    public void setSampleRate(int sampleRate) {
        this.params.setSampleRate(sampleRate);
    }

    /**
     * 设置片头静音时长，可不调此方法
     * attention:设置范围为[0,30]
     *
     * @param maxPrefixSilence
     */
    public void setMaxPrefixSilence(int maxPrefixSilence) {
        this.params.setMaxPrefixSilence(maxPrefixSilence);
    }

    /**
     * 设置片尾静音时长，可不调此方法
     * attention:设置范围为[0,30]
     *
     * @param maxSuffixSilence
     */
    public void setMaxSuffixSilence(int maxSuffixSilence) {
        this.params.setMaxSuffixSilence(maxSuffixSilence);
    }

    public void setConnti(int connti) {
        this.params.setConnti(connti);
    }

    public void setMini(int mini) {
        this.params.setMini(mini);
    }

    /**
     * 设置并读匹配程度
     * attention:可配置范围是[0,9]
     *
     * @param looseness
     */
    public void setLooseness(int looseness) {
        this.params.setLooseness(looseness);
    }

    /**
     * 设置业务接口超时时间
     * attention:可配置范围是[5,120],如果长时间未收到响应结果则中断当前评测调用，返回超时
     *
     * @param responseTimeout 默认15s
     */
    public void setResponseTimeout(int responseTimeout) {
        // Offline, doStop waits this many seconds for a result before timeoutCallback fires.
        // Online, onlineDoStart resets values outside [5,120] to 15.
        this.params.setResponseTimeout(responseTimeout);
    }

    /**
     * 设置服务器端地址
     *
     * @param serverAPI
     */
    public void setServerAPI(String serverAPI) {
        // Goes to a static field in Params, so it applies to every SpeechEval instance.
        this.params.setServerAPI(serverAPI);
    }

    /**
     * 设置测试服务器端地址
     *
     * @param testServerAPI
     */
    public void setTestServerAPI(String testServerAPI) {
        this.params.setTestServerAPI(testServerAPI);
    }
    

    /**
     * 设置语音服务器连接超时时间
     * attention:可配置范围是[5,60]
     *
     * @param connectTimeout
     */
    public void setConnectTimeout(int connectTimeout) {
        this.params.setConnectTimeout(connectTimeout);
    }

    /**
     * Replaces the whole JSON, including the default "mode" seeded by the Params constructor.
     */
    public void setParamsJson(JSONObject json) {
        this.params.setParamsJson(json);
    }

    /**
     * Validates paramsJson in a fixed order and returns null when it passes: mode present, offline
     * language initialized, mode parseable and allowed for the language, then refText checks or
     * answer checks. Errors come from the online or offline family depending on params.online. For
     * example, mode "qa" with zhHans fails with errOnlineParam and the message prefix "mode".
     */
    private ErrorCodes.ErrorCode checkParamsJson() {
        JSONObject json = params.getParamsJson();
        try {
            if (!json.has("mode")) {
                ErrorCodes.ErrorCode e;
                if (params.online) e = errOnlineParamAbsent;
                else e = errOfflineParamAbsent;
                return newError(e, "mode" + e.getMsg());
            }
            // Offline evaluation needs init to have set initEn or initZn for the chosen language.
            // Otherwise start is refused before any engine call.
            if (!params.online) {
                if (params.langType.getValue().equals(LangType.enUS.getValue()) && !initEn) {
                    return errInternalGetResultInvalidModeNull;
                }
                if (params.langType.getValue().equals(LangType.zhHans.getValue()) && !initZn) {
                    return errInternalGetResultInvalidModeNull;
                }
            }
            String mode = json.getString("mode");
            Mode[] modes = Mode.values();
            boolean exist = false;
            boolean illegal = false;
            Mode other = null;
            // valueOf throws IllegalArgumentException for an unknown name, so a typo such as
            // "sentense" takes the same path as a mode that is not allowed.
            try {
                other = Mode.valueOf(mode.toUpperCase());
                if (!params.online && params.langType == LangType.enUS &&
                        other != Mode.WORD &&
                        other != Mode.SENTENCE &&
                        other != Mode.CHAPTER &&
                        other != Mode.PHONEME) {
                    illegal = true;
                }
                // Unlike the English list just above, this Chinese list applies online as well as
                // offline.
                if (params.langType == LangType.zhHans &&
                        other != Mode.WORD &&
                        other != Mode.SENTENCE &&
                        other != Mode.CHAPTER &&
                        other != Mode.PHONEME &&
                        other != Mode.POEM &&
                        other != Mode.ELECTIVE &&
                        other != Mode.RECITE &&
                        other != Mode.FREEDOM) {
                    illegal = true;
                }
            } catch (IllegalArgumentException e) {
                illegal = true;
            }
            // Any constant that valueOf returned is in values(), so exist ends up equal to
            // !illegal.
            if (!illegal) {
                for (Mode m : modes) {
                    if (m.equals(other)) {
                        exist = true;
                        break;
                    }
                }
            }
            if (!exist) {
                ErrorCodes.ErrorCode e;
                if (params.online) e = errOnlineParam;
                else e = errOfflineParam;
                return newError(e, "mode" + e.getMsg());
            }
            // Offline always needs refText. Online needs it only for non-advanced modes.
            if (!params.online || !other.isAdvanced()) {
                if (!json.has("refText")) {
                    ErrorCodes.ErrorCode e;
                    if (params.online) e = errOnlineParamAbsent;
                    else e = errOfflineParamAbsent;
                    return newError(e, "refText" + e.getMsg());
                }
                // Trimmed before the empty and length checks, so surrounding spaces do not count
                // toward the limit.
                String refText = json.getString("refText").trim();
                if (refText.isEmpty()) {
                    ErrorCodes.ErrorCode e;
                    if (params.online) e = errOnlineParam1;
                    else e = errOfflineRefTextContent;
                    // Unlike the other branches, this passes code and message separately, so the
                    // message carries no "refText" prefix.
                    return newError(e.getCode(), e.getMsg());
                }
                if (!validRefTextLength(refText, other)) {
                    if (params.online) return errOnlineRefTextTooLong;
                    return errOfflineRefTextTooLong;
                }
                return null;
            }
            // Only advanced modes evaluated online reach this switch.
            switch (other) {
                case QA:
                case TOPIC:
                case RETELL: {
                    // "answer" must be a non-empty array whose items are objects with a string
                    // "text". For example, [{"text":"yes"}] passes, while [{"text":1}] fails with
                    // the prefix "answer[0].text".
                    if (!json.has("answer")) {
                        ErrorCodes.ErrorCode e = errOnlineParamAbsent;
                        return newError(e, "answer" + e.getMsg());
                    }
                    Object answer = json.get("answer");
                    if (!(answer instanceof JSONArray)) {
                        ErrorCodes.ErrorCode e = errOnlineParam;
                        return newError(e, "answer" + e.getMsg());
                    }
                    JSONArray answerArr = (JSONArray) answer;
                    if (answerArr.length() == 0) {
                        ErrorCodes.ErrorCode e = errOnlineParam;
                        return newError(e, "answer" + e.getMsg());
                    }
                    for (int i = 0; i < answerArr.length(); i++) {
                        Object item = answerArr.get(i);
                        if (!(item instanceof JSONObject)) {
                            ErrorCodes.ErrorCode e = errOnlineParam;
                            return newError(e, "answer" + e.getMsg());
                        }
                        JSONObject itemObj = (JSONObject) item;
                        if (!itemObj.has("text")) {
                            ErrorCodes.ErrorCode e = errOnlineParamAbsent;
                            return newError(e, String.format(Locale.CHINA, "answer[%d].text", i) + e.getMsg());
                        }
                        Object text = itemObj.get("text");
                        if (!(text instanceof String)) {
                            ErrorCodes.ErrorCode e = errOnlineParam;
                            return newError(e, String.format(Locale.CHINA, "answer[%d].text", i) + e.getMsg());
                        }
                    }
                    return null;
                }
                default:
                    return null;
            }
        } catch (JSONException e) {
            // Any JSON read failure is reported as a parameter error, and the offending JSON is
            // printed to stderr.
            e.printStackTrace();
            ErrorCodes.ErrorCode err;
            if (params.online) err = newError(errOnlineParam, "paramsJson解析失败");
            else err = newError(errOfflineParam, "paramsJson解析失败");
            System.err.println(json);
            return err;
        }
    }

    /**
     * Unlike Params.getMode, a missing "mode" falls back to WORD here. An unknown name still
     * throws IllegalArgumentException, which is not caught.
     */
    public Mode getMode() {
        try {
            String modeString = params.getParamsJson().getString("mode").toLowerCase();
            return Mode.valueOf(modeString.toUpperCase());
        } catch (JSONException e) {
            e.printStackTrace();
            return Mode.WORD;
        }
    }

    public void setAudioUrl(boolean audioUrl) {
        this.params.setAudioUrl(audioUrl);
    }

    public void setOnline(boolean online) {
        this.params.setOnline(online);
    }

    /**
     * 设置是否使用实时评测接口
     *
     * @param realtime
     */
    public void setRealtime(boolean realtime) {
        this.params.setRealtime(realtime);
    }

    public boolean isRealtime() {
        return params.isRealtime();
    }

    public boolean isOnline() {
        return params.isOnline();
    }

    /**
     * startCalled is static, so one instance's session blocks start on every other instance until
     * it is cleared.
     */
    void setStartCalled(boolean startCalled) {
        SpeechEval.startCalled = startCalled;
    }

    /**
     * Routes by params.online, so which error family and logger apply follows the current mode
     * setting.
     */
    void onError(ErrorCodes.ErrorCode err) {
        if (params.online) onErrorOnline(err);
        else onErrorOffline(err);
    }

    void onErrorOnline(String code, String msg) {
        onErrorOnline(newError(code, msg));
    }

    /**
     * The session flags are cleared before the cancel check, so a cancelled session can start
     * again even though its listener gets no error.
     */
    void onErrorOnline(ErrorCodes.ErrorCode err) {
        isStart = false;

        setStartCalled(false);
        if (isCancelCalled()) return;

        logOnlineError(err);
        listener.onError(getTaskId(),err.getCode(), err.getMsg());
        onErrorCalled = true;
    }

    /**
     * offTask is false only when offlineDoStart failed its parameter checks. In that case the UUID
     * taskId is reported, because the native start never produced jniTaskIdnew. The listener hears
     * every error, but onErrorCalled limits logging to once per session.
     */
    void onErrorOffline(ErrorCodes.ErrorCode err) {
        isStart = false;

        setStartCalled(false);
        if (isCancelCalled()) return;
        if (offTask ==false) {
            listener.onError(taskId,err.getCode(), err.getMsg());
        } else {
            listener.onError(jniTaskIdnew,err.getCode(), err.getMsg());
        }
        if (onErrorCalled) return;
        logOfflineError(err, "", params.online);
        onErrorCalled = true;
    }

    /**
     * Logs the native method and its return as "method#code#message", for example
     * "soe_set_data#-11002#...". Unlike the single-argument form, this one leaves isStart
     * unchanged.
     */
    void onErrorOffline(ErrorCodes.ErrorCode err, String methodName, int retCode, String retMsg) {

        setStartCalled(false);
        if (isCancelCalled()) return;
        listener.onError(getTaskId(),err.getCode(), err.getMsg());
        if (onErrorCalled) return;
        logOfflineError(err, String.format(Locale.CHINA, "%s#%d#%s", methodName, retCode, retMsg), params.online);
        onErrorCalled = true;
    }

    void onWarningOnline(ErrorCodes.ErrorCode err) {
        onWarningOnline(err.getCode(), err);
    }

    /**
     * Keeps the errOfflineParam code and appends ":" and the parameter name to the message. It
     * routes by params.online, like warningOnlineParam below.
     */
    private void warningOfflineParam(String msg) {
        ErrorCodes.ErrorCode err = errOfflineParam;
        ErrorCodes.ErrorCode warning = new ErrorCodes.ErrorCode(err.getCode(), err.getMsg() + ":" + msg);
        if (params.online) onWarningOnline(warning.getCode(), warning);
        else onWarningOffline(warning.getCode(), warning);
    }

    private void warningOnlineParam(String msg) {
        ErrorCodes.ErrorCode err = errOnlineParam;
        ErrorCodes.ErrorCode warning = new ErrorCodes.ErrorCode(err.getCode(), err.getMsg() + ":" + msg);
        if (params.online) onWarningOnline(warning.getCode(), warning);
        else onWarningOffline(warning.getCode(), warning);
    }

    private void onWarningOnline(String code, String msg) {
        onWarningOnline(code, newError(code, msg));
    }

    /**
     * Warnings raised after cancel are dropped, with no log and no callback.
     */
    private void onWarningOnline(String code, ErrorCodes.ErrorCode err) {

        if (isCancelCalled()) return;
        SoeLog.onlineWarning(context, appId, getTaskId(), getModule(), err, params.langType);
        listener.onWarning(getTaskId(),code, err.getMsg());
    }

    /**
     * This form has no cancel check, so audio-too-long and realtime warnings still reach the
     * listener after cancel.
     */
    private void onWarningOffline(ErrorCodes.ErrorCode err) {
        SoeLog.offlineWarning(context, appId, getTaskId(), getModule(), err, params.online, params.langType);
        listener.onWarning(getTaskId(),err.getCode(), err.getMsg());
    }

    private void onWarningOffline(String code, ErrorCodes.ErrorCode err) {
        if (isCancelCalled()) return;
        SoeLog.offlineWarning(context, appId, getTaskId(), getModule(), err, params.online, params.langType);
        listener.onWarning(getTaskId(), code, err.getMsg());
    }

    /**
     * Fires at most once per session, since start resets onAudioTooLongCalled. It warns and then
     * stops the session so a result can still be produced.
     */
    private void onAudioTooLongOffline() {
        if (onAudioTooLongCalled) return;
        onAudioTooLongCalled = true;
        onWarningOffline(errAudioTooLong);
        stop();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPlayBackListener(PlayBackListener listener) {
        this.playListener = listener;
    }

    /**
     * Volume is taken from the raw buffer before the wav header is removed. calculateVolume reads
     * byte pairs, so buffers must have even length. Data fed after a failed parameter check
     * (startError) is discarded with only a test log.
     */
    public void feed(byte[] data) {
        if (startError) {
            SoeTestLog.log("ws-setData","startError");
            return;
        }

        SoeTestLog.log("ws-audio-feed","length:" + data.length);

        if (listener != null) listener.onGetVolume(calculateVolume(data, data.length));

        byte[] newData = WavUtils.removeWavHeader(data);
        if (newData.length == 0) {
            SoeTestLog.log("ws-setData","newData.length == 0");
            return;
        }
        // The trailing true is passed through to online.setData unchanged.
        if (params.online) online.setData(this, newData, true);
        else offlineSetData(newData);

    }

    /**
     * dataLen lets doStop flag a session that received no audio. With sleep on, it waits
     * data.length/32 ms, which is real time for 16 kHz 16-bit mono (32 bytes per ms); for example,
     * 1920 bytes wait 60 ms.
     */
    void offlineSetData(byte[] data) {
        dataLen += data.length;
        String output = offlineDoSetData(data);

        if (sleep) {
            int time = data.length / 32;
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // An empty engine output or error_code 0 means the chunk was accepted.
        if (output.isEmpty()) return;
        int errorCode = JSONUtils.getInt(output, "error_code");
        if (errorCode == 0) return;
        String msg = JSONUtils.getString(output, "message");

        ErrorCodes.ErrorCode err = null;
        switch (errorCode) {
            case -11002:
                err = errInternalSetDataParam;
                break;
            case -32767:
                err = errInternalSetDataOutJsonSize;
                break;
            case -10005:
                if (msg.contains("Failed to set data to frontend")) err = errInternalSetDataErr1;
                else if (msg.contains("Failed to calc prob")) err = errInternalSetDataErr2;
                else err = newError(errorCode, msg);
            default:
                break;
        }

        if (err == null) err = newError(errorCode, msg);

        // These three codes are handled before the generic error path: -11003 warns, clears the
        // timeout and stops; -11009 only warns; -11008 warns and stops.
        if (errorCode == -11003) {
            onAudioTooLongOffline();
            removeTimeoutCallback();
            return;
        }
        if (errorCode == -11009) {
            onWarningOffline(errInternalSetDataMaxP);
            return;
        }
        if (errorCode == -11008) {
            onWarningOffline(errInternalSetDataMaxS);
            stop();
            return;
        }
        onErrorOffline(err, "soe_set_data", errorCode, msg);
    }

    public boolean isSaveAudio() {
        return saveAudio;
    }

    public void setSaveAudio(boolean saveAudio) {
        this.saveAudio = saveAudio;
    }
    
    public String getAudioSavePath() {
	return audioSavePath;
    }
    
    public void setAudioSavePath(String audioSavePath) {
	this.audioSavePath = audioSavePath;
    }

    public boolean isRenameWavFile() {
        return renameWavFile;
    }

    public void setRenameWavFile(boolean renameWavFile) {
        this.renameWavFile = renameWavFile;
    }

    private String offlineInitModelSession(Context context, String modelPath, String soeLang, String authCode) {
        return offline.init(this, context, modelPath, soeLang, params.sampleRate, authCode);
    }

    /**
     * Passes startSave as a callback, so the pcm file is opened only when the native start asks
     * for it. The ratio goes as the formatted string from getRatioStr.
     */
    private String offlineStart() {
        return offline.start(this, context, authCode, params.langType,
                params.getMode(), params.looseness, params.scale, params.sampleRate,
                params.getRefText(), params.getRatioStr(), saveAudio, this::startSave, params.realtime,
                params.getMaxPrefixSilence(), params.getMaxSuffixSilence(),params.getConnti());
    }

    /**
     * Returns an error string without calling the engine when mode is absent, so offlineSetData
     * reports it instead of the native call failing.
     */
    private String offlineDoSetData(byte[] data) {
        if(params.paramsJson == null){
             return ErrorCodes.newErrorString(errOfflineParam,"mode错误:" + params.getMode());
        }
        if(params.getMode() == null){
                return ErrorCodes.newErrorString(errOfflineParam, "mode错误:" + params.getMode());
        }else{
                return offline.setData(this, data, params.langType, params.sampleRate, params.getMode(), saveAudio, new JNIImpl.SetDataListener() {
                    @Override
                    public void audioTooLong() {
                        onAudioTooLongOffline();
                        removeTimeoutCallback();
                    }

                    @Override
                    public void saveAudio(byte[] data) {
                    	// If either language was initialized as OralTypeMixed successfully,
                    	// offline chunks are not written to the pcm file, whichever language is
                    	// active.
                    	if (initOralTypeMixedEn) {
                    		return;
                    	} else if (initOralTypeMixedZn) {
                    		return;
                    	} else {
                    		SpeechEval.this.saveAudio(data);
                    	}
                    }

                    @Override
                    public void invokeOrderError() {
                        if (!useSdkRecorder) {
                            ErrorCodes.ErrorCode err = errInvokeOrder;
                            onErrorOffline(newError(err.getCode(), err.getMsg() + ":setData前未调用start"));
                        }
                        removeTimeoutCallback();
                    }

                    // Only sentence and chapter modes forward realtime results. The raw result is
                    // compared with the last one saved in SpUtils under "real-time-result", which
                    // is shared across instances, so a repeated result is dropped. The forwarded
                    // JSON gains a seconds timestamp and the language's task id.
                    @Override
                    public void onRealtimeResult(String result) {
                        try {
                            if (params.getMode() != Mode.SENTENCE && params.getMode() != Mode.CHAPTER)
                                return;
                            JSONObject jsonObject = new JSONObject(result);
                            int error_code = jsonObject.getInt("error_code");
                            if (error_code == -11008) {
                                onWarningOffline(errInternalSetDataMaxS);
                                SpeechEval.this.stop();
                                return;
                            }
                            if (error_code == -11009) {
                                onWarningOffline(errInternalSetDataMaxP);
                                return;
                            }
                            if (error_code != 0) return;
                            JSONObject resultJson = jsonObject.getJSONObject("result");
                            resultJson.put("timestamp", System.currentTimeMillis() / 1000);
                            if (params.langType.equals(LangType.enUS))
                                resultJson.put("taskId", jniTaskId);
                            else
                                resultJson.put("taskId", jniTaskIdZh);
                            String lastRealtimeResult = SpUtils.getString(SpeechEval.this.context, "real-time-result");
                            if (!lastRealtimeResult.equals(result)) {
                                SpUtils.save(SpeechEval.this.context, "real-time-result", result);
                                SpeechEval.this.onRealtimeResult(resultJson.toString(), true);
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }

                });
        }
       
    }

    /**
     * The StopListener callbacks connect the native stop to this class. onResult clears isStart,
     * hands the result to offlineOnResult, and renames the saved wav when renameWavFile is on.
     */
    void offlineStop() {
        offline.stop(this, saveAudio, params.langType, params.sampleRate, new JNIImpl.StopListener() {
            @Override
            public void invokeOrderError() {

                if (!useSdkRecorder) {
                    ErrorCodes.ErrorCode err = errInvokeOrder;
                    onErrorOffline(newError(err.getCode(), err.getMsg() + ":stop前未调用start"));
                }
                removeTimeoutCallback();
            }

            @Override
            public void stopSending() {
                listener.onStopSending();
            }

            @Override
            public void stopSave() {
                SpeechEval.this.stopSave();
            }

            @Override
            public void onResult(String result) {
                isStart = false;

                offlineOnResult(result);
                if (!renameWavFile) return;
                rename(result, false);
            }

        });
    }

    /**
     * Builds the new name from the number of .wav files already in the folder (counting this one),
     * refText, overall, a timestamp and the source. For example, a folder with 3 wavs, refText
     * "apple" and overall 85.5 gives "3-apple-85.5-<yyyyMMdd-HHmmss>-offline.wav". The online
     * score sits at the top level, the offline score under "result". Any JSON failure leaves the
     * file unchanged.
     */
    private void rename(String result, boolean online) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONObject res;
            if (online) {
                res = jsonObject;
            } else {
                res = jsonObject.getJSONObject("result");
            }
            String refText = "";
            if (res.has("refText")) refText = res.getString("refText");
            double overall = res.getDouble("overall");
            if (lastWavPath == null) return;
            File file = new File(lastWavPath);
            if (!file.exists()) return;
            File parent = file.getParentFile();
            int id = parent.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".wav");
                }
            }).length;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
            String newFileName = id + "-" + refText + "-" + overall + "-" + sdf.format(new Date()) + "-";
            if (online) newFileName += "online";
            else newFileName += "offline";
            newFileName += ".wav";
            File newFile = new File(file.getParentFile(), newFileName);
            file.renameTo(newFile);
        } catch (JSONException e) {
        }
    }

    /**
     * Offline, the timeout is posted before offlineStop so the callback is already armed. It fires
     * after responseTimeout seconds (15 gives 15000 ms) unless a result or error path calls
     * removeTimeoutCallback first.
     */
    void doStop() {
        if (params.online) {
            online.stop(this, saveAudio, () -> {
                listener.onStopSending();
            });
        } else {
            if (dataLen == 0) offLineAudioLengthZero = true;
            int timeout = params.getResponseTimeout();
            handler.postDelayed(timeoutCallback, timeout * 1000L);
            dataLen = 0;
            offlineStop();
        }
    }

    /**
     * Has no effect until init has finished and set loaded. It clears the UUID task id and
     * releases all native sessions.
     */
    public void destroy() {
        if (!loaded) return;
        taskId = "";
        offline.finishAll();
    }

    String getLangtype() {
        return params.langType.getValue();
    }


    /**
     * Work runs on a new single-thread executor, so every engineInitState call comes from that
     * background thread. shutdown lets the thread end once the task is done. The listener and the
     * setInitLanguageEn/Zn choices must be set before this call; without a listener it returns
     * silently. English steps always run before Chinese ones.
     */
    public void init(String appId, String appSecret, String userId) {
        
	ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
        	
        	if (listener == null) return;
        	onErrorCalled = false;
        	SpeechEval.this.appSecret = appSecret;
        	SpeechEval.this.appId = appId;
        	params.setUserId(userId);
        	taskId = UUID.randomUUID().toString();
        	
        	ErrorCodes.ErrorCode err = null;
        	// Blank or whitespace-only credentials are rejected before any network or model work.
        	boolean empty = isEmpty(appId) || isEmpty(appSecret);
        	List<ErrorCodes.ErrorCode> initResults = new ArrayList<>();
        	if (empty) {
        		err = errOnlineParamAbsent;
        		err = newError(err, "appId/appSecret不能为空");
        		listener.engineInitState(err.getCode(), err.getMsg());
        		return;
        	}
        	if (initOnlineEn.equals(InitSettingOnline.OraloffLine) ||
    			initOnlineZn.equals(InitSettingOnline.OraloffLine) ||
    			initOnlineEn.equals(InitSettingOnline.OralTypeMixed) ||
    			initOnlineZn.equals(InitSettingOnline.OralTypeMixed) ) {
        		// The threshold is 100,000,000 bytes on the data partition, checked only when an
        		// offline or mixed language is requested.
        		if (getFreeSpace() < 100 * 1000 * 1000) {
        			err = errNoEnoughSpace;
        			if (listener == null) return;
        			listener.engineInitState(err.getCode(), err.getMsg());
        			return;
        		}
        	}
        	// A cached token JSON for this appId skips the token request, and that step is counted
        	// as success.
        	String tokenJson = SpUtils.getString(context, "soe-token-json-" + appId);
        	if(initOnlineEn.equals(InitSettingOnline.OralOnLine)){
        		if (tokenJson.isEmpty()) {
        			err = createToken(appId, appSecret, InitEvaluateLanguage.InitenUS.getValue());
        			initResults.add(err);
        		} else {
        			err = ErrorCodes.success;
        			initResults.add(err);
        		}
        	}
        	// modelInitIdle keeps the model copy and init from overlapping, and English and Chinese
        	// share it. initEn is set whatever offlineInit returned, and checkParamsJson relies on
        	// that flag.
        	if (initOnlineEn.equals(InitSettingOnline.OraloffLine) && modelInitIdle) {
        		modelInitIdle = false;
        		copyModel(LangType.enUS.getValue());
        		err = offlineInit(appId, appSecret, true, InitEvaluateLanguage.InitenUS.getValue());
        		modelInitIdle = true;
        		initEn = true;
        		initResults.add(err);
        		
        	}
        	// Mixed mode needs both a token and a model. initOralTypeMixedEn is set only on code
        	// "00000", while initEn is set whatever the init returned.
        	if (initOnlineEn.equals(InitSettingOnline.OralTypeMixed)) {
        		if (tokenJson.isEmpty()) {
        			err = createToken(appId, appSecret, InitEvaluateLanguage.InitenUS.getValue());
        			initResults.add(err);
        		} else {
        			err = ErrorCodes.success;
        			initResults.add(err);
        		}
        		// When modelInitIdle is already false, the offline part is skipped entirely and
        		// adds nothing to initResults.
        		if (modelInitIdle) {
	        		modelInitIdle = false;
	        		copyModel(LangType.enUS.getValue());
	        		err = offlineInit(appId, appSecret, true, InitEvaluateLanguage.InitenUS.getValue());
		        	if (err.getCode().equals("00000")) {
		        		initOralTypeMixedEn = true;
		        	}
	        		modelInitIdle = true;
	        		initEn = true;
	        		initResults.add(err);
        		}
        	}
        	// Re-read after the English steps, so a token JSON stored meanwhile is seen and the
        	// Chinese steps skip createToken.
        	String tokenJson1 = SpUtils.getString(context, "soe-token-json-" + appId);
        	if (initOnlineZn.equals(InitSettingOnline.OralOnLine)) {
        		if (tokenJson1.isEmpty()) {
        			err = createToken(appId, appSecret, InitEvaluateLanguage.InitzhHans.getValue());
        			initResults.add(err);
        		} else {
        			err = ErrorCodes.success;
        			initResults.add(err);
        		}
        	}
        	if (initOnlineZn.equals(InitSettingOnline.OraloffLine) && modelInitIdle) {
        		modelInitIdle = false;
        		copyModel(LangType.zhHans.getValue());
        		err = offlineInit(appId, appSecret, true, InitEvaluateLanguage.InitzhHans.getValue());
        		modelInitIdle = true;
        		initZn = true;
        		initResults.add(err);
        	}
            if (initOnlineZn.equals(InitSettingOnline.OralTypeMixed)) {
                if (tokenJson1.isEmpty()) {
                    err = createToken(appId, appSecret, InitEvaluateLanguage.InitzhHans.getValue());
                    initResults.add(err);
                } else {
                    err = ErrorCodes.success;
                    initResults.add(err);
                }
                if (modelInitIdle) {
                    modelInitIdle = false;
                    copyModel(LangType.zhHans.getValue());
                    err = offlineInit(appId, appSecret, true, InitEvaluateLanguage.InitzhHans.getValue());
                    if (err.getCode().equals("00000")) {
                        initOralTypeMixedZn = true;
                    }
                    modelInitIdle = true;
                    initZn = true;
                    initResults.add(err);
                }
            }
        	
        	// A null err means neither language was configured, and then no engineInitState
        	// callback is sent. If any step in initResults succeeded, overall success is reported,
        	// matched by its toString. Otherwise the last error is reported.
        	if (err != null) {
        		if(initResults.toString().contains(ErrorCodes.success.toString())){
        			loaded = true;
        			listener.engineInitState(ErrorCodes.success.getCode(),ErrorCodes.success.getMsg());
        		}else{
        			loaded = true;
        			listener.engineInitState(err.getCode(), err.getMsg());
        		}
        	}
        });
        executor.shutdown();
    }

    /**
     * Blocks the calling thread, polling every 100 ms, until one InitListener callback fills ret.
     * It returns success, or the error or warning code reported. A token is stored under
     * "soe-token-" only on success.
     */
    private ErrorCodes.ErrorCode createToken(String appId, String appSecret,String langType) {
        ErrorCodes.ErrorCode[] ret = new ErrorCodes.ErrorCode[]{null};
        online.init(context, this, appId, appSecret,langType,new SpeechEvalOnline.InitListener() {
            @Override
            public void onError(String code, String msg) {
                ret[0] = newError(code, msg);
                onErrorOnline(ret[0]);
            }

            @Override
            public void onWarning(String code, String msg) {
                ret[0] = newError(code, msg);
                onWarningOnline(ret[0]);
            }

            @Override
            public void onGetToken(String token) {
                ret[0] = success;
                SpUtils.save(context, "soe-token-" + appId, token);
            }
        });
        while (ret[0] == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return ret[0];
    }

    /**
     * Pairs the auth code with the outcome. authCode is empty when onlineAuth failed.
     */
    static class OnlineAuthResult {
        public String getAuthCode() {
            return authCode;
        }

        private final String authCode;
        private final ErrorCodes.ErrorCode err;

        public OnlineAuthResult(String authCode, ErrorCodes.ErrorCode err) {
            this.authCode = authCode;
            this.err = err;
        }

        @Override
        public String toString() {
            return "OnlineAuthResult{" +
                    "authCode='" + authCode + '\'' +
                    ", err=" + err +
                    '}';
        }
    }

    /**
     * Skips the cached code (checkCache false) and forwards the renew flag and listener to
     * SpeechEvalAuth.
     */
    private void offlineRenew(String appId, String appSecret, boolean renew, SpeechEvalAuth.RenewalListener listener) {
        onlineAuth(appId, appSecret, false, renew, listener);
    }

    private void getOfflineExpireTime(GetOfflineExpireTimeListener listener) {
        String authCode = getAuthCode();
        if (authCode == null || authCode.trim().isEmpty()) {
            ErrorCodes.ErrorCode err = errInvalidAuth;
            listener.onError(err.getCode(), err.getMsg());
            return;
        }
        getOfflineExpireTimeCheck(listener, authCode);
    }

    /**
     * A "timestamp" in the check result is delivered directly. Codes -40006 and -40001 report
     * errInvalidAuth. -40005 and -40010 re-authenticate online and check again with the new code.
     * Any other code, or a JSON failure, produces no callback.
     */
    private void getOfflineExpireTimeCheck(GetOfflineExpireTimeListener listener, String authCode) {
        SpeechEvalAuth.check(this, context, appId, appSecret, authCode, result -> {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("timestamp")) {
                    listener.onGetResult(jsonObject.getLong("timestamp"));
                } else {
                    int errorCode = jsonObject.getInt("error_code");
                    switch (errorCode) {
                        case -40006:
                        case -40001:
                            ErrorCodes.ErrorCode err = errInvalidAuth;
                            listener.onError(err.getCode(), err.getMsg());
                            break;
                        case -40005: // 授权过期
                        case -40010: // machine不匹配
                            OnlineAuthResult authResult = onlineAuth(appId, appSecret, false, false, null);
                            getOfflineExpireTimeCheck(listener, authResult.authCode);
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * With checkCache, a stored auth code is returned at once as success. Otherwise it blocks,
     * polling every 100 ms, until SpeechEvalAuth reports an auth code or an error. A received code
     * is persisted before the wait ends.
     */
    OnlineAuthResult onlineAuth(String appId, String appSecret, boolean checkCache, boolean renewal,
                                SpeechEvalAuth.RenewalListener listener) {

        if (checkCache) {
            String authCodeCache = getAuthCode();
            if (!authCodeCache.isEmpty()) {
                return new OnlineAuthResult(authCodeCache, success);
            }
        }

        final String[] authCode = new String[]{""};
        final ErrorCodes.ErrorCode[] err = new ErrorCodes.ErrorCode[]{null};

        SpeechEvalAuth.onlineAuth(context, getI18n(),
                appId, appSecret, params.userId,
                new String[]{params.langType.getValue()}, renewal,
                new SpeechEvalAuth.Listener() {
                    @Override
                    public void onError(String code, String msg) {
                        ErrorCodes.ErrorCode e = newError(code, msg);

                        err[0] = e;
                    }

                    @Override
                    public void onAuth(String authCodes) {
                        authCode[0] = authCodes;
                        err[0] = success;

                        saveAuthCode(appId, authCode[0]);
                    }

                    @Override
                    public void logErrorMsg(String code, String message) {
                        logOnlineError(newError(code, message));
                    }
                }, listener);

        while (err[0] == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return new OnlineAuthResult(authCode[0], err[0]);
    }

    /**
     * Keyed per appId, so different apps on one device keep separate auth codes.
     */
    private void saveAuthCode(String appId, String authCode) {
        SpUtils.save(context, "online-auth-v2-" + appId, authCode);
    }

    private String getAuthCode() {
        return SpUtils.getString(context, "online-auth-v2-" + appId);
    }

    private void clearAuthCode() {
        SpUtils.save(context, "online-auth-v2-" + appId, "");
    }

    public void clearAuthCode(String appId) {
        SpUtils.save(context, "online-auth-v2-" + appId, "");
    }

    /**
     * The auth code handed to the native start. offlineInitOnlineAuth sets it to "error" for the
     * 1219x family and 12198, and offlineInit or offlineDoStart refresh it from cache or online
     * auth.
     */
    private String authCode = "";

    /**
     * A cached auth code with checkCache goes straight to model init. Otherwise it authenticates
     * online and then applies a grace window. A deadline from the manifest, a first-use start time
     * and maxDay decide whether the model may init without waiting for the auth result. For
     * example, with maxDay 7 and a start 3.5 days ago it inits with an empty code; at 7.2 days it
     * waits.
     */
    private ErrorCodes.ErrorCode offlineInit(String appId, String appSecret, boolean checkCache,String langtype) {
        String authCode = getAuthCode();

        List<ErrorCodes.ErrorCode> list = new ArrayList<>();

        if (authCode.isEmpty() || !checkCache) {
            ErrorCodes.ErrorCode err = offlineInitOnlineAuth(appId, appSecret, checkCache);
            list.add(err);

            int maxDay = getMaxDay();

            long deadline = getDeadline();
            // A deadline of -1 means the manifest value could not be decrypted, so init must wait
            // for the auth outcome.
            if (deadline == -1) {
                return waitForAuthThenInit(appId, appSecret, list, checkCache,langtype);
            }
            long now = System.currentTimeMillis();
            if (now > deadline) {
                return waitForAuthThenInit(appId, appSecret, list, checkCache,langtype);
            }

            long startTime = getStartTime();
            // On the first offline attempt the start time is recorded and the grace period begins.
            // maxDay 0 disables the grace period.
            if (startTime == 0) {
                saveStartTime();
                if (maxDay == 0) {
                    return waitForAuthThenInit(appId, appSecret, list, checkCache,langtype);
                }

                return prepareInitModelSession(appId, appSecret, "",langtype);
            }

            now = System.currentTimeMillis();
            // Elapsed days as a float. For example, 302400 s gives 302400/60/60/24 = 3.5.
            long seconds = (now - startTime) / 1000;
            float days = seconds / 60f / 60 / 24;
            if (days >= maxDay || maxDay == 0) {
                return waitForAuthThenInit(appId, appSecret, list, checkCache,langtype);
            }

            return prepareInitModelSession(appId, appSecret, "",langtype);
        } else {
            this.authCode = authCode;

            return prepareInitModelSession(appId, appSecret, authCode,langtype);
        }
    }

    /**
     * Always called with one auth outcome in the list. Success clears the grace start time and
     * inits. Once the grace window is over, 11111 maps to errNetwork and 12101 to errInvalidAuth.
     * While it is still open, a 1219x code is returned, and any other failure triggers another
     * online auth and a recursive retry.
     */
    private ErrorCodes.ErrorCode waitForAuthThenInit(String appId, String appSecret,
                                                     List<ErrorCodes.ErrorCode> list,
                                                     boolean checkCache,String langtype) {

        while (list.isEmpty()) {

        }
        ErrorCodes.ErrorCode err = list.remove(0);
        if (err.equals(success)) {
            clearStartTime();
            return prepareInitModelSession(appId, appSecret, "",langtype);
        }
        int maxDay = getMaxDay();

        long startTime = getStartTime();
        long now = System.currentTimeMillis();
        long seconds = (now - startTime) / 1000;
        float days = seconds / 60f / 60 / 24;
        long deadline = getDeadline();
        if (days >= maxDay || maxDay == 0 || now >= deadline) {
            if ("11111".equals(err.getCode())) {
                return errNetwork;
            } else if ("12101".equals(err.getCode())) {
                return errInvalidAuth;
            } else {
                return err;
            }
        }

        switch (err.getCode()) {
            case "12191":
            case "12192":
            case "12193":
            case "12194":
            case "12195":
                return err;
            default:
                return waitForAuthThenInit(appId, appSecret, new ArrayList<ErrorCodes.ErrorCode>() {{
                    add(offlineInitOnlineAuth(appId, appSecret, checkCache));
                }},checkCache,langtype);
        }
    }

    /**
     * Reads the second line of <langType>.txt, from modelPath when it is custom and from assets
     * otherwise, and takes field 1 of its "|" fields. For example, "a|3|b" gives 3. Missing or
     * unparsable fields and negative values give 7.
     */
    private int getMaxDay() {
        int maxDay = 7;
        BufferedReader reader;
        try {
            if (!getModelPath().equals(context.getExternalFilesDir(null).getPath())) {
                FileInputStream fis = new FileInputStream(getModelPath() + "/" + params.langType + ".txt");
                reader = new BufferedReader(new InputStreamReader(fis));
                reader.readLine();
            } else {
                InputStream is = context.getAssets().open(params.langType + ".txt");
                reader = new BufferedReader(new InputStreamReader(is));
                reader.readLine();
            }
            String line = reader.readLine();
            if (line != null) {
                String[] arr = line.split("\\|");
                if (arr.length >= 2) {
                    try {
                        maxDay = Integer.parseInt(arr[1]);
                    } catch (NumberFormatException e) {

                    }
                    if (maxDay < 0) maxDay = 7;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return maxDay;
    }

    /**
     * Field 2 of that same second line is decrypted by EncryptUtils to seconds and multiplied by
     * 1000. A failed or empty decryption gives -1, and a line with fewer than three fields keeps
     * the built-in default.
     */
    private long getDeadline() {
        long deadline = 1735660799000L;
        BufferedReader reader;
        try {
            if (!getModelPath().equals(context.getExternalFilesDir(null).getPath())) {
                FileInputStream fis = new FileInputStream(getModelPath() + "/" + params.langType + ".txt");
                reader = new BufferedReader(new InputStreamReader(fis));
                reader.readLine();
            } else {
                InputStream is = context.getAssets().open(params.langType + ".txt");
                reader = new BufferedReader(new InputStreamReader(is));
                reader.readLine();
            }
            String line = reader.readLine();
            if (line != null) {
                String[] arr = line.split("\\|");
                if (arr.length >= 3) {
                    String encryptedDeadline = arr[2];
                    String decryptedDeadline = EncryptUtils.decrypt("YOUR_16_CHAR_KEY", encryptedDeadline);
                    boolean decryptSucess = decryptedDeadline != null && !decryptedDeadline.isEmpty();
                    if (decryptSucess) {
                        deadline = Long.parseLong(decryptedDeadline) * 1000;
                    } else{
                        deadline = -1;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return deadline;
    }

    /**
     * Stored as epoch millis. getStartTime treats 0 as "not started", which is what clearStartTime
     * writes.
     */
    private void saveStartTime() {
        SpUtils.save(context, "soe-offline-start-time", System.currentTimeMillis());
    }

    private long getStartTime() {
        return SpUtils.getLong(context, "soe-offline-start-time");
    }

    private void clearStartTime() {
        SpUtils.save(context, "soe-offline-start-time", 0L);
    }


    /**
     * errInvalidAuth clears the cached code and reruns offlineInit with checkCache false, forcing
     * a fresh online auth.
     */
    private ErrorCodes.ErrorCode prepareInitModelSession(String aid, String secret, String auth_code,String langtype) {
        ErrorCodes.ErrorCode errorCode = initModelSession(aid, secret, auth_code,langtype);
        if (errorCode.equals(errInvalidAuth)) {
            clearAuthCode();
            return offlineInit(aid, secret, false,langtype);
        } else {
            return errorCode;
        }
    }

    /**
     * Network failures become ErrorCodes.timeout, so the grace logic can still allow init. The
     * listed 12191–12195 and 12198 codes mark authCode "error", warn and return the error. Any
     * other failure is treated as success. On success the new code is checked synchronously with
     * SpeechEvalAuth.check.
     */
    @Nullable
    private ErrorCodes.ErrorCode offlineInitOnlineAuth(String aid, String secret, boolean checkCache) {
        OnlineAuthResult result = onlineAuth(aid, secret, checkCache, false, null);
        if (errNetwork.equals(result.err) || errNoInternetConnection.equals(result.err)) {
            return ErrorCodes.timeout;
        } else if (!success.equals(result.err)) {
            switch (result.err.getCode()) {
                case "12191":
                case "12192":
                case "12193":
                case "12194":
                case "12195":
                case "12198":
                    authCode = "error";
                    onWarningOffline(result.err);
                    return result.err;
                default:
                    return success;
            }

        } else {
            authCode = result.authCode;

            ErrorCodes.ErrorCode errCode = SpeechEvalAuth.check(SpeechEval.this, context, aid, secret, result.authCode, null);
            if (!success.equals(errCode)) {
                return errCode;
            }

            return success;
        }
    }

    /**
     * Checks the installed model before loading it. The first line of version.txt must match the
     * manifest's first line, and every manifest line starting with "model" ("path|size") must
     * match the installed files. Only then does it call the native init. Each failure reports
     * through onErrorOffline and returns the same error.
     */
    private ErrorCodes.ErrorCode initModelSession(String aid, String secret, String authCode,String langType) {

      File versionFile1 = new File(getModelPath() + "/model/soe/" + langType + "/version.txt");
        if (!versionFile1.exists()) {
            ErrorCodes.ErrorCode err = errInitModel_ModelOrConfigFileDoseNotExist;
            onErrorOffline(newError(err, "比对version.txt文件找不见"));
            return newError(err, "比对version.txt文件找不见");
        }
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(versionFile1)));
            String existVersion = reader.readLine();
            reader.close();
            boolean versionEquals;
            Map<String, String> correctMap;

        if (!getModelPath().equals(context.getExternalFilesDir(null).getPath())) {
            FileInputStream fis = new FileInputStream(getModelPath() + "/" + langType + ".txt");
            reader = new BufferedReader(new InputStreamReader(fis));
            versionEquals = reader.readLine().equals(existVersion);
        } else {
            InputStream is = context.getAssets().open(langType + ".txt");
            reader = new BufferedReader(new InputStreamReader(is));
            versionEquals = reader.readLine().equals(existVersion);
        }
            if (!versionEquals) {
                reader.close();
                ErrorCodes.ErrorCode err = errInitModel_ModelOrConfigFileDoseNotExist;
                onErrorOffline(newError(err, "模型文件比对失败"));
                return newError(err, "模型文件比对失败");
            }
            correctMap = new LinkedHashMap<>();
            String line;
            // Each model line must contain "|". Directories appear with "-" as their size,
            // matching what listFiles produces.
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("model")) continue;
                String[] split = line.split("\\|");
                correctMap.put(split[0], split[1]);
            }
            reader.close();
            Map<String, String> m = listFiles(new File(getModelPath(), "model/soe/" + langType));
            // Map equality ignores insertion order, so only paths and sizes matter. For example,
            // "model/soe/en-US/a.bin|1024" must meet a 1024-byte file at that relative path.
            boolean mapEquals = m.equals(correctMap);
            if (!mapEquals) {
                for (String key : m.keySet()) {
                    String v1 = m.get(key);
                    String v2 = correctMap.get(key);
                    if (!v1.equals(v2)) {
                        Log.i("comparison model", "比较不通过文件地址" + key + " - 目标文件：" + v1 + " - 比对文件：" + v2);
                    }
                }
                ErrorCodes.ErrorCode err = errInitModel_ModelOrConfigFileDoseNotExist;
                onErrorOffline(newError(err, "模型文件比对失败"));
                return newError(err, "模型文件比对失败");
            } else {
                Log.i("comparison model", "模型比对通过，准备加载模型");
            }
        } catch (IOException e) {
            e.printStackTrace();
            ErrorCodes.ErrorCode err = errInitModel_ModelOrConfigFileDoseNotExist;
            onErrorOffline(newError(err, "比对txt文件找不见"));
            return newError(err, "比对txt文件找不见");
        }

        String ret = offlineInitModelSession(context, getModelPath(), langType, authCode);
        int code = JSONUtils.getInt(ret, "code");
        // Code 0 is success and -90 means the files are not present. Other codes are mapped
        // according to whether the model or the session step failed, reported in "type".
        if (code == 0) return success;
        if (code == -90) {
            ErrorCodes.ErrorCode err = errInitModel_ModelOrConfigFileDoseNotExist;
            onErrorOffline(newError(err, "本地不存在"));
            return newError(err, "本地不存在");
        }
        ErrorCodes.ErrorCode err = null;

        String type = JSONUtils.getString(ret, "type");
        String methodName = null;
        String msg = JSONUtils.getString(ret, "msg");
        switch (type) {
            case "model":
                methodName = "soe_init_model";
                switch (code) {
                    case -40010:
                        err = errInvalidMachine;
                        break;
                    case -40001:
                    case -40002:
                    case -40006:
                        err = errInvalidAuth;
                        break;
                    case -40005:
                        err = errInvalidTime;
                        break;
                    case -32767:
                        err = errInitModelOutJsonSize;
                        break;
                    case -11000:
                        err = errInvalidModel;
                        break;
                    case -11002:
                        err = errInternalInitModelParamAbsent;
                        break;
                    case -10000:
                        err = newError(errInitModel_ModelOrConfigFileDoseNotExist, "-10000");
                    default:
                        break;
                }
                break;
            case "session":
                methodName = "soe_init_session";
                switch (code) {
                    case -32767:
                        err = errInitSessionOutJsonSize;
                        break;
                    case -11000:
                        err = errInternalInitSessionModelNotLoaded;
                        break;
                    case -11002:
                        err = errInternalInitSessionParamAbsent;
                        break;
                    case -10002:
                        err = errInternalInitSessionExceedMax;
                        break;
                    default:
                        break;
                }
                break;
        }

        if (err == null) err = newError(code, msg);

        // A machine or time mismatch triggers fresh online auth and a full offlineInit retry
        // instead of reporting the error.
        if (err.equals(errInvalidMachine) || err.equals(errInvalidTime)) {
            return offlineInit(aid, secret, false,langType);
        }

        // methodName stays null when "type" was neither "model" nor "session", so the short error
        // form is used.
        if (methodName == null) onErrorOffline(err);
        else onErrorOffline(err, methodName, code, msg);
        return err;
    }


    /**
     * A denied record permission is reported through onError, but a recorder is still returned.
     * During an active session, the recorder already in use is returned instead of a new one.
     */
    public Recorder createRecorder() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_DENIED) {
            onError(errLackRecordingPermission);
        }

        if (isStart) return currentRecorder;
        recorder = new Recorder(context);
        currentRecorder = recorder;
        return recorder;
    }

    public interface OnUpdateListener {
        void onError(String code, String msg);

        void onResult(String result);
    }

    public interface StartListener {
        void onStart(ErrorCodes.ErrorCode err);
    }

    /**
     * taskId arguments come from getTaskId, so online callbacks carry the server or UUID id and
     * offline ones carry jniTaskIdnew. onResult's boolean tells which engine produced the result.
     */
    public interface Listener {
        void onWsStart(String taskId);

        void onResult(String msg, boolean online);

        void onStartRecording();

        void onStopSending();

        void onGetAudio(byte[] data);

        void onGetVolume(double volume);

        void onWarning(String taskId,String code, String msg);

        void onError(String taskId,String code, String msg);

        void onRealtimeResult(String result);

        void onSaveAudioFile(String wavPath);

        void engineInitState(String code, String msg);
    }
    /**
     * 1920 bytes is 60 ms of 16 kHz 16-bit mono audio, the chunk size used when feeding a wav
     * file.
     */
    private static final int LEN = 1920;
    Listener listener;
    PlayBackListener playListener;
    private boolean saveAudio = true;
    private Recorder recorder;
    private Recorder currentRecorder;
    private boolean timeout;
    private boolean startError;
    final Params params = new Params();
    /**
     * Debug switches, off by default. print enables the RTF and delay printouts, and sleep
     * throttles offline feeding to real time.
     */
    boolean print = false;
    boolean sleep = false;
    long startTime, stopTime;
    long audioLenInMs;
    long lastPktTime;

    /**
     * Real-time factor is processing time over audio length. For example, 600 ms of processing for
     * 3000 ms of audio prints 0.2.
     */
    void printRTF() {
        if (!print) return;
        long time = stopTime - startTime;
        float rtf = time * 1.0f / audioLenInMs;
        System.out.println("print-rtf:" + rtf);
    }

    void printLastPktDelay() {
        if (!print) return;
        System.out.println("print-lastPktDelay:" + (stopTime - lastPktTime) + "ms.");
    }


    /**
     * Reset at each start and init. Once set, later offline errors in the same session reach the
     * listener but are not logged again.
     */
    private boolean onErrorCalled = false;

    public void start(@NonNull Recorder recorder) {
        if (isStart) return;
        start(recorder, null);
    }

    /**
     * Parameters are checked before the recorder opens, and checked again when the recorder's
     * onStart begins the session.
     */
    public void start(@NonNull Recorder recorder, StartListener startListener) {
        if (isStart) return;
        ErrorCodes.ErrorCode err = checkParamsJson();
        if (err != null) {
            if (startListener != null) startListener.onStart(err);
            onError(err);
            return;
        }
        stopAudio = false;
        useSdkRecorder = true;
        startRecording(recorder,startListener);
    }

    /**
     * For callers who supply audio through feed. Start errors go to the Listener only, since the
     * StartListener here does nothing.
     */
    public void start() {
        start(err -> {
        });
    }

    public void start(StartListener startListener) {
        start(false, startListener);
    }

    public void start(String wavPath){
        start(wavPath,null);
    }

    /**
     * Once the session starts successfully, the whole file is read, the 44-byte header is skipped
     * when the file is longer than that, and the data is fed in 1920-byte chunks. One chunk is
     * held back so the final partial chunk can be trimmed, and then stop is called. For example, a
     * 44+4000 byte file feeds 1920, 1920 and 160 bytes. An empty file just stops.
     */
    public void start(String wavPath, StartListener startListener) {
        stopAudio = false;
        start(false, err -> {
            if (!err.equals(ErrorCodes.success)) {
                if(startListener != null){
                    startListener.onStart(err);
                }
                return;
            }
            ErrorCodes.ErrorCode wavFileErr;
            if (params.online) wavFileErr = errOnlineWavFile;
            else wavFileErr = errOfflineWavFile;
            File file = new File(wavPath);
            if(!file.exists()){
                onError(wavFileErr);
                if(startListener != null){
                    startListener.onStart(wavFileErr);
                }
                return;
            }
            boolean success = false;
            byte[] fileData = null;
            try (FileInputStream inputStream = new FileInputStream(wavPath)) {
                int length = inputStream.available();
                fileData = new byte[length];
                inputStream.read(fileData);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!success) {
                onError(wavFileErr);
                if (startListener != null) {
                    startListener.onStart(wavFileErr);
                }
                return;
            }
            byte[] arr = new byte[LEN];
            ByteArrayInputStream inputStream = new ByteArrayInputStream(fileData);
            if (fileData.length == 0) {
                stop();
                return;
            }
            int len;
            byte[] saveData = null;
            int lastLen = 0;
            long fileSize = file.length();
            if (fileSize > 44){
                inputStream.skip(44);
            }
            // saveData trails arr by one read, so each full chunk is fed only after the next read
            // proves more data exists.
            while ((len = inputStream.read(arr, 0, LEN)) > 0){
                if (saveData == null) {
                    saveData = new byte[LEN];
                } else{
                    feed(saveData);
                }
                System.arraycopy(arr, 0, saveData, 0, len);
                lastLen = len;
            }
            byte[] newArr = new byte[lastLen];
            System.arraycopy(saveData, 0, newArr, 0, lastLen);
            feed(newArr);
            stop();
            saveData = null;
        });
    }

    /**
     * Order matters here. onErrorCalled is reset before validation so its error is logged, and the
     * startCalled guard comes after validation so a bad call does not lock out later starts. The
     * per-session flags are reset before the engine start so stale cancel or timeout state cannot
     * suppress the new result.
     */
    private void start(boolean useSdkRecorder, StartListener startListener) {
        onErrorCalled = false;
        ErrorCodes.ErrorCode err = checkParamsJson();
        if (err != null) {
            if (startListener != null) startListener.onStart(err);
            onError(err);
            return;
        }
        if (startCalled) {
            SoeTestLog.log("ws-eval.start","startCalled,return...");
            return;
        }
        setStartCalled(true);

        SoeTestLog.log("eval.start","");

        this.useSdkRecorder = useSdkRecorder;

        taskId = UUID.randomUUID().toString();
        startSaveSuccess = false;
        onAudioTooLongCalled = false;
        cancelCalled = false;
        timeout = false;
        startError = false;
        if (params.online) onlineDoStart(startListener);
        else offlineDoStart(startListener);
    }

    
    private String taskId;

    /**
     * Repeats the responseTimeout clamp, silently, before handing control to the online engine
     * with the mixed-init flags.
     */
    void onlineDoStart(StartListener startListener) {

        if (invalidAudioSavePathOrParams(startListener)) return;
        if(params.getResponseTimeout() < 5 || params.getResponseTimeout() > 120){
            params.setResponseTimeout(Params.DEFAULT_TIMEOUT);
        }
        online.start(this, context, getAppId(), getAppSecret(), params.langType.getValue(), startListener, online, initOralTypeMixedEn, initOralTypeMixedZn);
        
    }

    /**
     * Checks save path and parameters, then that model/soe/<lang>/version.txt exists, then starts
     * the native session. Codes 0 and -20101 count as started. A machine or time mismatch
     * re-authenticates online and retries recursively. onWsStart is sent once the native start
     * returns, even when it failed.
     */
    void offlineDoStart(StartListener startListener) {
        if (invalidAudioSavePathOrParams(startListener)) {
            // Marks that no native task exists, so errors and logs use the UUID taskId.
            offTask = false;
            return;
        }
        ErrorCodes.ErrorCode err;
        File versionFile1 = new File(getModelPath() + "/model/soe/" + params.langType + "/version.txt");
        if (!versionFile1.exists()) {
            err = errInitModel_ModelOrConfigFileDoseNotExist;
            onErrorOffline(newError(err, "offlineDoStart"), "offlineDoStart", 12150, err.getMsg());
            onStart(startListener, newError(err, "offlineDoStart"));
            return;
        }
        
        String json = offlineStart();
        offTask = true;
        dataLen = 0;
        offLineAudioLengthZero = false;
        int code = JSONUtils.getInt(json, "code");
        this.listener.onWsStart(getTaskId());
        if (code == 0 || code == -20101) {
            onStart(startListener, success);
            
            return;
        }
        ErrorCodes.ErrorCode err1 = null;
        String msg = JSONUtils.getString(json, "msg");
        switch (code) {
            case -40010:
                err1 = errInvalidMachine;
                break;
            case -40001:
            case -40002:
            case -40006:
                err1 = errInvalidAuth;
                break;
            case -40005:
                err1 = errInvalidTime;
                break;
            case -32768:
                err1 = errInternalResetSessionInvalidMode;
                break;
            case -32767:
                err1 = errInternalResetSessionOutJsonSize;
                break;
            case -11003:
                err1 = errInternalTextTooLong;
                break;
            case -11002:
                err1 = errInternalResetSessionInvalidParam;
                break;
            case -11000:
                err1 = errInternalTextEmpty;
                break;
            case -10005:
                err1 = errInitSession_InvalidModel;
            default:
                break;
        }

        if (err1 == null) err1 = newError(code, msg);

        if (err1.equals(errInvalidMachine) || err1.equals(errInvalidTime)) {
            OnlineAuthResult result = onlineAuth(appId, appSecret, false, false, null);
            authCode = result.authCode;
            offlineDoStart(startListener);
        } else {
            onErrorOffline(err1, "soe_reset_session", code, msg);
            onStart(startListener, err1);
        }
    }

    /**
     * A save path that is an existing directory is rejected. A checkParams error string is parsed
     * into code and message. Both failures go through onErrorOffline whatever params.online is,
     * and the checkParams path also sets startError so feed drops data.
     */
    private boolean invalidAudioSavePathOrParams(StartListener startListener) {
        if (saveAudio && audioSavePath != null && audioSavePath.trim().length() != 0) {
            if (new File(audioSavePath).isDirectory()) {
                ErrorCodes.ErrorCode err = errInvalidAudioPath;
                onStart(startListener, err);
                onErrorOffline(err);
                return true;
            }
        }
        String ret = checkParams();
        if (!ret.isEmpty()) {
            startError = true;
            String code = JSONUtils.getString(ret, "code");
            String msg = JSONUtils.getString(ret, "msg");
            ErrorCodes.ErrorCode err = newError(code, msg);
            onStart(startListener, err);
            onErrorOffline(err);
            return true;
        }
        return false;
    }

    private void onStart(StartListener startListener, ErrorCodes.ErrorCode err) {
        if (startListener == null) return;
        startListener.onStart(err);
    }

    /**
     * Returns an error string for hard failures: missing language, a sample rate other than 16000,
     * refText problems, or an offline mode that is not allowed. Out-of-range numeric settings are
     * reset to defaults with a warning and do not block the start. For example, looseness 12 warns
     * and becomes 4. An empty string means all checks passed.
     */
    private String checkParams() {
        int looseness = params.getLooseness();
        int responseTimeout = params.getResponseTimeout();
        int connectTimeout = params.getConnectTimeout();
        int scale = params.getScale();
        int sampleRate = params.getSampleRate();
        int maxPrefixSilence = params.getMaxPrefixSilence();
        int maxSuffixSilence = params.getMaxSuffixSilence();
        float ratio = params.getRatio();
        LangType langType = params.getLangType();
        if (langType == null) {
            ErrorCodes.ErrorCode err;
            if (params.online) err = errOnlineParamAbsent;
            else err = errOfflineParamAbsent;
            return ErrorCodes.newErrorString(err, "langType");
        }

        if (sampleRate != 16000) {
            ErrorCodes.ErrorCode err;
            if (params.online) err = errOnlineParam;
            else err = errOfflineParam;
            return ErrorCodes.newErrorString(err, "sampleRate");
        }

        if (params.online) {
            Mode mode = params.getMode();
            // getMode cannot be null here, because checkParamsJson already required "mode".
            if (mode.isAdvanced()) {
                JSONObject paramsJson = params.getParamsJson();

                try {
                    String modeStr = paramsJson.getString("mode");
                    if (modeStr.trim().isEmpty()) {
                        return ErrorCodes.newErrorString(errOnlineParamAbsent, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                String refText = params.getRefText();
                if (refText != null && !validRefTextLength(refText, params.getMode())) {
                    return ErrorCodes.newErrorString(errOnlineRefTextTooLong, null);
                }
            }
        } else {

            String refText = params.getRefText();
            if (refText == null) {
                return ErrorCodes.newErrorString(errOfflineRefTextContent, null);
            }
            if (isEmpty(refText)) {
                return ErrorCodes.newErrorString(errOfflineRefTextContent, null);
            }
            if (!validRefTextLength(refText, params.getMode())) {
                return ErrorCodes.newErrorString(errOfflineRefTextTooLong, null);
            }
        }
        if (maxPrefixSilence < 0 || maxPrefixSilence > 30) {
            if (params.online) warningOnlineParam("maxPrefixSilence");
            else warningOfflineParam("maxPrefixSilence");
            params.setMaxPrefixSilence(0);
        }

        if (maxSuffixSilence < 0 || maxSuffixSilence > 30) {
            if (params.online) warningOnlineParam("maxSuffixSilence");
            else warningOfflineParam("maxSuffixSilence");
            params.setMaxSuffixSilence(0);
        }

        if (looseness < 0 || looseness > 9) {
            if (params.online) warningOnlineParam("looseness");
            else warningOfflineParam("looseness");
            params.setLooseness(Params.DEFAULT_LOOSENESS);
        }

        if (responseTimeout < 5 || responseTimeout > 120) {
            if (params.online) warningOnlineParam("responseTimeout");
            else warningOfflineParam("responseTimeout");
            params.setResponseTimeout(Params.DEFAULT_TIMEOUT);
        }

        if (connectTimeout < 5 || connectTimeout > 60) {
            if (params.online) warningOnlineParam("connectTimeout");
            else warningOfflineParam("connectTimeout");
            params.setConnectTimeout(Params.DEFAULT_TIMEOUT);
        }

        if (scale < 1 || scale > 100) {
            if (params.online) warningOnlineParam("scale");
            else warningOfflineParam("scale");
            params.setScale(Params.DEFAULT_SCALE);
        }

        // Compares the float with double literals. 0.8f is about 0.80000001 and passes, while 1.5f
        // is exactly 1.5 and also passes.
        if (ratio < 0.8 || ratio > 1.5) {
            if (params.online) warningOnlineParam("ratio");
            else warningOfflineParam("ratio");
            params.setRatio(Params.DEFAULT_RATIO);
        }

        Mode mode = params.getMode();

        // This offline list is narrower than the Chinese list in checkParamsJson: Chinese offline
        // sessions accept only WORD, SENTENCE, CHAPTER and PHONEME.
        if (!params.online) {
            if (params.getLangType() == LangType.enUS) {
                if (mode != Mode.WORD &&
                        mode != Mode.SENTENCE &&
                        mode != Mode.CHAPTER &&
                        mode != Mode.PHONEME) {
                    return ErrorCodes.newErrorString(errOfflineParam, "mode错误:" + mode);
                }
            } else if (params.getLangType() == LangType.zhHans) {
                if (mode != Mode.WORD &&
                        mode != Mode.SENTENCE &&
                        mode != Mode.CHAPTER &&
                        mode != Mode.PHONEME
                   ) {
                    return ErrorCodes.newErrorString(errOfflineParam, "mode错误:" + mode);
                }
            }
        }

        return "";
    }

    /**
     * Limits count UTF-16 chars, so a 300-char sentence passes and 301 fails. Modes without a case
     * keep max 0, so any non-empty text fails for them.
     */
    private boolean validRefTextLength(String refText, Mode mode) {
        int max = 0;
        switch (mode) {
            case WORD:
            case WORD_KIDS:
            case WORDCHECK:
                max = MAX_CHAR_WORD;
                break;
            case SENTENCE:
            case SENTENCE_KIDS:
            case SENTENCECHECK:
                max = MAX_CHAR_SENTENCE;
                break;
            case CHAPTER:
            case CHAPTER_KIDS:
            case POEM:
            case RECITE:
            case FREEDOM:
                max = MAX_CHAR_CHAPTER;
                break;
            case PHONEME:
                max = MAX_CHAR_PHONEME;
                break;
            default:

        }
        return refText.length() <= max;
    }

    private boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Set when the recorder reports it has started. cancelRecording marks cancelCalled only while
     * this is true, so cancelling before the recorder starts does not mute the next result.
     */
    private boolean recorderStarted = false;
    /**
     * isStart is raised before the recorder starts so createRecorder and start reject overlapping
     * calls. The session proper begins in onStart, and each buffer is fed to the engine before the
     * listener sees it.
     */
    private void startRecording(Recorder recorder, StartListener startListener) {
        cancelCalled = false;
        isStart = true;
        recorder.start(new Recorder.Listener() {

            // Per-recording outcome of the session start, read in onStop to decide whether doStop
            // should run.
            private boolean success;

            @Override
            public void onStart() {
                if (listener != null) listener.onStartRecording();
                recorderStarted = true;
                start(true, err -> {
                    String code = err.getCode();
                    if(startListener != null) startListener.onStart(err);
                    success = code.equals(ErrorCodes.success.getCode());
                    if (!success) {
                        stopRecording();
                        isStart = false;
                        recorderStarted = false;
                    }
                });
                SoeTestLog.log("ws-Recorder","onStart");
            }

            @Override
            public void getData(byte[] data, int len) {
                feed(data);
                if (listener != null) listener.onGetAudio(data);
            }

            @Override
            public void onStop() {
                // If recording ends before the websocket connects, the online engine is told to
                // send the buffered data and then stop.
                if (online.getReadyState() != null
                        && online.getReadyState() == SoeOkhttpWsClient.ReadyStates.NOT_YET_CONNECTED) {
                    online.setSendDataAndStop(true);
                }
                SoeTestLog.log("Recorder,onStop","");
                // Online always stops through doStop unless the socket is closed. Offline stops
                // only if the session start succeeded; otherwise only the start flag is cleared.
                if (params.online || success) {

                    if (online.getReadyState() != SoeOkhttpWsClient.ReadyStates.CLOSED) {
                        doStop();
                    }
                    recorderStarted = false;
                    if (recorder != null) recorder.release();
                } else {
                    setStartCalled(false);
                    recorderStarted = false;
                }
            }
        });

    }

    /**
     * Reads 16-bit little-endian samples and folds negatives with 0xffff − value. The peak is
     * shifted right 7 bits to 0..255 and divided by 2.55 to give 0..100. For example, a peak of
     * 12800 gives 100/2.55 ≈ 39.2.
     */
    private double calculateVolume(byte[] buffer, int length) {
        // 取各采样点的最大振幅折算为音量
        int max = 0;

        for (int i = 0; i < length; i += 2) {
            int temp = buffer[i] & 0xFF;
            temp += (buffer[i+1] & 0xFF) << 8;
            if (temp >= 0x8000) {
                temp = 0xffff - temp;
            }
            if (temp > max) {
                max = temp;
            }
        }

        return (max >> 7) / 2.55;
    }

    private double getVolume(byte []buffer) {
        double sumVolume = 0.0;
        double avgVolume = 0.0;
        double volume = 0.0;

        for (int i = 0; i < buffer.length; i += 2) {
            int temp = buffer[i] & 0xFF;
            temp += (buffer[i+1] & 0xFF) << 8;
            if (temp >= 0x8000) {
                temp = 0xffff - temp;
            }

            sumVolume += Math.abs(temp);
        }

        avgVolume = sumVolume / buffer.length / 2;
        volume = Math.log10(1 + avgVolume) * 10;
        return volume;
    }
    /**
     * Stopping a recorder that is not recording throws IllegalStateException, which is only
     * printed.
     */
    private void stopRecording() {
        if (recorder != null) {
            try{
                recorder.stop();
            }
            catch(IllegalStateException e){
                System.out.println("recorder.stop1 IllegalStateException：" + e.getMessage());
            }
        }
    }

    /**
     * manual separates a user cancel, which mutes results, from internal cleanup after online
     * errors, which does not.
     */
    private void cancelRecording(boolean manual) {
        removeTimeoutCallback();
        if (recorderStarted && manual) {
            cancelCalled = true;
        }
        if (recorder != null){
            try{
                recorder.stop();
                isStart = false;
            }
            catch(IllegalStateException e){
                System.out.println("recorder.stop2 IllegalStateException：" + e.getMessage());
            }
        }
    }

    private void cancelSetData() {
        cancelCalled = true;
    }

    /**
     * stopAudio is set even when no session is active. With the SDK recorder, stopping the
     * recorder leads to doStop through its onStop callback; otherwise doStop runs directly. The
     * start flag is cleared last so the next start is accepted.
     */
    public void stop() {
        SpeechEval.stopAudio = true;
        
        if (!startCalled) return;
    
        SoeTestLog.log("eval.stop","");
        
        if (useSdkRecorder) stopRecording();
        else doStop();

        setStartCalled(false);
    }

    /**
     * The start flag is cleared first. Online, the engine is cancelled. With the SDK recorder the
     * timeout is removed and the recording is stopped; otherwise only cancelCalled is set, so
     * results already on their way are dropped.
     */
    public void cancel() {

        setStartCalled(false);

        if (params.online) {
            online.cancel();
        }
        
        if (useSdkRecorder) {
            cancelRecording(true);
        } else {
            cancelSetData();
        }
    }
    /**
     * Unlike cancel, this leaves cancelCalled alone, so the recorder's onStop still runs doStop
     * and a result can still arrive.
     */
    public void cancel1() {
        setStartCalled(false);
        isStart = false;
        stopRecording();
    }
    /**
     * Removes every pending callback and message on the main-thread handler, which here means the
     * offline timeoutCallback.
     */
    private void removeTimeoutCallback() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Codes 0 and -20100 are success. Known failure codes are mapped. Low volume, too-short and
     * empty audio become warnings and the converted result is still delivered; other errors end
     * the session. Zero fed audio turns the low-volume case into errAudioEmpty. Results arriving
     * after the timeout or after cancel are dropped.
     */
    private void offlineOnResult(String result) {
        removeTimeoutCallback();
        int errorCode = JSONUtils.getInt(result, "error_code");
        if (errorCode != 0 && errorCode != -20100) {
            String msg = JSONUtils.getString(result, "message");
            ErrorCodes.ErrorCode err = null;
            switch (errorCode) {
                
                case -11007:
                    err = errAudioTooShort;
                    break;
                case -11003:
                    err = errInternalTextTooLong;
                    break;
                case -32767:
                    err = errInternalGetResultOutJsonSize;
                    break;
                case -11002:
                    err = errInternalGetResultParam;
                    break;
                case -32768:
                    err = errInternalGetResultInvalidMode;
                    break;
                case -11000:
                    err = errAudioVolumeTooLow;
                    break;
                case -10005:
                    if (msg.contains("Failed to set data to frontend")) err = errInternalGetResultErr1;
                    else if (msg.contains("Failed to calc prob")) err = errInternalGetResultErr2;
                    else err = newError(errorCode, msg);
                default:
                    break;
            }

            if (err == null) {
                err = newError(errorCode, msg);
                onErrorOffline(err, "soe_get_result", errorCode, msg);
                
                return;
            }
            if (err.equals(errAudioVolumeTooLow) && offLineAudioLengthZero) {
                err = errAudioEmpty;
                onWarningOffline(err.getCode(), err);
            } else if (err.equals(errAudioVolumeTooLow) || err.equals(errAudioTooShort) || err.equals(errAudioEmpty)) {
                onWarningOffline(err.getCode(), err);
            } else {
                onErrorOffline(err, "soe_get_result", errorCode, msg);
                return;
            }
        }

        result = offline.convertResult(context, jniTaskIdnew, result, params, appId);
        if (timeout) return;
        
        if (!cancelCalled) onResult(result, false);
    }

    private void onRealtimeResult(String result, boolean online) {
        if (LangType.enUS == params.getLangType()) {
            
        }
        if (LangType.zhHans == params.getLangType()) {
            
        }
        listener.onRealtimeResult(result);
    }

    /**
     * For English offline results, it logs the mode read from params.request.params, plus any
     * words whose type is "oov" or whose fakePron is non-zero, joined by "| ". A word matching
     * both rules is listed twice. A parse failure skips only the logging; the listener still gets
     * the result.
     */
    private void onResult(String msg, boolean online) {
        if (LangType.enUS == params.getLangType()) {
            if (!online) {
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    JSONObject resultParams = jsonObject.getJSONObject("params");
                    JSONObject request = resultParams.getJSONObject("request");
                    JSONObject requestParams = request.getJSONObject("params");
                    String module = requestParams.getString("mode");
                    logOfflineResult(module, "normal", "");
                    if (jsonObject.has("wordInfo")) {
                        
                        JSONArray wordInfo = jsonObject.getJSONArray("wordInfo");
                        List<String> oovWords = new ArrayList<>();
                        for (int i = 0; i < wordInfo.length(); i++) {
                            JSONObject info = wordInfo.getJSONObject(i);
                            String type = info.getString("type");
                            int fakePron = info.getInt("fakePron");
                            if ("oov".equals(type)) {
                                oovWords.add(info.getString("refText"));
                            }
                            if (fakePron != 0) {
                                oovWords.add(info.getString("refText"));
                            }
                        }
                        if (!oovWords.isEmpty()) {
                            logOfflineResult(module, "oov", TextUtils.join("| ", oovWords));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (LangType.zhHans == params.getLangType()) {
            
        }
        listener.onResult(msg, online);
    }

    private String getModule() {
        return params.getMode().toString();
    }

    private boolean startSaveSuccess = false;
    private FileOutputStream os;
    /**
     * Only the SDK recorder path saves audio. The pcm file goes in the external files root, named
     * by a millisecond timestamp. Failure to create it reports errInvalidAudioPath and leaves
     * saveAudio as a no-op for the session.
     */
    void startSave() {
        if (!useSdkRecorder) return;
        String path = context.getExternalFilesDir(null).getPath();
        pcmFile = new File(path, new SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.CHINA).format(new Date()) + ".pcm");
        try {
            pcmFile.createNewFile();
            os = new FileOutputStream(pcmFile);
        } catch (IOException e) {
            onError(errInvalidAudioPath);
            startSaveSuccess = false;
            return;
        }
        startSaveSuccess = true;
    }

    /**
     * Without audioSavePath the file is output/<taskId>.wav. A custom path gets a .wav suffix:
     * "a.mp3" and "a.pcm" become "a.wav", "a.m4a" becomes "a.m4a.wav", and "a.wav" is kept. The
     * pcm bytes are written between WavUtils.fopen and fclose, the pcm is deleted, and the path is
     * reported and persisted.
     */
    void stopSave() {

        if (!useSdkRecorder) return;
        if (!startSaveSuccess) return;
        try {
            os.flush();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            File parent = new File(context.getExternalFilesDir(null), "output");
            parent.mkdirs();
            String wavPath;
            if (audioSavePath == null || audioSavePath.trim().isEmpty()) wavPath = parent.getPath() + "/" + getTaskId() + ".wav";
            else{

                wavPath = audioSavePath;
                if (!TextUtils.isEmpty(wavPath) && wavPath.length() >= 4) {
                    String suffix = wavPath.substring(wavPath.length() - 4, wavPath.length());
                    String pathWithoutSuffix = wavPath.substring(0, wavPath.length() - 4);
                    if (!suffix.equals(".wav")) {
                        if (suffix.equals(".mp3")) {
                            wavPath = pathWithoutSuffix + ".wav";
                        } else if (suffix.equals(".pcm")) {
                            wavPath = pathWithoutSuffix + ".wav";  
                        } else {
                            wavPath = audioSavePath + ".wav";
                        }
                    }
                }

            }

            RandomAccessFile file = WavUtils.fopen(wavPath);
            if (!pcmFile.exists()) {
                WavUtils.fclose(file);
                return;
            }
            FileInputStream inputStream = new FileInputStream(pcmFile);
            byte[] arr = new byte[inputStream.available()];
            inputStream.read(arr);
            inputStream.close();
            file.write(arr);
            WavUtils.fclose(file);
            pcmFile.delete();
            listener.onSaveAudioFile(wavPath);
            savedWavPath = wavPath ;
            SpUtils.save(context, "wav-path", wavPath);
            if (renameWavFile) lastWavPath = wavPath;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Static, so stop on any instance sets it for all; start calls clear it again.
     */
    static boolean stopAudio;
    static boolean startCalled;
    /**
     * A write failure stops the recorder, which ends the session through the recorder's onStop.
     */
    void saveAudio(byte[] arr) {
        if (!useSdkRecorder) return;
        if (!startSaveSuccess) return;
    
        try{
            os.write(arr);
        } catch (IOException e) {
            stopRecording();
        }
    }

    boolean isCancelCalled() {
        return cancelCalled;
    }

    static {
        // Runs when the class is first used, so the native library is present before any instance
        // or JNI call.
        System.loadLibrary("speech-eval-sdk");

	stopAudio = false;
	startCalled = false;
    }

    
    private boolean cancelCalled = false;
    private MediaPlayer mediaPlayer;
    private boolean renameWavFile;
    private String lastWavPath;
    /**
     * True while no MediaPlayer is active. playback starts a new player only in that state.
     */
    private boolean isStop = true;
    private String audioSavePath= null;

    /**
     * Returns only "en", "zh" or the device language. It is passed to SpeechEvalAuth during online
     * auth.
     */
    public String getI18n() {
        if (i18nChoice == I18n.None) {
            return Locale.getDefault().getLanguage();
        }
        if (i18nChoice == I18n.EN) {
            return "en";
        }
        if (i18nChoice == I18n.ZH) {
            return "zh";
        }
        return Locale.getDefault().getLanguage();
    }

    /**
     * Also writes the static Params.i18n, so the choice reaches code that reads Params.getI18n.
     */
    public void setI18n(I18n i18n){
        this.i18nChoice = i18n;
        if (I18n.EN == i18n) {
            params.setI18n("en");
        } else if (I18n.ZH == i18n) {
            params.setI18n("zh");
        } else {
            params.setI18n(Locale.getDefault().getLanguage());
        }
    }

    public String getAppId() {
        return appId;
    }

    private String appId;

    private String modelPath;



    /**
     * Falls back to the app's external files dir. Comparing against that dir elsewhere decides
     * whether manifests and archives come from assets (default) or from files in a custom folder.
     */
    public String getModelPath() {

        if (isEmpty(modelPath)) {

            return context.getExternalFilesDir(null).getPath();
        }else {

            return modelPath;
        }
    }

    public void setModelPath(String modelpath) {
        modelPath = modelpath;
    }

    public String getAppSecret() {
        return appSecret;
    }

    private String appSecret;

    private boolean useSdkRecorder;
 
    protected boolean onAudioTooLongCalled = false;
    /**
     * Bridges online engine events into the session state and the Listener. Errors and some
     * warnings also stop the recorder and clear the start flags.
     */
    private SpeechEvalOnline.WsListener getWsListener() {
        return new SpeechEvalOnline.WsListener() {

            @Override
            public void onStart(String taskId) {
                // Replaces the local UUID with the task id the online engine reports, so later
                // callbacks and logs use it.
                SpeechEval.this.taskId = taskId;
                SpeechEval.this.listener.onWsStart(taskId);
            }

            @Override
            public void onResult(String msg) {
                if(cancelCalled) return;
                isStart = false;
                SpeechEval.this.onResult(msg, true);
                if (!renameWavFile) return;
                rename(msg, true);
            }

            // Each realtime result also ends isStart and, with renameWavFile on, renames the last
            // saved wav using its score.
            @Override
            public void onRealtimeResult(String result) {
                if(cancelCalled) return;
                isStart = false;
                SpeechEval.this.onRealtimeResult(result, true);
                if (!renameWavFile) return;
                rename(result, true);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onWarning(String code, String msg) {
                onWarningOnline(code, msg);
                // These two warning codes end the session locally without an error callback.
                if (code.equals("23108") || code.equals("23102")) {
                    isStart = false;
                    cancelRecording(false);
                    setStartCalled(false);
                    removeTimeoutCallback();
                }
            }

            // Clears session state first, then builds a signed body of sdk, seconds timestamp and
            // signature for a possible token refresh.
            @Override
            public void onError(String code, String msg) {
                isStart = false;
                cancelRecording(false);
                setStartCalled(false);
                removeTimeoutCallback();
                long timestamp = System.currentTimeMillis() / 1000;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("sdk", "android");
                    jsonObject.put("timestamp", timestamp);
                    jsonObject.put("signature", getSignature(appId, timestamp, appSecret));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                // These token-related codes trigger a background token request. A success
                // ("00000") response body is cached as the token JSON, and a cached token JSON makes
                // the next init skip createToken.
                if ("11019".equals(code) || "11018".equals(code) || "11002".equals(code) || "11004".equals(code)) {
                    HttpUtils.postJson(Constants.getTokenUrl() + "/" + appId, jsonObject.toString(), null, new Callback() {

                        @Override
                        public void onFailure(@NotNull Call call, @NotNull IOException e) {
                            // Runs on OkHttp's callback thread. It only waits 3 s and does not
                            // retry.
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                            // On status "00000" the whole body is cached under "soe-token-json-".
                            // When "data" is present, the token field is stored under
                            // "soe-token-".
                            Rsp rsp = new Rsp();
                            String msg = response.body().string();
                            
                            try {
                                JSONObject jsonObject = new JSONObject(msg);
                                String status = jsonObject.getString("status");
                                if ("00000".equals(status)) {
                                    SpUtils.save(context, "soe-token-json-" + appId, msg);
                                }
                                String message = jsonObject.getString("message");
                                rsp.setStatus(status);
                                rsp.setMessage(message);
                                Rsp.DataBean dataBean = new Rsp.DataBean();
                                if (jsonObject.has("data")) {
                                    Object dataObt = jsonObject.get("data");
                                    if (!dataObt.toString().equals("null")) {
                                        JSONObject data = jsonObject.getJSONObject("data");
                                        String appId = data.getString("appId");
                                        String token = data.getString("token");
                                        int expireTime = data.getInt("expireTime");
                                        int currentTime = data.getInt("currentTime");
                                        dataBean.setAppId(appId);
                                        dataBean.setToken(token);
                                        dataBean.setExpireTime(expireTime);
                                        dataBean.setCurrentTime(currentTime);
                                    }
                                    rsp.setData(dataBean);
                                    SpUtils.save(context, "soe-token-" + appId, dataBean.getToken());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (!"00000".equals(rsp.getStatus())) {
                                String status = rsp.getStatus();
                                if (status != null) {
                                    switch (status) {
                                        case "11011":
                                            rsp.setMessage(errTokenSignature.getMsg());
                                            break;
                                        case "11012":
                                            rsp.setMessage(errTokenAppIdDisabled.getMsg());
                                            break;
                                        case "11013":
                                            rsp.setMessage(errTokenAppIdError.getMsg());
                                            break;
                                        case "11014":
                                            rsp.setMessage(errTokenError.getMsg());
                                            break;
                                        case "11015":
                                            rsp.setMessage(errTokenInvalidTime.getMsg());
                                            break;
                                    }
                                }
                            }
                        }
                    });
                }
                // Clearing both keys makes the next init request a fresh token.
                if ("11007".equals(code)) {
                    clearToken();
                }

                // 23112 is reported as errOnlineTimeout; every other code is passed through
                // unchanged.
                if ("23112".equals(code)) {
                    ErrorCodes.ErrorCode err = errOnlineTimeout;
                    onErrorOnline(err.getCode(), err.getMsg());
                } else {
                    isStart = false;
                    onErrorOnline(code, msg);
                }

            }
        };
    }

    private String getSignature(String appID, long timeStamp, String appSecret) {
        // Signature: HMAC-SHA1 of "appId=<id>&timestamp=<seconds>", keyed by appSecret and
        // Base64-encoded. trim removes the trailing newline that Base64.DEFAULT appends.
        String base = "appId=" + appID + "&timestamp=" + timeStamp;
        byte[] signArr = HmacSha1Signature.calculateRFC2104HMAC(base, appSecret);
        return Base64.encodeToString(signArr, Base64.DEFAULT).trim();
    }


    /**
     * Both the token and the token JSON are cleared, because init checks the JSON key to decide
     * whether to skip createToken.
     */
    private void clearToken() {
        SpUtils.save(context, "soe-token-" + appId, "");
        SpUtils.save(context, "soe-token-json-" + appId, "");
    }

    

    /**
     * Bound to the main looper, so timeoutCallback always runs on the main thread.
     */
    private final Handler handler;

    private final Runnable timeoutCallback;

    private I18n i18nChoice = I18n.None;
    private boolean modelArchiveFound;

    /**
     * Default None means init does nothing for English until setInitLanguageEn is called.
     */
    private InitSettingOnline initOnlineEn = InitSettingOnline.None;

    private InitSettingOnline initOnlineZn = InitSettingOnline.None;
    /**
     * Starts true. offlineDoStart sets it false when its parameter checks fail and true after the
     * native start, choosing between UUID and native task ids.
     */
    private boolean offTask = true;

     /**
      * The only way to get an instance, since the constructor is private. Pending logs are
      * uploaded and the test log is prepared first.
      */
     public static SpeechEval createInstance(Context context) {

        SoeLog.uploadLog(context);
        SoeTestLog.init(context);
        return new SpeechEval(context);
    }
    private boolean isStart = false;
    private boolean loaded = false;

    private final SpeechEvalOffline offline = new SpeechEvalOffline();
    /**
     * Built during field initialization with this instance and its WsListener, before the
     * constructor body runs.
     */
    private final SpeechEvalOnline online = new SpeechEvalOnline(this, getWsListener());

    private SpeechEval(Context context) {
	
	// Prints the SDK version alone when the native version JSON is empty, otherwise that JSON with
	// "sdkVersion" added. A malformed native JSON throws.
	if (JNIImpl.getVersionJson().isEmpty()) {
		System.out.println("sdkVersion : " + SpeechEval.VERSION);
        } else {
            JSONObject json = null;
            try {
            	json = new JSONObject(JNIImpl.getVersionJson());
            	json.put("sdkVersion", SpeechEval.VERSION);
        	System.out.println(json.toString());
            } catch (JSONException e) {
            	throw new RuntimeException(e);
            }
        }

        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        // Errors are reported only when a listener exists, but timeout is always set so
        // offlineOnResult drops any result that arrives late. start resets it.
        timeoutCallback = () -> {
                if (listener != null) {

                    isStart = false;
                    setStartCalled(false);
                    onError(errTimeout);
                }
                timeout = true;
        };

    }
    /**
     * Shared by English and Chinese, so only one offline model copy and init runs at a time.
     */
    private boolean modelInitIdle = true;
    private String userId;
    /**
     * Set after an offline init attempt whatever its result. checkParamsJson reads them to allow
     * offline sessions.
     */
    private Boolean initEn = false;
    private Boolean initZn = false;
    /**
     * Set only when the mixed-mode offline init returned "00000". They go to online.start and stop
     * offline chunks from being saved.
     */
    private Boolean initOralTypeMixedEn = false;
    private Boolean initOralTypeMixedZn = false;

    public Boolean getInitOralTypeMixedEn() {
    	return initOralTypeMixedEn;
    }

    public Boolean getInitOralTypeMixedZn() {
    	return initOralTypeMixedZn;
    }

    public void setUserId(String userId) {
        params.setUserId(userId);
    }

    /**
     * Must be set before init, which reads it once on its background thread.
     */
    public void setInitLanguageEn(InitSettingOnline initsettingonline) {
        this.initOnlineEn = initsettingonline;
    }

    public void setInitLanguageZn(InitSettingOnline initsettingonline) {
        this.initOnlineZn = initsettingonline;
    }

    public String getInitlangtype() {
        return initlangtype;
    }

    private String initlangtype;

    /**
     * Writes files in the same "key|value" line format that the manifests use, into
     * version/<lang>.txt under the model path, replacing any existing file.
     */
    private void generateVersionTxt(String lang, Map<String, String> files) {
        System.out.println("SpeechEval.generateVersionTxt");
        System.out.println("langType = " + lang);
        File file = new File(getModelPath(), "version/" + lang + ".txt");
        if (file.exists()) {
            file.delete();
            System.out.println("txt exist, delete.");
        }
        file.getParentFile().mkdirs();
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            for (String key : files.keySet()) {
                String value = files.get(key);
                writer.write(key + "|" + value + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("generated version.txt path:");
        System.out.println(file.getPath());
    }

    /**
     * Re-extracts the model when version.txt is missing, when its first line differs from the
     * manifest's first line, or when the installed files' paths and sizes differ from the
     * manifest's "model" lines. An IOException is printed and the model is left as is.
     */
    private void copyModel(String lang) {
        File file = new File(getModelPath() + "/model/soe/" + lang + "/version.txt");
        if (!file.exists()) {
            System.out.println("目标模型不存在 准备解压");
            deleteAndDecompress(lang);
        } else {
            BufferedReader reader;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String existVersion = reader.readLine();
                reader.close();
                boolean versionEquals;
                Map<String, String> correctMap;
                if (!getModelPath().equals(context.getExternalFilesDir(null).getPath())) {
                    FileInputStream fis = new FileInputStream(getModelPath() + "/" + lang + ".txt");
                    reader = new BufferedReader(new InputStreamReader(fis));
                    versionEquals = reader.readLine().equals(existVersion);
                } else {
                    InputStream is = context.getAssets().open(lang + ".txt");
                    reader = new BufferedReader(new InputStreamReader(is));
                    versionEquals = reader.readLine().equals(existVersion);
                }
                if (!versionEquals) {
                    System.out.println("版本不一致 删除旧模型 解压新模型");
                    deleteAndDecompress(lang);
                } else {
                    System.out.println();
                    Log.i("comparison model", getModelPath() + "/" + lang + ".txt" + "里模型版本号一致，准备比对文件");
                    correctMap = new LinkedHashMap<>();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (!line.startsWith("model")) continue;
                        String[] split = line.split("\\|");
                        correctMap.put(split[0], split[1]);
                    }
                    Map<String, String> m;
                    
                    m = listFiles(new File(getModelPath(), "model/soe/" + lang));
                    boolean mapEquals = m.equals(correctMap);
                    if (!mapEquals) {
                        Log.i("comparison model", "比对文件地址输出");
                        Log.i("comparison model", correctMap.toString());
                        Log.i("comparison model", "目标文件地址输出");
                        Log.i("comparison model", m.toString());
                        for (String key : m.keySet()) {
                            String v1 = m.get(key);
                            String v2 = correctMap.get(key);
                            if (!v1.equals(v2)) {
                                Log.i("comparison model", "比较不通过文件地址" + key + " - 目标文件：" + v1 + " - 比对文件：" + v2);
                            }
                        }
                        Log.i("comparison model", "模型文件比对不一致 删除旧模型 解压新模型");
                        deleteAndDecompress(lang);
                    }
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Extracts a tar from assets into the model path.
     */
    private void decompress(String filename) {
        try {
            InputStream is = context.getAssets().open(filename);
            CompressUtil.decompressTar(is, getModelPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts <modelPath>/<filename> in place by path; the stream opened here is only closed
     * again.
     */
    private void decompressTarGz(String filename) {
        try {
            InputStream is = new FileInputStream(getModelPath() + "/" + filename);
            CompressUtil.extractTarGz(getModelPath() + "/" + filename, getModelPath());
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void deleteModel(String lang) {
        File file = new File(getModelPath(), "model/soe/" + lang);
        deleteFolder(file);
    }

    /**
     * Deletes children depth-first because File.delete fails on a non-empty directory.
     */
    private void deleteFolder(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteFolder(f);
            }
        }
        file.delete();
    }

    /**
     * Deletes the installed model, then re-extracts it. With a custom modelPath it looks for
     * <lang>.tar.gz in that folder. With the default path it looks for <lang>.tar in the assets
     * root.
     */
    private void deleteAndDecompress(String lang) {
        deleteModel(lang);
        String[] list = {};
        try {
            if (!getModelPath().equals(context.getExternalFilesDir(null).getPath())) {
                File folder = new File(getModelPath());
                for (File file : folder.listFiles()) {
                    // modelArchiveFound is rewritten for each file, and the loop breaks on a
                    // match, so it ends true only when the archive was found.
                    if (file.getName().equals(lang + ".tar.gz")) {
                        System.out.println("模型资源存在 开始解压");
                        decompressTarGz(lang + ".tar.gz");
                        System.out.println("解压完成");
                        modelArchiveFound = true;
                        break;
                    } else {
                        modelArchiveFound = false;
                    }
                }
                if (!modelArchiveFound) {
                    System.out.println(getModelPath() + "/目录下的模型压缩包不存在");
                }
                return;

            }
            list = context.getAssets().list("");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(lang + ".tar")) {
                decompress(lang + ".tar");
            }
        }
    }

    /**
     * Keys start at "model/soe": "<modelPath>/model/soe/en-US/a.bin" becomes
     * "model/soe/en-US/a.bin". Files map to their byte length and directories to "-", with their
     * contents following in the same map. A missing folder yields an empty map.
     */
    private Map<String, String> listFiles(File modelFolder) {
        File[] files = modelFolder.listFiles();
        Map<String, String> ret = new LinkedHashMap<>();
        if (files == null) return ret;
        for (File file : files) {
            String s = file.getPath().substring(file.getPath().indexOf("/model/soe") + 1);
            if (file.isFile()) {
                ret.put(s, Long.toString(file.length()));
            } else {
                ret.put(s, "-");
                ret.putAll(listFiles(file));
            }
        }
        return ret;
    }

    /**
     * 清空录音目录下的音频文件(录音文件，调试日志)
     */
    public void clearAudioFiles() {
        // Only the output folder is cleared. Pcm files in the external files root are left alone.
        final File[] files = new File(context.getExternalFilesDir(null), "output").listFiles(f -> {
            String name = f.getName();
            return name.endsWith(".wav") || name.endsWith(".pcm") || name.endsWith(".txt");
        });
        if (files == null) return;
        for (File file : files) file.delete();
    }

    
    private File pcmFile;
    private int dataLen;
    private String savedWavPath;

    private boolean offLineAudioLengthZero;

    /**
     * 播放最近的一次录音
     */
    public void playback() {
        try {
            File parent = new File(context.getExternalFilesDir(null), "output");
            parent.mkdirs();
            File directory = new File(parent.getPath());

            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".wav");
                }
            };
            File[] files = directory.listFiles(filter);
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return Long.compare(f2.lastModified(), f1.lastModified());//比较两个文件的最后修改时间，并按照从新到旧排序
                }
            });

            if (files.length > 0) {
                String filePath = files[0].getAbsolutePath();

                if (isStop) {
                    mediaPlayer = new MediaPlayer();
                    if (audioSavePath == null || audioSavePath.trim().isEmpty()) mediaPlayer.setDataSource(filePath);
                   else{

                       filePath = audioSavePath;
                       mediaPlayer.setDataSource(filePath);

                    }

                    mediaPlayer.prepare();

                    mediaPlayer.setOnPreparedListener(mp -> {
                        mediaPlayer.start();
                        isStop = false;
                        if (playListener != null) {
                            playListener.startPlayBack();
                        }
                    });
                    // 播放结束监听
                    mediaPlayer.setOnCompletionListener(mp -> {
                        if (playListener != null) {
                            playListener.stopPlayBack();
                        }
                        mediaPlayer.release();
                        mediaPlayer = null;
                        isStop = true;
                    });
                } else if (playListener != null) {
                    playListener.progressPlayBack();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     *传入文件地址进行播放
     */
    public void playback(String filePath) {
        try {
            if (filePath.trim().isEmpty()) {
                return;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                return;
            }
            if (isStop) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(filePath);
                mediaPlayer.prepare();
                mediaPlayer.setOnPreparedListener(mp -> {
                    mediaPlayer.start();
                    isStop = false;
                    if (playListener != null) {
                        playListener.startPlayBack();
                    }
                });
                // 播放结束监听
                mediaPlayer.setOnCompletionListener(mp -> {
                    if (playListener != null) {
                        playListener.stopPlayBack();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                    isStop = true;
                });
            } else {
                if (playListener != null) {
                    playListener.progressPlayBack();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     *快速停止音频播放
     */
    public void stopPlayBack() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            isStop = true;
            if (playListener != null) {
                playListener.stopPlayBack();
            }
        }
    }

    /**
     * Copies an asset tree to outPath and skips files whose MD5 already matches. An asset that
     * cannot be opened as a file is treated as a directory and copied recursively.
     */
    private void doCopy(String dirName, String outPath) throws IOException {
        new File(outPath).mkdirs();
        AssetManager assets = context.getAssets();
        String[] srcFiles = assets.list(dirName);
        for (String srcFileName : srcFiles) {
            String outFileName = outPath + File.separator + srcFileName;
            String inFileName = dirName + File.separator + srcFileName;
            if (dirName.equals("")) {
                inFileName = srcFileName;
            }
            File outputFile = new File(outFileName);
            try {
                InputStream inputStream = assets.open(inFileName);
                if (!outputFile.isFile() || !outputFile.exists() || !sameFile(outputFile, inputStream)) {
                    copyAndClose(inputStream, new FileOutputStream(outputFile));
                }
            } catch (IOException e) {
                // 无法作为文件打开时按目录递归复制
                outputFile.mkdir();
                doCopy(inFileName, outFileName);
            }
        }
    }

    /**
     * Hashes the asset and the existing file. The asset stream is reset afterwards so copyAndClose
     * can read it from the start; if reset fails, the file is treated as different.
     */
    private boolean sameFile(File outputFile, InputStream inputStream) {
        try {
            String inputMd5 = new String(Hex.encodeHex(DigestUtils.md5(inputStream)));
            String outputMd5 = new String(Hex.encodeHex(DigestUtils.md5(new FileInputStream(outputFile))));
            inputStream.reset();
            return inputMd5.equals(outputMd5);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
        }
    }

    private static void copyAndClose(InputStream input, OutputStream output) throws IOException {
        copy(input, output);
        closeQuietly(input);
        closeQuietly(output);
    }

    /**
     * Copies through a 1 KiB buffer until read returns -1, then flushes.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int n;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        output.flush();
    }

    /**
     * Free bytes on the data partition. For example, 25,000 blocks × 4096 bytes = 102,400,000
     * passes init's 100,000,000 threshold.
     */
    private long getFreeSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }

    /**
     * Online sessions use the UUID or server task id; offline sessions use the native task id.
     */
    private String getTaskId() {
        if (params.isOnline()) {
            return taskId;
        }
        return jniTaskIdnew;
    }

    void logOnlineError(ErrorCodes.ErrorCode err) {
        SoeLog.onlineError(context, appId, getTaskId(), getModule(), err, params.langType);
    }

    void logOfflineResult(String module, String type, String msg) {
        SoeLog.offlineResult(context, appId, getTaskId(), module, type, msg, params.langType);
    }

    /**
     * offTask picks the UUID taskId when the native session never started, matching
     * onErrorOffline.
     */
    void logOfflineError(ErrorCodes.ErrorCode err, String jniMsg, boolean online) {
        if (!offTask) {
            SoeLog.offlineError(context, appId, taskId, getModule(), jniMsg, err, online, params.langType);
        } else {
            SoeLog.offlineError(context, appId, jniTaskIdnew, getModule(), jniMsg, err, online, params.langType);
        }
    }

    public interface PlayBackListener {
        /**
         * 播放开始的回调
         */
        void startPlayBack();

        /**
         * 播放正在进行的回调
         */
        void progressPlayBack();

        /**
         * 播放结束的回调
         */
        void stopPlayBack();
    }

    private interface GetOfflineExpireTimeListener {
        void onGetResult(long timestamp);

        void onError(String code, String msg);
    }

    public interface SetupListener {
        void finish(String code, String msg);
    }

    public void update(boolean isOnline, OnUpdateListener listener) {
        update(isOnline, listener, false);
    }

    /**
     * Online refreshes the token through Auth. Offline runs onlineAuth without the cache and
     * blocks the calling thread until SpeechEvalAuth answers.
     */
    public void update(boolean isOnline, OnUpdateListener listener, boolean renewal) {
        if (isOnline) {
            Auth.updateToken(context, this, appId, appSecret, params.langType.getValue(), new Auth.UpdateTokenListener() {
                @Override
                public void onError(String code, String msg) {
                    listener.onError(code, msg);
                }

                @Override
                public void onResult(String result, boolean startWs) {
                    listener.onResult(result);
                }
            });
        } else {
            offlineRenew(appId, appSecret, renewal, new SpeechEvalAuth.RenewalListener() {
                @Override
                public void onError(String code, String msg) {
                    listener.onError(code, msg);
                }

                @Override
                public void onResult(String result) {
                    listener.onResult(result);
                }
            });
        }
    }

    /**
     * 获取过期时间戳，离线授权过期或设备不匹配时重新鉴权后再返回新的过期时间。
     *
     * @param isOnline 是否是在线模式
     * @return 过期时间
     */
public long getExpireTimestamp(boolean isOnline) {
    // Online asks Auth for the token expiry. Offline polls every 100 ms until a timestamp arrives;
    // onError only prints, so time stays null and polling continues.
    if (isOnline) {
        LangType langType = params.getLangType();
        return new Auth(SpeechEval.this, appId, appSecret, params.langType.getValue()).getTokenExpireTime(context);
    }
    final Long[] time = new Long[]{null};
    getOfflineExpireTime(new GetOfflineExpireTimeListener() {
        @Override
        public void onGetResult(long timestamp) {
            time[0] = timestamp;
        }

        @Override
        public void onError(String code, String msg) {
            System.err.println(code);
            System.err.println(msg);
        }
    });

    while (time[0] == null) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    return time[0];
}

    /**
     * Returns the live Params, so changes made through it apply to the next start.
     */
    public Params getParams() {
        return params;
    }
    @NonNull
    @Override
    public String toString() {
        // Identity hash in hex, so two instances print differently.
        return Integer.toHexString(this.hashCode());
    }

    public String getAndroidId() {
        return SpeechEvalAuth.getAndroidId(context);
    }
}
