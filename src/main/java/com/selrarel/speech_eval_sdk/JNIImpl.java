/*
 * Drives a native speech-evaluation engine through a fixed call order: initModelSession loads the
 * model and session for a language from workDir/model/soe/lang/config, start resets the session
 * with reference text and fresh task ids, doSetData feeds PCM chunks while tracking total
 * duration, and stop fetches the final result. The started flag gates doSetData and stop, so calls
 * out of order reach the listener's invokeOrderError. Per-language init flags skip repeat
 * initialization until doFinish or doFinishAll clears them. Replies to callers are JSON built by
 * err with code, msg and type, while native replies are read through error_code and message.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class JNIImpl {
  /**
   * Total audio fed since the last start, in milliseconds, derived from byte counts.
   */
  private int audioLenInMs = 0;
  /**
   * Set once a chunk exceeds the mode's duration limit.
   */
  private boolean audioTooLongCalled = false;
  private boolean started = false;
  /**
   * Only enUS and zhHans have flags, so any other language type re-runs the full init on every
   * call.
   */
  private boolean initSuccessEn = false;

  private boolean initSuccessZn = false;

  String initModelSession(Context context, SpeechEval eval,
                          String jniWorkDir, String jniLangType, int sampleRate, String authCode) {
    // 已初始化成功则不再重复初始化
    if (jniLangType.equals(SpeechEval.LangType.enUS.getValue()) && initSuccessEn) {
      return err(0, "success");
    }
    if (jniLangType.equals(SpeechEval.LangType.zhHans.getValue()) && initSuccessZn) {
      return err(0, "success");
    }

    // For example workDir "/data/w" and type enUS give the config path "/data/w/model/soe/" +
    // enUS's value + "/config".
    String langresPath = jniWorkDir + "/model/soe/" + jniLangType;
    String langresConfig = langresPath + "/config";

    File fp = new File(langresConfig);
    if (!fp.exists()) {
      return err(-90, "config file not found.");
    }

    if (IOUtils.readLine(langresConfig) == null) {
      return err(-91, "config file read failed.");
    }

    // 构建log-path项对应的目录
    BufferedReader br = IOUtils.readFile(langresConfig);
    try {
      String line = null;
      while ((line = br.readLine()) != null) {
        // Only the first log-path line is used, e.g. "log-path = logs/soe" creates logs/soe beside
        // the config file; the mkdirs result is ignored.
        if (line.startsWith("log-path")) {
          String[] parts = line.split("=");
          String fileOrDir = parts[1].trim();
          File f = new File(fp.getParentFile(), fileOrDir); // 基于config文件所在目录拼出log路径
          f.mkdirs();
          break;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Runs after the loop whether it ended normally or by IOException.
    IOUtils.closeFile(br);

    // The model must load before the session; a failure returns the native code and message with
    // type "model" or "session".
    String json = JNI.initModel(eval, context, langresConfig, authCode, jniLangType, sampleRate);
    int errorCode = JSONUtils.getInt(json, "error_code");
    if (errorCode != 0) {
      return err(errorCode, JSONUtils.getString(json, "message"), "model");
    }

    json = JNI.initSession(eval, jniLangType, sampleRate);
    errorCode = JSONUtils.getInt(json, "error_code");
    if (errorCode != 0) {
      return err(errorCode, JSONUtils.getString(json, "message"), "session");
    }

    // Flags are set only after both model and session succeed.
    if (jniLangType.equals(SpeechEval.LangType.enUS.getValue())) {
      initSuccessEn = true;
    }
    if (jniLangType.equals(SpeechEval.LangType.zhHans.getValue())) {
      initSuccessZn = true;

    }
    return err(0, "success");
  }

  String start(SpeechEval eval, Context context, String authCode, String jniLangType, SpeechEval.Mode mode, int looseness, int scale, int sampleRate,
               String refText, String ratio, boolean saveAudio, StartListener startListener, boolean isRealtime, int maxPrefixSilence, int maxSuffixSilence, int connti, int maxPrefixSilenceMs, int maxSuffixSilenceMs, String precision, int pauseInterval) {
    // 检查参考文本
    if (empty(refText)) {
      ErrorCodes.ErrorCode ec = ErrorCodes.errOfflineRefTextContent;
      return err(Integer.parseInt(ec.getCode()), ec.getMsg());
    }

    // getMaxChar gives 10000 for the six listed modes and 0 otherwise, so any non-blank text fails
    // here for other modes.
    if (refText.length() > getMaxChar(mode)) {
      ErrorCodes.ErrorCode ec = ErrorCodes.errOfflineRefTextTooLong;
      return err(Integer.parseInt(ec.getCode()), ec.getMsg());
    }

    audioLenInMs = 0;
    audioTooLongCalled = false;
    started = true;

    // Snapshot of all task ids so a failed reset can restore them.
    String savedPrevTaskId = eval.jniPrevTaskId;
    String savedTaskId = eval.jniTaskId;
    String savedPrevTaskIdZh = eval.jniPrevTaskIdZh;
    String savedTaskIdZh = eval.jniTaskIdZh;
    String savedTaskIdnew = eval.jniTaskIdnew;

    // Rotates the id pair: the current id becomes the previous one and a new UUID is current;
    // every non-enUS type uses the Zh pair.
    if (jniLangType.equals(SpeechEval.LangType.enUS.getValue())) {
      eval.jniPrevTaskId = eval.jniTaskId;
      eval.jniTaskId = UUID.randomUUID().toString();
      eval.jniTaskIdnew = eval.jniTaskId;
    } else {
      eval.jniPrevTaskIdZh = eval.jniTaskIdZh;
      eval.jniTaskIdZh = UUID.randomUUID().toString();
      eval.jniTaskIdnew = eval.jniTaskIdZh;
    }

    eval.startTime = System.currentTimeMillis();

    // 重置算法引擎
    String json = JNI.resetSession(eval, context, authCode, jniLangType, looseness, scale, sampleRate, "pcm", refText, ratio, eval.params.getParamsJson().toString(), isRealtime, maxPrefixSilence, maxSuffixSilence, connti, maxPrefixSilenceMs, maxSuffixSilenceMs, precision, pauseInterval);

    // 检查重置引擎的结果，失败时恢复任务id
    int errorCode = JSONUtils.getInt(json, "error_code");
    // -20101 is let through like 0, so the new ids and started stay in place.
    if (errorCode != 0 && errorCode != -20101) {
      eval.jniPrevTaskId = savedPrevTaskId;
      eval.jniTaskId = savedTaskId;
      eval.jniPrevTaskIdZh = savedPrevTaskIdZh;
      eval.jniTaskIdZh = savedTaskIdZh;
      eval.jniTaskIdnew = savedTaskIdnew;
      started = false;

      return err(errorCode, JSONUtils.getString(json, "message"));
    }

    // 开始保存
    if (saveAudio) {
      // Mixed oral types skip saving but still report success.
      if (eval.getInitOralTypeMixedEn() || eval.getInitOralTypeMixedZn()) {
        return err(0, "success"); // 不保存音频
      }

      startListener.startSave();
    }
    return err(0, "success");
  }

  String doSetData(SpeechEval eval, byte[] buffer, String jniLangType, int sampleRate, SpeechEval.Mode mode, boolean saveAudio, SetDataListener listener) {
    // A not-started call is dropped silently if an over-length notice came earlier; otherwise it
    // is an order error.
    if (!started) {
      if (audioTooLongCalled) {
        // 已过length，后续的数据忽略
        return "";
      } else {
        listener.invokeOrderError();
        return "";
      }
    }

    // 统计数据
    audioLenInMs += buffer.length / 32; // 16kHz 16bit 单声道：每毫秒32字节

    // 按模式检查音频总时长
    boolean audioTooLong = false;
    // At 32 bytes per ms, a 3200-byte chunk adds 100 ms; division truncates, so a 100-byte chunk
    // adds 3. WORDCHECK and SENTENCECHECK have no duration limit.
    if (mode == SpeechEval.Mode.WORD) {
      if (audioLenInMs > TIME_WORD) {
        audioTooLong = true;
      }
    } else if (mode == SpeechEval.Mode.SENTENCE) {
      if (audioLenInMs > TIME_SENTENCE) {
        audioTooLong = true;
      }
    } else if (mode == SpeechEval.Mode.CHAPTER) {
      if (audioLenInMs > TIME_CHAPTER) {
        audioTooLong = true;
      }
    } else if (mode == SpeechEval.Mode.PHONEME) {
      if (audioLenInMs > TIME_PHONEME) {
        audioTooLong = true;
      }
    }

    // The over-limit chunk is neither passed to the engine nor saved.
    if (audioTooLong) {
      audioTooLongCalled = true; // NOTE: 只通知一次，其它不调用
      listener.audioTooLong();
      return "";
    }

    // Published on eval before the native call.
    eval.audioLenInMs = audioLenInMs;
    String result = JNI.setData(eval, jniLangType, sampleRate, buffer);
    eval.lastPktTime = System.currentTimeMillis();

    if (eval.params.isRealtime()) {
      listener.onRealtimeResult(result);
    }

    // 保存音频
    if (saveAudio) {
      listener.saveAudio(buffer);
    }

    return result;
  }

  void stop(SpeechEval eval, boolean saveAudio, String jniLangType, int sampleRate, StopListener stopListener) {

    // Calling stop without a successful start does nothing but report the order error.
    if (!started) {
      stopListener.invokeOrderError();
      return;
    }

    // Sending and saving stop before the native result is fetched, and stopTime is taken after it,
    // so the timing covers the final decode.
    stopListener.stopSending();

    if (saveAudio) {
      stopListener.stopSave();
    }

    String result = JNI.getResult(eval, jniLangType, sampleRate);
    eval.stopTime = System.currentTimeMillis();

    stopListener.onResult(result);

    eval.printRTF();
    eval.printLastPktDelay();

    // Cleared last, so doSetData calls arriving during stop are still accepted.
    started = false;
  }

  void doFinish(SpeechEval eval, String
      jniLangType, int sampleRate) {

    // 释放会话和模型
    JNI.releaseSession(eval, jniLangType, sampleRate);
    // Session is released before its model; both language flags are reset whichever language was
    // released.
    JNI.releaseModel(eval, jniLangType, sampleRate);
    initSuccessEn = false;
    initSuccessZn = false;
  }

  void doFinishAll(SpeechEval eval) {
    // 释放全部模型并清空任务id
    JNI.releaseModelAll();
    initSuccessEn = false;
    initSuccessZn = false;
    // Task ids become empty strings, so the next start records "" as the previous id.
    eval.jniPrevTaskId = "";
    eval.jniTaskId = "";
    eval.jniPrevTaskIdZh = "";
    eval.jniTaskIdZh = "";
  }

  static  String getVersion(){
    // Picks the "version" field out of the native version JSON.
    return JSONUtils.getString(JNI.soeGetVersion(),"version");
  }

  static  String getVersionJson(){
    return JNI.soeGetVersion();
  }

  static String getArch(){
    return JNI.getArch();
  }

  interface StartListener {
    void startSave();
  }

  interface SetDataListener {
    void invokeOrderError();

    void audioTooLong();

    void saveAudio(byte[] buffer);

    void onRealtimeResult(String result);

  }

  interface StopListener {
    void invokeOrderError();

    void stopSending();

    void stopSave();

    void onResult(String result);
  }

  // 每一模式的音频总时长上限（毫秒）
  static final int TIME_WORD = 3 * 70 * 1000;
  /**
   * TIME_WORD and TIME_PHONEME come to 210000 ms; TIME_SENTENCE and TIME_CHAPTER to 400000 ms.
   */
  static final int TIME_PHONEME = 3 * 70 * 1000;
  static final int TIME_SENTENCE = 10 * 40 * 1000;
  static final int TIME_CHAPTER = 10 * 40 * 1000;

  private int getMaxChar(SpeechEval.Mode mode) {
    if (mode == SpeechEval.Mode.WORD) {
      return 10000;
    }
    if (mode == SpeechEval.Mode.SENTENCE) {
      return 10000;
    }
    if (mode == SpeechEval.Mode.CHAPTER) {
      return 10000;
    }
    if (mode == SpeechEval.Mode.PHONEME) {
      return 10000;
    }
    if (mode == SpeechEval.Mode.WORDCHECK) {
      return 10000;
    }
    if (mode == SpeechEval.Mode.SENTENCECHECK) {
      return 10000;
    }
    return 0;
  }

  private boolean empty(String refText) {
    // Whitespace-only text counts as empty.
    return refText == null || refText.trim().length() == 0;
  }

  private String err(int code, String msg) {
    return err(code, msg, "");
  }

  /**
   * Builds {"code","msg","type"}; the two-argument form passes an empty type.
   */
  private String err(int code, String msg, String type) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("code", code);
      jsonObject.put("msg", msg);
      jsonObject.put("type", type);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jsonObject.toString();
  }
}
