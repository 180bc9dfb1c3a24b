/*
 * Runs pronunciation-scoring sessions on a remote service or a bundled native engine, and keeps
 * the offline model files, auth codes and saved recordings that those sessions rely on. init runs
 * on its own thread: for each configured language it reuses or fetches a token, or refreshes the
 * extracted model, authorises it and loads it. start checks and corrects params. Audio then comes
 * from Recorder callbacks, from a WAV file cut into chunks, or from feed, and goes to
 * online.setData or to the native engine through offline. stop reaches doStop, which finishes the
 * online stream, or arms a response timeout and fetches the offline result. Results, warnings and
 * errors return to the Listener, filtered by cancelCalled and onErrorCalled.
 */
package com.selrarel.speech_eval_sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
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

/**
 * Facade over the online (WebSocket/HTTP) and offline (native library) scoring engines. Configure
 * listeners, language modes and params first, then call init, then start, then feed or record,
 * then stop. Session state such as isStart, startCalled, cancelCalled and onErrorCalled is shared
 * between the two engines.
 */
public class SpeechEval {
    /**
     * Sent as the "version" header on file uploads, and printed together with the native engine's
     * version JSON when an instance is built.
     */
    public static final String VERSION_2 = "1.6.2.5";
    private static final boolean generateVersionTxt = false;
    private final Context context;
    /**
     * Receives session results, warnings, errors and the init state. init does nothing while it is
     * null, and most call sites check it before use.
     */
    Listener listener;

    HttpListener httplistener;

    /**
     * Told when playback starts, when playback is requested while already playing, and when it
     * stops. Every call site checks it for null first.
     */
    PlayBackListener playListener;

    /**
     * The recorder built by createRecorder. stopRecording and cancelRecording act on this field,
     * not on the recorder that was passed to start.
     */
    private Recorder recorder;
    /**
     * Returned by createRecorder while a session is running, so a second call during a session
     * does not replace the active recorder.
     */
    private Recorder currentRecorder;
    /**
     * One mutable settings object per instance. Setters write into it, and checkParams overwrites
     * out-of-range values in it, so a corrected value stays corrected for later sessions.
     */
    final Params params = new Params();
    /**
     * On by default. When it is off, no PCM file is opened and invalidAudioSavePathOrParams skips
     * its save-path check.
     */
    private boolean saveAudio = true;
    /**
     * Playback state, true while no MediaPlayer is playing. It becomes false in the prepared
     * callback and true again on completion, on error or in stopPlayBack.
     */
    private boolean isStop = true;
    /**
     * Set only when startSave opened the PCM file. saveAudio and stopSave do nothing while it is
     * false, and start resets it for every session.
     */
    private boolean startSaveSuccess = false;
    /**
     * Null or blank means output/<taskId>.wav under the app dir. Otherwise stopSave forces a .wav
     * ending, and a path that names an existing directory fails the start.
     */
    private String audioSavePath = null;

    /**
     * Reset at each start. While it is true, results, errors and the warnings that check it are
     * dropped.
     */
    private boolean cancelCalled = false;

    protected boolean onAudioTooLongCalled = false;//是否已回调过AudioTooLong

    /**
     * Reads the path that stopSave stored in shared prefs, so it is the last WAV saved by any
     * instance that uses the same prefs, not only by this one.
     */
    public String getWavPath() {
        return SpUtils.getString(context, "wav-path");
    }
    /**
     * Every offline native step goes through this object: model init, session start, data, stop,
     * result conversion and release.
     */
    private final SpeechEvalOffline offline = new SpeechEvalOffline();
    /**
     * Field initializers run before the constructor body, so when this line runs, context is still
     * null and the handler and timeoutCallback are not yet set. SpeechEvalOnline receives only the
     * instance and its WS listener here.
     */
    private final SpeechEvalOnline online = new SpeechEvalOnline(this,getWsListener());


    /**
     * Captured in stopSave only when renameWavFile is on. rename moves the file it names.
     */
    private String lastWavPath;
    private boolean renameWavFile;

    /**
     * Stored by init. It keys the cached token, the token JSON and the auth code, and it is signed
     * into token refresh requests.
     */
    private String appId;
    private String i18n;
    /**
     * Kept from init for signing token refreshes and for every later online or offline auth call.
     */
    private String appSecret;
    private String langtype;
    private String initlangtype;
    private String savedWavPath;
    /**
     * Empty selects shared prefs for the offline auth code. A non-blank value selects a file store
     * under this path.
     */
    private String authPath = "";

    /**
     * Takes effect on the next read or write of the auth code. Set it before init so that a saved
     * code can be found.
     */
    public void setAuthPath(String filePath) {
        this.authPath = filePath;
    }

    /**
     * True only after a mixed-mode init loaded the en model with code "00000". It is passed to
     * online.start, and the offline start path reads it to skip audio saving.
     */
    public Boolean getInitOralTypeMixedEn() {
        return initOralTypeMixedEn;
    }

    public Boolean getInitOralTypeMixedZn() {
        return initOralTypeMixedZn;
    }

    /**
     * Writes one "key|value" line per entry, the format that copyModel and initModelSession read
     * back.
     */
    private void generateVersionTxt(String lang, Map<String, String> map) {
        // 生成版本号文件
        System.out.println("SpeechEval.generateVersionTxt");
        System.out.println("langType = " + lang);
        // The file goes to <modelPath>/version/<lang>.txt, apart from the extracted model folder.
        File txt = new File(getModelPath(), "version/" + lang + ".txt");
        if (txt.exists()) {
            txt.delete();
            System.out.println("txt exist, delete.");
        }
        // Creates the version folder before FileWriter opens the file, because FileWriter does not
        // create parent directories.
        txt.getParentFile().mkdirs();

        try (BufferedWriter bw = new BufferedWriter(new FileWriter(txt))) {
            // Lines are written in the map's iteration order, so a LinkedHashMap keeps the order
            // in which entries were added.
            for (String key : map.keySet()) {
                String value = map.get(key);
                bw.write(key + "|" + value + "\n");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        System.out.println("generated version.txt path:");
        System.out.println(txt.getPath());
    }

    /**
     * Keeps the extracted model under <modelPath>/model/soe/<lang> in step with its source. A
     * missing version.txt, a different version line, or any difference in file paths or sizes
     * deletes the folder and extracts it again.
     */
    private void copyModel(String lang) {
        // The extracted copy's version.txt is the marker. If it is absent, no model has been
        // extracted for this language.
        File dstVersion = new File(getModelPath() + "/model/soe/" + lang + "/version.txt");
        if (!dstVersion.exists()) {
            /* 目标模型版本文件不存在 解压 */
            System.out.println("目标模型不存在 准备解压");
            deleteAndDecompress(lang);
        }
        else {
            /* 目标模型版本文件存在
            1、比对模型版本号
            2、比对模型文件列表与文件大小
            3、不一致 删除目标模型 解压新模型 */
            try {
                BufferedReader dstReader =
                        new BufferedReader(
                                new InputStreamReader(
                                        new FileInputStream(dstVersion)));
                // Only the first line of the extracted version.txt is compared; it holds the
                // version string.
                String initVersion = dstReader.readLine();
                dstReader.close();
                BufferedReader fReader;
                // The source of the version list depends on whether a custom model path is set: a
                // file in that path, or a file in the APK assets.
                if (!getModelPath().equals(getSafeExtDir(context).getPath())) {
                    // <modelPath>/<lang>.txt, for example "en-US.txt", has the version on its
                    // first line and the expected model files after it.
                    FileInputStream fromFile = new FileInputStream(getModelPath() + "/" + lang + ".txt");
                    fReader = new BufferedReader(new InputStreamReader(fromFile));
                }
                else {
                    InputStream fromAssets = context.getAssets().open(lang + ".txt");
                    fReader = new BufferedReader(new InputStreamReader(fromAssets));
                }
                // The first source line is the version. A mismatch with the extracted version
                // triggers a full re-extraction without comparing files.
                String srcVersion = fReader.readLine();
                boolean isSame = srcVersion.equals(initVersion);
                if (!isSame) {
                    fReader.close();
                    /* 模型版本不一致 删除后解压 */
                    System.out.println("版本不一致 删除旧模型 解压新模型");
                    deleteAndDecompress(lang);
                }
                else {
                    /* 模型版本一致 比对模型内部文件 */
                    System.out.println();
                    Log.i("comparison model", getModelPath() + "/" + lang + ".txt里模型版本号一致，准备比对文件");
                    // 读取txt文件中的模型文件列表
                    Map<String, String> newFile = new LinkedHashMap<>();
                    String t;
                    while ((t = fReader.readLine()) != null) {
                        // Only lines that start with "model" are file entries, each written
                        // "path|size". For example, "model/soe/en-US/a.bin|2048" gives key
                        // "model/soe/en-US/a.bin" with value "2048". Other lines, such as the
                        // max-days line, are skipped.
                        if (!t.startsWith("model")) continue;
                        String[] mf = t.split("\\|");
                        newFile.put(mf[0], mf[1]);
                    }
                    fReader.close();
                    // 读取目标目录中的模型文件
                    Map<String, String> oldFile = listFiles(new File(getModelPath(), "model/soe/" + lang));
                    // old与new比较
                    boolean isModelSame = oldFile.equals(newFile);
                    // Map.equals ignores entry order, so only the set of paths and their sizes
                    // must match.
                    if (!isModelSame) {
                        Log.i("comparison model", "比对文件地址输出");
                        Log.i("comparison model", newFile.toString());
                        Log.i("comparison model", "目标文件地址输出");
                        Log.i("comparison model", oldFile.toString());
                        // Only keys found on disk are logged. Files listed in the source but
                        // missing on disk appear only in the map dumps above.
                        for (String key : oldFile.keySet()) {
                            String v1 = oldFile.get(key);
                            String v2 = newFile.get(key);
                            // A key with no source entry gives v2 null, which never equals v1, so
                            // it is logged with "null" as the expected size.
                            if (!v1.equals(v2)) {
                                Log.i("comparison model", "比较不通过文件地址" + key + " - 目标文件：" + v1 + " - 比对文件：" + v2);
                            }
                        }
                        Log.i("comparison model", "模型文件比对不一致 删除旧模型 解压新模型");
                        deleteAndDecompress(lang);
                    }
                }
            }
            catch (IOException e) {
                // An IOException, such as a missing source list, leaves the extracted model
                // untouched.
                e.printStackTrace();
            }
        }
    }

    /**
     * Streams the packaged asset tar into getModelPath(). The later version and file checks look
     * under model/soe/<lang>, so the archive has to hold that tree.
     */
    private void decompress(String f) {
        try {
            InputStream inputStream = context.getAssets().open(f);
            CompressUtil.decompressTar(inputStream, getModelPath());
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * The FileInputStream is opened first, so a missing <modelPath>/<f> throws
     * FileNotFoundException. That exception is printed and extraction is skipped.
     */
    private void decompressTarGz(String f) {
        try (InputStream inputStream = new FileInputStream(getModelPath() + "/" + f)) {
            CompressUtil.extractTarGz(getModelPath() + "/" + f, getModelPath());
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes <modelPath>/model/soe/<lang> and everything under it.
     */
    private void deleteModel(String lang) {
        File file = new File(getModelPath(), "model/soe/" + lang);
        deleteFolder(file);
    }

    /**
     * Children are deleted first, because File.delete fails on a directory that is not empty.
     */
    private void deleteFolder(File file) {
        // 递归判空后删除
        File[] files = file.listFiles();
        // listFiles gives null for a plain file or a missing path, which ends the recursion there.
        if (files != null) {
            for (File value : files) {
                deleteFolder(value);
            }
        }
        file.delete();
    }

    /**
     * The old model is removed before extraction. A custom path expects <lang>.tar.gz inside that
     * path. The default path extracts the asset <lang>.tar.
     */
    private void deleteAndDecompress(String lang) {
        // 删除目标模型文件夹
        deleteModel(lang);
        // Used only in the asset branch, to hold the top-level asset names.
        String[] assetNames = new String[0];
        // 解压模型压缩包
        try {
            // Custom model path branch: looks for <lang>.tar.gz directly inside that folder.
            if (!getModelPath().equals(getSafeExtDir(context).getPath())) {
                File modelsDir = new File(getModelPath());
                File[] files = modelsDir.listFiles();
                // The folder must exist here, because listFiles on a missing folder gives null.
                for (File file : files) {

                    if (file.getName().equals(lang + ".tar.gz")) {
                        System.out.println("模型资源存在 开始解压");
                        decompressTarGz(lang + ".tar.gz");
                        System.out.println("解压完成");
                        // modelArchiveFound is set on every loop pass and ends true only if the
                        // archive was found and extracted.
                        modelArchiveFound = true;
                        break;
                    }
                    modelArchiveFound = false;
                }
                if (!modelArchiveFound) {
                    System.out.println(getModelPath() + "/目录下的模型压缩包不存在");
                }
            }
            else {
                // An empty path lists the top level of the APK assets, where the per-language tar
                // files sit.
                assetNames = context.getAssets().list("");
                for (int i = 0; i < assetNames.length; i++) {
                    // Matches the exact name, for example "zh-cmn-Hans-CN.tar". With no match
                    // nothing is extracted, and the later checks in initModelSession report the
                    // missing model.
                    if (assetNames[i].equals(lang + ".tar")) {
                        decompress(lang + ".tar");
                    }
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Result of the last custom-path archive search in deleteAndDecompress; it is read only there.
     */
    private boolean modelArchiveFound;
    /**
     * Keys are paths from "model/soe" onward; if that segment is absent, indexOf returns -1 and
     * the full path is kept. Example: ".../model/soe/en-US/a.bin" at 2048 bytes gives
     * "model/soe/en-US/a.bin" → "2048". Directories map to "-" and are walked recursively. A
     * missing folder gives an empty map.
     */
    private Map<String, String> listFiles(File folder) {
        File[] files = folder.listFiles();
        Map<String, String> map = new LinkedHashMap<>();
        if (files == null) {
            return map;
        }
        for (File f : files) {
            String modelPath = f.getPath().substring(f.getPath().indexOf("/model/soe") + 1);
            // A file records its byte length as text, so a file that grew or shrank by one byte
            // fails the comparison.
            if (f.isFile()) {
                map.put(modelPath, Long.toString(f.length()));
            }
            else {
                map.put(modelPath, "-");
                map.putAll(listFiles(f));
            }
        }
        return map;
    }

    // 应用外部存储目录，不可用时使用内部目录
    private File getSafeExtDir(Context context) {
        // getExternalFilesDir(null) returns null when shared storage is not available.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            // The fallback is files/external_simulated in internal storage. getModelPath returns
            // this same path when no custom path is set, so the choice between assets and files
            // still works.
            dir = new File(context.getFilesDir(), "external_simulated");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return dir;
    }

    // 删除输出目录下的wav、pcm、txt文件
    public void clearAudioFiles() {
        // Only the output folder is cleaned. PCM files that startSave left in the app dir root are
        // not touched.
        File dir = new File(getSafeExtDir(context), OUTPUT_DIR);
        File[] files = dir.listFiles(f -> {
            String name = f.getName();
            return name.endsWith(".wav") || name.endsWith(".pcm") || name.endsWith(".txt");
        });
        // listFiles gives null when output does not exist yet.
        if (files == null) return;
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Shared by both playback methods and stopPlayBack. The completion and error handlers release
     * it and set it back to null.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Plays the newest .wav in output by modification time. A non-blank audioSavePath overrides
     * it. While playing, a second call only reports progressPlayBack.
     */
    public void playback() {
        try {
            // mkdirs makes sure that listFiles below finds a folder, even on first use.
            File dir = new File(getSafeExtDir(context), OUTPUT_DIR);
            dir.mkdirs();

            // 返回目录下所有wav文件
            File directory = new File(dir.getPath());
            FilenameFilter fileFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".wav");
                }
            };

            // 按修改时间从新到旧排序
            File[] files = directory.listFiles(fileFilter);
            // Sorting by lastModified in descending order puts the newest recording first.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return Long.compare(rhs.lastModified(), lhs.lastModified());
                }
            });


            // 取最新文件
            if (files.length > 0 || (audioSavePath != null && !audioSavePath.trim().isEmpty())) {
                // 获取第一个 File 对象对应的文件路径
                String filePath = files.length > 0 ? files[0].getAbsolutePath() : audioSavePath;
                // A new player is built only when nothing is playing. Otherwise the listener only
                // hears progressPlayBack.
                if (isStop) {
                    mediaPlayer = new MediaPlayer();
                    // When a save path is set it takes priority over the newest file in output,
                    // even if that file exists.
                    if (audioSavePath == null || audioSavePath.trim().isEmpty()) {
                        mediaPlayer.setDataSource(filePath);
                    }else{
                        filePath = audioSavePath;
                        mediaPlayer.setDataSource(filePath);
                    }
                    mediaPlayer.prepare();// 准备播放
                    mediaPlayer.setOnPreparedListener(mp -> {
                        mediaPlayer.start();
                        isStop = false;
                        if (playListener != null) {
                            playListener.startPlayBack();
                        }
                    });
                    // 当音频播放完成时，会触发OnCompletionListener
                    mediaPlayer.setOnCompletionListener(mp -> {
                        // On completion the player is released and cleared, so the next call
                        // builds a fresh one.
                        if (playListener != null) {
                            playListener.stopPlayBack();
                        }
                        mediaPlayer.release();
                        mediaPlayer = null;
                        isStop = true;
                    });
                }
                else {
                    if (playListener != null) {
                        playListener.progressPlayBack();
                    }
                }
            }
            else {
                // Reached when output holds no .wav file and no save path is set.
                Log.e("SOE-AudioFile: ", "No audio files");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * An empty or whitespace-only url returns without touching the player.
     */
    public void playback(String url) {
        try {
            if (url.trim().isEmpty()){
                return;
            }
            // 检查路径是否为网络地址
            boolean isNetworkPath = isNetworkUrl(url);

            // Same guard as in playback(): a second call while playing only reports progress.
            if (isStop) {
                mediaPlayer = new MediaPlayer();

                // Network sources use prepareAsync, so start happens in the prepared callback.
                // Local files prepare synchronously.
                if (isNetworkPath) {
                    // 处理网络地址
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(url);
                    mediaPlayer.prepareAsync(); // 异步准备，避免阻塞主线程
                } else {
                    // 处理本地文件路径
                    File audioFile = new File(url);

                    // A missing local file returns without any listener callback.
                    if (!audioFile.exists()) {
                        if (playListener != null) {
                            System.out.println("音频路径不存在");
                        }
                        return;
                    }

                    mediaPlayer.setDataSource(url);
                    mediaPlayer.prepare(); // 本地文件可以同步准备
                }
                // 准备完成后的回调
                mediaPlayer.setOnPreparedListener(mp -> {
                    // The prepared handler starts playback and sets isStop to false.
                    mediaPlayer.start();
                    isStop = false;
                    if (playListener != null) {
                        playListener.startPlayBack();
                    }
                });

                // 播放完成的回调
                mediaPlayer.setOnCompletionListener(mp -> {
                    if (playListener != null) {
                        playListener.stopPlayBack();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                    isStop = true;
                });

                // 发生错误的回调
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    if (playListener != null) {

                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                    isStop = true;
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // the completion callback. Cleanup happens here instead.
                    return true;
                });

                // 对于网络流，添加缓冲更新监听
                if (isNetworkPath) {
                    mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
                        if (playListener != null) {
                        }
                    });
                }
            } else {
                if (playListener != null) {
                    playListener.progressPlayBack();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 检查是否为网络地址
    private boolean isNetworkUrl(String path) {
        if (path == null) {
            return false;
        }
        path = path.toLowerCase();
        return path.startsWith("http://") || path.startsWith("https://") ||
                path.startsWith("rtsp://") || path.startsWith("rtmp://");
    }

    /**
     * Does nothing when no player exists. The listener is told only when a player was actually
     * stopped.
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
     * The only way to build an instance, because the constructor is private. Log upload and
     * test-log setup run first on every call.
     */
    public static SpeechEval createInstance(Context context) {
        SoeLog.uploadLog(context);
        SoeTestLog.init(context);

        return new SpeechEval(context);
    }

    /**
     * Subfolder of the app dir that holds saved WAV files; playback and clearAudioFiles read from
     * it.
     */
    private static final String OUTPUT_DIR = "output";

    private SpeechEval(Context context) {
        // With no native version JSON, only the SDK version is printed. Otherwise sdkVersion is
        // added to the native JSON before printing.
        if (JNIImpl.getVersionJson().isEmpty()){
            System.out.println("sdkVersion : "+VERSION_2);
        }else {
            try {
                JSONObject jsonObject = new JSONObject(JNIImpl.getVersionJson());
                jsonObject.put("sdkVersion", VERSION_2);
                System.out.println(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.context = context;
        // The handler runs on the main looper, so the offline response timeout fires on the main
        // thread.
        handler = new Handler(Looper.getMainLooper());
        // Posted on the main looper by doStop, and only in offline mode. If it fires before a
        // result arrives, the session flags are cleared and errTimeout is reported. Setting
        // timeout makes offlineOnResult drop any result that arrives later.
        timeoutCallback = () -> {
            if (listener != null) {
                isStart = false;
                setStartCalled(false);
                onError(ErrorCodes.errTimeout);
            }
            timeout = true;
        };

    }

    /**
     * Overwrites the user id stored by init, until the next init.
     */
    public void setUserId(String userId) {
        params.setUserId(userId);
    }
    /**
     * Cleared while a language's model is being copied and loaded, and restored afterwards. A
     * block that finds it false skips its offline part.
     */
    private Boolean modelInitIdle =true;
    /**
     * Set by the en offline and mixed blocks of init, whatever their result. checkParamsJson
     * refuses an offline en start while it is still false.
     */
    private Boolean initEn =false;
    private Boolean initZn =false;
    /**
     * Mixed-mode flag, set only when the en offline init returned "00000".
     */
    private Boolean initOralTypeMixedEn =false;
    private Boolean initOralTypeMixedZn =false;
    private String userId;

    /**
     * 初始化
     *
     * @param appId 开发者ID
     * @param appSecret 密钥
     * @param userId 用户ID
     * 初始化结果通过 Listener.engineInitState 回调
     */
    public void init(String appId, String appSecret,String userId) {

        // Each call creates a new single-thread executor, so the blocking token and auth waits
        // below never run on the caller's thread. It is shut down once its one task is queued.
        ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        // The task captures appId, appSecret and userId, so it sees the values passed to this
        // call.
        singleThreadExecutor.execute(()-> {

            // If no listener is set, init does nothing at all: no credentials are stored and no
            // model is loaded. Call setListener before init.
            if (listener == null){
                return;
            }
            // A fresh init clears the one-error-per-session latch so that its own errors can reach
            // the listener.
            onErrorCalled = false;
            // 记录下开发者ID，使用在线引擎时需要用到
            this.appSecret = appSecret;
            this.appId = appId;
            params.setUserId(userId);
            // A new random task id, used in logs and errors until a session assigns another one.
            taskId = UUID.randomUUID().toString();
            ErrorCodes.ErrorCode err = null;

            // 检查参数合法性
            boolean appIsBlank = isEmpty(appId) || isEmpty(appSecret);
            List<ErrorCodes.ErrorCode> initResults = new ArrayList<>();
            // Blank or whitespace-only credentials report errOnlineParamAbsent and stop before any
            // language is set up.
            if (appIsBlank) {
                err = ErrorCodes.newError(ErrorCodes.errOnlineParamAbsent, "appId/appSecret不能为空");
                if (listener != null){
                    try {
                        listener.engineInitState(err.getCode(),err.getMsg());
                    }catch (NullPointerException e){

                    }
                }
                return;
            }

            // Any en or zh language set to offline or mixed needs 100000000 bytes free on the data
            // partition before anything is copied. For example, 90000000 bytes free reports
            // errNoEnoughSpace and no language is set up.
            if (initOnlineEn.equals(InitSettingOnline.OraloffLine) || initOnlineZn.equals(InitSettingOnline.OraloffLine) || initOnlineEn.equals(InitSettingOnline.OralTypeMixed) || initOnlineZn.equals(InitSettingOnline.OralTypeMixed)) {
                if (getFreeSpace()<100000000L) {
                    err = ErrorCodes.errNoEnoughSpace;
                    if (listener == null){
                        return;
                    }
                    if (listener != null){
                        try {
                            listener.engineInitState(err.getCode(),err.getMsg());
                        }catch (NullPointerException e){

                        }
                    }
                    return;
                }
            }
            // The cached token JSON is read once per language block. A non-empty value counts as
            // success without any network request.
            String tokenJson = SpUtils.getString(context, "soe-token-json-" + appId);
            // Online-only en needs just a token. createToken blocks this worker thread until the
            // token callback answers.
            if (initOnlineEn.equals(InitSettingOnline.OralOnLine)){
                if (tokenJson.isEmpty()){
                    err =   createToken(appId,appSecret, InitEvaluateLanguage.InitenUS.getValue());
                    initResults.add(err);
                }else {
                    err = ErrorCodes.success;
                    initResults.add(err);
                }
            }
            // Offline language setup copies or refreshes the extracted model first, then runs
            // offline auth and model init. initEn or initZn is set even when init fails, so
            // checkParamsJson then lets that language start.
            if (initOnlineEn.equals(InitSettingOnline.OraloffLine) && modelInitIdle){
                modelInitIdle = false;
                // The model is refreshed before offline init, so the version and file-size checks
                // in initModelSession compare against the current package.
                copyModel(LangType.enUS.getValue());
                err = offlineInit(appId, appSecret, true,InitEvaluateLanguage.InitenUS.getValue());
                modelInitIdle = true;
                initEn=true;
                initResults.add(err);
            }
            // Mixed mode does both: it gets a token for online use and loads the offline model.
            // The initOralTypeMixed* flag is set only when the offline init returned "00000".
            if (initOnlineEn.equals(InitSettingOnline.OralTypeMixed)){
                if (tokenJson.isEmpty()){
                    err =   createToken(appId,appSecret, InitEvaluateLanguage.InitenUS.getValue());
                    initResults.add(err);
                }else {
                    err = ErrorCodes.success;
                    initResults.add(err);
                }
                // Only the offline half of mixed mode is gated by modelInitIdle; the token step
                // above always runs.
                if (modelInitIdle){
                    modelInitIdle = false;
                    copyModel(LangType.enUS.getValue());
                    err = offlineInit(appId, appSecret, true,InitEvaluateLanguage.InitenUS.getValue());
                    if (err.getCode().equals("00000")){
                        initOralTypeMixedEn = true;
                    }
                    modelInitIdle = true;
                    initEn=true;
                    initResults.add(err);
                }
            }
            // Read again so that a token JSON stored during the en block counts for zh.
            String tokenJson1 = SpUtils.getString(context, "soe-token-json-" + appId);
            if (initOnlineZn.equals(InitSettingOnline.OralOnLine)){
                if (tokenJson1.isEmpty()){
                    err =   createToken(appId,appSecret, InitEvaluateLanguage.InitzhHans.getValue());
                    initResults.add(err);
                }else {
                    err = ErrorCodes.success;
                    initResults.add(err);
                }
            }
            if (initOnlineZn.equals(InitSettingOnline.OraloffLine) && modelInitIdle){
                modelInitIdle = false;
                // Same steps as en, using the zh model folder and the zh language value for auth
                // and loading.
                copyModel(LangType.zhHans.getValue());
                err = offlineInit(appId, appSecret, true,InitEvaluateLanguage.InitzhHans.getValue());
                modelInitIdle = true;
                initZn=true;
                initResults.add(err);
            }
            if (initOnlineZn.equals(InitSettingOnline.OralTypeMixed)){
                if (tokenJson1.isEmpty()){
                    err =   createToken(appId,appSecret, InitEvaluateLanguage.InitzhHans.getValue());
                    initResults.add(err);
                }else {
                    err = ErrorCodes.success;
                    initResults.add(err);
                }

                if (modelInitIdle){
                    modelInitIdle = false;
                    copyModel(LangType.zhHans.getValue());
                    err = offlineInit(appId, appSecret, true,InitEvaluateLanguage.InitzhHans.getValue());
                    if (err.getCode().equals("00000")){
                        initOralTypeMixedZn = true;
                    }
                    modelInitIdle = true;
                    initZn=true;
                    initResults.add(err);
                }
            }
            // ja has only an online token step; there is no offline or mixed handling for it here.
            String tokenJson2 = SpUtils.getString(context, "soe-token-json-" + appId);
            if (initOnlineJa.equals(InitSettingOnline.OralOnLine)){
                if (tokenJson2.isEmpty()){
                    err =   createToken(appId,appSecret, InitEvaluateLanguage.InitjaJP.getValue());
                    initResults.add(err);
                }else {
                    err = ErrorCodes.success;
                    initResults.add(err);
                }
            }
            // err stays null when no language was enabled, and then engineInitState is never
            // called.
            if (err != null){
                // Reports overall success if the string form of any collected result contains that
                // of ErrorCodes.success. Only when none succeeded is the last error reported.
                // loaded is set in both cases, which allows destroy to run.
                if (initResults.toString().contains(ErrorCodes.success.toString())){
                    // loaded only lets destroy run. It does not mean that a model is loaded.
                    loaded = true;
                    if (listener != null){
                        try {
                            listener.engineInitState(ErrorCodes.success.getCode(),ErrorCodes.success.getMsg());
                        }catch (NullPointerException e){

                        }
                    }

                }else {
                    loaded = true;
                    if (listener != null){
                        try {
                            listener.engineInitState(err.getCode(),err.getMsg());
                        }catch (NullPointerException e){

                        }
                    }
                }
            }

        });
        // shutdown lets the queued task finish and then ends the thread; it does not cancel the
        // task.
        singleThreadExecutor.shutdown();
    }

    /**
     * Blocks the calling thread, polling every 100 ms until one of the three callbacks sets
     * ret[0]. There is no upper bound on the wait, so this must not run on the main thread.
     * onGetToken stores the token under "soe-token-" + appId.
     */
    private ErrorCodes.ErrorCode createToken(String appId, String appSecret, String langtype) {
        // A one-element array, so the anonymous listener can hand its result back to this waiting
        // thread.
        ErrorCodes.ErrorCode[] ret = {null};
        this.online.init(this.context, this, appId, appSecret, langtype, new SpeechEvalOnline.InitListener() {
            // An init error is also sent through onErrorOnline, so the listener may see onError
            // before engineInitState.
            public void onError(String code, String msg) {
                ret[0] = ErrorCodes.newError(code, msg);
                SpeechEval.this.onErrorOnline(ret[0]);
            }

            // A warning also ends the wait and is returned as the result, and init then counts it
            // as a failure.
            public void onWarning(String code, String msg) {
                ret[0] = ErrorCodes.newError(code, msg);
                SpeechEval.this.onWarningOnline(ret[0]);
            }

            // The token is stored under "soe-token-" + appId, the key that getHeaders reads for
            // the Authorization header.
            public void onGetToken(String token) {
                ret[0] = ErrorCodes.success;
                SpUtils.save(SpeechEval.this.context, "soe-token-" + appId, token);
            }
        });

        while(ret[0] == null) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return ret[0];
    }

    /**
     * Pairs the auth code with its error. authCode is "" when auth failed.
     */
    static class OnlineAuthResult {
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

        private final String authCode;
        private final ErrorCodes.ErrorCode err;

        public String getAuthCode() {
            return authCode;
        }
    }

    /**
     * Always runs online auth with fromOffline false, so a cached code never short-circuits a
     * renewal. skipCheck and the listener are passed straight through.
     */
    private void offlineRenew(String appId,
                              String appSecret,
                              boolean skipCheck,
                              SpeechEvalAuth.RenewalListener listener) {
        onlineAuth(appId, appSecret, false, skipCheck,listener);

    }

    private void getOfflineExpireTime(GetOfflineExpireTimeListener listener) {
        String authCode = getAuthCode();
        // With no stored auth code, errInvalidAuth is reported without any network call.
        if (authCode == null || authCode.trim().isEmpty()) {
            ErrorCodes.ErrorCode err = ErrorCodes.errInvalidAuth;
            if (listener != null) {
                listener.onError(err.getCode(), err.getMsg());
            }
            return;
        }
        getOfflineExpireTimeCheck(listener, authCode);
    }

    /**
     * -40006 and -40001 are reported as invalid auth. -40010 and -40005 re-run online auth and
     * query again with the new code. Other codes produce no callback.
     */
    private void getOfflineExpireTimeCheck(GetOfflineExpireTimeListener listener, String authCode) {
        // The check callback carries either a timestamp, which is passed on as the expiry, or an
        // error_code that is mapped below.
        SpeechEvalAuth.check(SpeechEval.this, context, appId, appSecret, authCode, ret -> {
            try {
                JSONObject jsonObject = new JSONObject(ret);
                if (jsonObject.has("timestamp")) {
                    if (listener == null) {
                        return;
                    }
                    listener.onGetResult(jsonObject.getLong("timestamp"));
                } else {
                    // A JSON with neither timestamp nor error_code throws JSONException. The
                    // exception is printed and the listener gets no callback.
                    int errorCode = jsonObject.getInt("error_code");
                    switch (errorCode) {
                        case -40006:
                        case -40001:
                            ErrorCodes.ErrorCode err = ErrorCodes.errInvalidAuth;
                            if (listener == null) {
                                return;
                            }
                            listener.onError(err.getCode(), err.getMsg());
                            break;
                        case -40010:
                        case -40005:
                            // 重新在线鉴权后再次查询
                            OnlineAuthResult authResult = onlineAuth(appId, appSecret, false, false,null);
                            getOfflineExpireTimeCheck(listener, authResult.authCode);
                            break;
                        default:
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    // 离线 - 在线鉴权
    // 返回 authCode
    OnlineAuthResult onlineAuth(String appId, String appSecret, boolean fromOffline, boolean skipCheck,SpeechEvalAuth.RenewalListener renewalListener) {
        // Only the offline path may reuse a cached auth code, and it does so without any network
        // call. Otherwise online auth always runs.
        if ( fromOffline) {
            // Reads from whichever store authPath selects.
            String authCodeCache = getAuthCode();
            if (!authCodeCache.isEmpty())
                return new OnlineAuthResult(authCodeCache, ErrorCodes.success);
        }
        final String[] authCode = {""};
        final ErrorCodes.ErrorCode[] err = {null};
        // Only the current params language is sent, even when init is setting up a different
        // language.
        SpeechEvalAuth.onlineAuth(
                context,
                getI18n(),
                appId,
                appSecret,
                params.userId,
                new String[]{params.getLangType().getValue()},
                skipCheck,
                new SpeechEvalAuth.Listener() {
                    @Override
                    public void onError(String code, String msg) {
                        ErrorCodes.ErrorCode e = ErrorCodes.newError(code, msg);
                        err[0] = e;
                    }

                    @Override
                    public void onAuth(String authCodes) {
                        authCode[0] = authCodes;
                        err[0] = ErrorCodes.success;
                        // The code is saved before the wait below ends, so a caller that then
                        // reads getAuthCode sees it.
                        saveAuthCode(appId, authCode[0]);
                    }

                    @Override
                    public void logErrorMsg(String code, String msg) {
                        logOnlineError(ErrorCodes.newError(code, msg));
                    }
                },renewalListener
        );
        // Blocks in 100 ms steps until onError or onAuth sets err[0]. logErrorMsg does not end the
        // wait. On error, the returned authCode stays "".
        while (err[0] == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // authCode is "" unless onAuth ran.
        return new OnlineAuthResult(authCode[0], err[0]);
    }

    /**
     * saveAuthCode, getAuthCode and both clearAuthCode methods must use the same store. That store
     * is shared prefs key "online-auth-v2-" + appId when authPath is blank, and otherwise a file
     * under authPath keyed by appId.
     */
    private void saveAuthCode(String appId, String authCode) {
        if (isEmpty(authPath)) {
            SpUtils.save(context, "online-auth-v2-" + appId, authCode);
        } else {
            FileUtil.createFileAndWrite(authPath, appId, authCode);
        }
    }

    /**
     * Reads the store that saveAuthCode writes to; authPath is checked at call time to pick it.
     */
    private String getAuthCode() {
        String code;
        if (isEmpty(authPath)) {
            code = SpUtils.getString(context, "online-auth-v2-" + appId);
        } else {
            code = FileUtil.readFileContent(authPath, appId);
        }
        return code;
    }

    /**
     * Uses the appId stored by init. The public overload below takes it as an argument.
     */
    private void clearAuthCode() {
        if (isEmpty(authPath)) {
            SpUtils.save(context, "online-auth-v2-" + appId, "");
        } else {
            FileUtil.deleteFile(authPath, appId);
        }
    }

    /**
     * Public form for clearing the code of any app id. It uses the same authPath rule.
     */
    public void clearAuthCode(String appId) {
        if (isEmpty(authPath)) {
            SpUtils.save(context, "online-auth-v2-" + appId, "");
        } else {
            FileUtil.deleteFile(authPath, appId);
        }
    }

    /**
     * The code passed to the native session start. offlineInitOnlineAuth and the re-auth in
     * offlineDoStart set it, and certain auth failures set it to "error".
     */
    private String authCode = "";
    /**
     * True for sessions started with a Recorder, false for feed and file input. It decides how
     * stop ends the session and whether audio is saved.
     */
    private boolean useSdkRecorder;

    /**
     * Offline auth decision. With a cached code and fromOffline set, the model loads straight away
     * with that code. Otherwise online auth runs first, and a grace period decides whether the
     * model may load with an empty auth code while that result is pending or failed.
     */
    private ErrorCodes.ErrorCode offlineInit(String appId, String appSecret, boolean fromOffline,String langtype) {
        // A local variable that shadows the authCode field. Only the value cached in the store is
        // used here.
        String authCode = getAuthCode();
        List<ErrorCodes.ErrorCode> list = new ArrayList<ErrorCodes.ErrorCode>();
        if (authCode.isEmpty() || !fromOffline) {
            // 该过程作用是将返回的 error code 推送到 list 中，而后续流程能够及时读取到
            ErrorCodes.ErrorCode err = offlineInitOnlineAuth(appId, appSecret, fromOffline);
            // The list carries the blocking online auth result to waitForAuthThenInit.
            list.add(err);
            int maxDay = getMaxDay();
            long deadline = getDeadline();
            // A deadline of -1 means the deadline field decrypted to nothing. In that case the
            // model may load only after an online auth result.
            if(deadline == -1){
                return waitForAuthThenInit(appId, appSecret, list,fromOffline,langtype);
            }
            // Past the deadline the grace period no longer applies, so init waits for the auth
            // result.
            long currentTimeMillis = System.currentTimeMillis();
            if(currentTimeMillis > deadline){
                return waitForAuthThenInit(appId, appSecret, list,fromOffline,langtype);
            }
            long startTime = getStartTime();
            // The first offline init with no recorded start time starts the grace period now. With
            // maxDay 0 there is no grace period.
            if (startTime == 0) {
                // 不存在开始时间
                saveStartTime();
                if(maxDay == 0){
                    return waitForAuthThenInit(appId, appSecret, list,fromOffline,langtype);
                }
                else{
                    // On the first offline init with a grace period, the model loads at once with
                    // an empty auth code. The start time just saved begins the count.
                    return prepareInitModelSession(appId, appSecret, "",langtype);
                }
            }
            long currentTimeMillis1 = System.currentTimeMillis();
            // The value is whole seconds, despite the variable name. Example: a start 259200 s ago
            // gives 72 hours, which is 3.0 days. With maxDay 7, the model loads without an auth
            // code.
            long calculateElapsedTimeInMilliseconds = (currentTimeMillis1 - startTime) / 1000;
            float hours = (float) calculateElapsedTimeInMilliseconds / 3600;
            float days = hours / 24;
            // Elapsed days are fractional. With maxDay 7, a start 6.9 days ago still loads, while
            // 7.0 days waits for auth.
            if (days >= maxDay || maxDay == 0) {
                // 超过最大天数或最大天数为0，等待在线鉴权结果
                return waitForAuthThenInit(appId, appSecret, list,fromOffline,langtype);
            }
            // 当前日期未超过最大日期 且 最大日期不为0 则进行初始化
            return prepareInitModelSession(appId, appSecret, "",langtype);
        }
        // 存在缓存的授权码 则直接初始化
        return prepareInitModelSession(appId, appSecret, authCode,langtype);
    }

    /**
     * Consumes the first auth result. Success clears the start time, so the next failure starts a
     * fresh grace period.
     */
    private ErrorCodes.ErrorCode waitForAuthThenInit(String appId, String appSecret, List<ErrorCodes.ErrorCode> list, boolean fromOffline,String langtype) {
        // Every caller passes a list that already holds one result, so this loop exits at once.
        while (list.isEmpty()) {
            // 等待在线鉴权结果
        }
        // 在线鉴权得到结果后，尝试进行初始化 或者 重新执行在线鉴权流程
        ErrorCodes.ErrorCode err = list.remove(0);
        // Success loads with an empty code argument; onlineAuth has already saved the new code.
        if (err.equals(ErrorCodes.success)) {
            clearStartTime();
            return prepareInitModelSession(appId, appSecret, "",langtype);
        }
        int maxDay = getMaxDay();
        // After clearStartTime the start time is 0, so elapsed days are counted from the epoch and
        // always reach maxDay. Any failure after an earlier success is therefore treated as
        // outside the grace period.
        long startTime = getStartTime();
        long currentTimeMillis = System.currentTimeMillis();
        long calculateElapsedTimeInMilliseconds = (currentTimeMillis - startTime) / 1000;
        float hours = (float) calculateElapsedTimeInMilliseconds / 3600;
        float days = hours / 24;
        // A deadline of -1 makes currentTimeMillis >= deadline true, so an empty decrypted
        // deadline always returns the error.
        long deadline = getDeadline();
        // Outside the grace period, or past the deadline, the error is returned. "11111" and
        // "12101" are mapped to errNetwork and errInvalidAuth.
        if (days >= maxDay || maxDay == 0 || currentTimeMillis >= deadline) {
            // 超过最大天数、最大天数为0或已过截止时间，返回错误
            if("11111".equals(err.getCode())){
                // "11111" becomes errNetwork and "12101" becomes errInvalidAuth. Any other failure
                // is returned as it came.
                return ErrorCodes.errNetwork;
            }
            if("12101".equals(err.getCode())){
                return ErrorCodes.errInvalidAuth;
            }
            return err;
        } else {
            // Within the grace period, codes 12191 to 12195 still end init. Any other error
            // triggers another online auth and another pass through this method.
            switch (err.getCode()) {
                case "12191":
                case "12192":
                case "12193":
                case "12194":
                case "12195":
                    // 在线鉴权不通过，直接返回错误
                    return err;
            }
            // 仍在有效期内，重新进行在线鉴权
            ErrorCodes.ErrorCode e = offlineInitOnlineAuth(appId, appSecret, fromOffline);
            // Each retry blocks on another online auth and feeds its single result back into this
            // method.
            ArrayList<ErrorCodes.ErrorCode> list1 = new ArrayList<>();
            list1.add(e);
            return waitForAuthThenInit(appId, appSecret, list1, fromOffline,langtype);
        }
    }

    /**
     * Reads field 1 of the second line of <lang>.txt, where fields are separated by "|". Example:
     * "x|7" gives 7. A missing line, a missing field or a non-numeric value keeps 7, and a
     * negative value becomes 7. The file is chosen by params.langType, not by the language being
     * initialised.
     */
    private int getMaxDay() {
        // 读取txt中最大天数
        int maxDay = 7;
        try {
            BufferedReader reader;
            // A custom model path reads <modelPath>/<lang>.txt from disk. The default path reads
            // <lang>.txt from the APK assets. The same switch is used by copyModel,
            // deleteAndDecompress and initModelSession.
            if (!getModelPath().equals(getSafeExtDir(context).getPath())) {
                // Concatenating the enum uses LangType.toString, so enUS reads "en-US.txt".
                FileInputStream fromFile = new FileInputStream(getModelPath() + "/" + params.langType + ".txt");
                reader = new BufferedReader(new InputStreamReader(fromFile));
                // The first line holds the version; max days is on the second line.
                reader.readLine();
            }
            else {
                InputStream input = context.getAssets().open(params.langType + ".txt");
                reader = new BufferedReader(new InputStreamReader(input));
                reader.readLine();
            }
            String line = reader.readLine();
            if (line != null) {
                String[] arr = line.split("\\|");
                if (arr.length >= 2) {
                    try{
                        // A non-numeric field leaves maxDay at its default of 7, because the
                        // exception is ignored.
                        maxDay = Integer.parseInt(arr[1]);
                    } catch (NumberFormatException e){
                    }
                    // A negative value falls back to 7. A value of 0 is kept and means there is no
                    // grace period.
                    if(maxDay < 0) maxDay = 7;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return maxDay;
    }

    /**
     * Reads field 2 of the second line, decrypts it, and treats the result as seconds. A decrypted
     * "100" gives a deadline of 100000 ms. An empty decryption gives -1. A missing file, line or
     * field keeps the built-in default.
     */
    private long getDeadline() {
        // 读取txt中加密的截止时间
        long deadline = 1735660799000L;
        try {
            BufferedReader reader;
            // Same file choice as getMaxDay, reading the third field of the same second line.
            if (!getModelPath().equals(getSafeExtDir(context).getPath())) {
                FileInputStream fromFile = new FileInputStream(getModelPath() + "/" + params.langType + ".txt");
                reader = new BufferedReader(new InputStreamReader(fromFile));
                reader.readLine();
            }
            else {
                InputStream input = context.getAssets().open(params.langType + ".txt");
                reader = new BufferedReader(new InputStreamReader(input));
                reader.readLine();
            }
            String line = reader.readLine();
            if (line != null) {
                String[] arr = line.split("\\|");
                if (arr.length >= 3) {
                    String line1 = arr[2];
                    String decrypt = EncryptUtils.decrypt("YOUR_16_CHAR_KEY", line1);
                    // Null and empty decryptions are treated alike and give -1.
                    boolean b = decrypt == null || decrypt.isEmpty();
                    if(!b){
                        deadline = 1000L * Long.parseLong(decrypt);
                    }
                    else{
                        deadline = -1L;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return deadline;
    }

    /**
     * Stored in milliseconds under "soe-offline-start-time".
     */
    private void saveStartTime() {
        SpUtils.save(context,"soe-offline-start-time",System.currentTimeMillis());

    }

    /**
     * 0 means no start time is recorded, and offlineInit then starts a new grace period.
     */
    private long getStartTime() {
        return SpUtils.getLong(context,"soe-offline-start-time");

    }

    /**
     * Writes 0 instead of removing the key, so getStartTime reads it as "not recorded".
     */
    private void clearStartTime() {
        SpUtils.save(context,"soe-offline-start-time",0L);

    }

    /**
     * An invalid auth result clears the stored code and reruns offlineInit with fromOffline false,
     * which forces online auth before the next model load.
     */
    private ErrorCodes.ErrorCode prepareInitModelSession(String appId, String appSecret, String authCode,String langtype) {
        // Any result other than errInvalidAuth, success included, is returned unchanged.
        ErrorCodes.ErrorCode errorCode = initModelSession(appId,appSecret, authCode,langtype);
        if(errorCode.equals(ErrorCodes.errInvalidAuth)){
            clearAuthCode();
            // The stored code is cleared first, so the rerun cannot reuse it and has to authorise
            // online.
            return offlineInit(appId,appSecret, false,langtype);
        }
        return errorCode;
    }

    /**
     * Maps the online auth outcome for offlineInit. Network failures become ErrorCodes.timeout.
     * Success stores the code and verifies it with SpeechEvalAuth.check.
     */
    @Nullable
    private ErrorCodes.ErrorCode offlineInitOnlineAuth(String appId, String appSecret, boolean fromOffline) {
        // fromOffline is passed through. With a cached code and fromOffline set, onlineAuth
        // returns that code without a network call.
        OnlineAuthResult result = onlineAuth(appId, appSecret, fromOffline, false , null);
        // Network failures map to timeout rather than success, so waitForAuthThenInit treats them
        // as a failed auth result.
        if (ErrorCodes.errNetwork.equals(result.err) || ErrorCodes.errNoInternetConnection.equals(result.err)) {
            return ErrorCodes.timeout;
        }
        if (ErrorCodes.success.equals(result.err)) {
            // The field keeps the new code for the native session start.
            authCode = result.authCode;
            // Called without a callback, check answers directly with an error code.
            ErrorCodes.ErrorCode errCode = SpeechEvalAuth.check(this, context, appId, appSecret, result.authCode, null);
            if (!ErrorCodes.success.equals(errCode)) return errCode;
            return ErrorCodes.success;
        }
        // For codes 12191 to 12195 and 12198, authCode is set to "error" and a warning is raised.
        switch (result.err.getCode()) {
            case "12191":
            case "12192":
            case "12193":
            case "12194":
            case "12195":
            case "12198":
                // "error" is stored as the session auth code for these outcomes.
                authCode = "error";
                onWarningOffline(result.err);
                return result.err;
            default:
        }
        // Any other failure is reported as success here, which leaves the grace-period logic to
        // decide.
        return ErrorCodes.success;
    }

    /**
     * 初始化模型
     *
     * @param appId 开发者ID
     * @param appSecret 密钥
     * @param authCode 授权码
     * @param langtype 加载语种
     */
    private ErrorCodes.ErrorCode initModelSession(String appId, String appSecret, String authCode,String langtype) {
        // 初始化模型，模型及配置文件缺失，版本号文件错误等错误在此处返回
        ErrorCodes.ErrorCode errorCode = null;

        // 模型版本文件
        File versionFile = new File(getModelPath() + "/model/soe/" + langtype + "/version.txt");
        // Checks before loading: the extracted version.txt must exist, its first line must match
        // the first line of the source <lang>.txt, and the extracted file list must match the
        // "model…|size" lines. Each failure returns a different errInitModel code.
        if (versionFile.exists()) {
            try {
                BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(
                                        new FileInputStream(versionFile)));
                // The first line of the extracted version.txt is the installed model version.
                String existVersion = reader.readLine();
                reader.close();
                // This is a reference comparison. It holds only while callers pass the same string
                // literal as LangType.zhHans.getValue(), because Java interns identical literals.
                // A string built at runtime would take the en branch.
                if (langtype == LangType.zhHans.getValue()) {
                    // Records the installed version in params as the zh or en model version.
                    params.setZnModelVer(existVersion);
                }
                else {
                    params.setEnModelVer(existVersion);
                }
                BufferedReader fReader;
                FileInputStream fromFile;
                // Same source choice as copyModel: a custom path reads <modelPath>/<lang>.txt,
                // otherwise the asset with that name is read.
                if (!getModelPath().equals(getSafeExtDir(context).getPath())) {
                    fromFile = new FileInputStream(getModelPath() + "/" + langtype + ".txt");
                    fReader = new BufferedReader(new InputStreamReader(fromFile));
                }
                else {
                    InputStream fromAssets = context.getAssets().open(langtype + ".txt");
                    fReader = new BufferedReader(new InputStreamReader(fromAssets));
                }
                String srcVersion = fReader.readLine();
                boolean isSame = srcVersion.equals(existVersion);
                // A version mismatch reports errInitModel_ModelOrConfigFileDoseNotExist6 and skips
                // the native load.
                if (!isSame) {
                    fReader.close();
                    errorCode = ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist6;
                    onErrorOffline(errorCode);
                    return errorCode;
                }
                else {
                    Map<String, String> newFile = new LinkedHashMap<>();
                    String t;
                    // Same "model…|size" parsing as in copyModel.
                    while ((t = fReader.readLine()) != null) {
                        if (!t.startsWith("model")) continue;
                        String[] mf = t.split("\\|");
                        newFile.put(mf[0], mf[1]);
                    }
                    fReader.close();
                    Map<String, String> oldFile = listFiles(new File(getModelPath(), "model/soe/" + langtype));
                    boolean isModelSame = oldFile.equals(newFile);
                    // A mismatch in the file list or sizes reports the ...5 code and skips the
                    // native load.
                    if (!isModelSame) {
                        for (String key : oldFile.keySet()) {
                            String v1 = oldFile.get(key);
                            String v2 = newFile.get(key);
                            if (!v1.equals(v2)) {
                                Log.i("comparison model", "比较不通过文件地址" + key + " - 目标文件：" + v1 + " - 比对文件：" + v2);
                            }
                        }
                        errorCode = ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist5;
                        onErrorOffline(errorCode);
                        return errorCode;
                    }
                    else Log.i("comparison model", "模型比对通过，准备加载模型");
                }
            }
            catch (IOException e) {
                // An IOException here, for example from a missing source list, reports the ...7
                // code with the current params language in the message.
                e.printStackTrace();
                errorCode = ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist7;
                onErrorOffline(ErrorCodes.newError(errorCode, params.langType + ""));
                return errorCode;
            }
        }
        else {
            // No extracted version file means nothing was extracted for this language, so loading
            // stops with the ...8 code.
            errorCode = ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist8;
            onErrorOffline(errorCode);
            return errorCode;
        }

        // Native init returns JSON. Code 0 is success. -90, -91 and -11111 are handled before the
        // "type" field is read.
        String json = offlineInitModelSession(context, getModelPath(), langtype, authCode);

        // The returned JSON carries code, msg and type, the shape that JNIImpl.initModelSession
        // builds.
        int code = JSONUtils.getInt(json, "code");
        if (code == 0) return ErrorCodes.success;


        // -90 and -91 match the codes JNIImpl.initModelSession returns for a missing or an
        // unreadable config file.
        if (code == -90) {
            // 模型/配置文件不存在
            ErrorCodes.ErrorCode err = ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist4;
            onErrorOffline(err);
            return err;
        }
        else if (code == -91) {
            // 模型或配置文件不存在
            ErrorCodes.ErrorCode err = ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist;
            onErrorOffline(ErrorCodes.newError(err, "initModelSession - " + params.langType));
            return err;
        }
        else if (code == -11111) {
            // 返回的json字符串buffer过小
            ErrorCodes.ErrorCode err = ErrorCodes.errInitModelOutJsonSize;
            onErrorOffline(ErrorCodes.newError(err, "initModelSession - " + params.langType));
            return err;
        }

        ErrorCodes.ErrorCode err = null;
        // type is "model" or "session" and tells which native step failed. Any other value leaves
        // methodName null.
        String type = JSONUtils.getString(json, "type");
        String methodName = null;
        String msg = JSONUtils.getString(json, "msg");
        switch (type) {
            case "model":
                methodName = "soe_init_model";
                // Model-step codes. -40010 maps to errInvalidMachine and is handled by the rerun
                // below.
                switch (code) {
                    case -10000:
                        err = ErrorCodes.newError(ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist9, msg);
                        break;
                    case -32767: // 返回的json字符串buffer过小
                        err = ErrorCodes.errInitModelOutJsonSize;
                        break;
                    case -11000: // 非法模型
                        err = ErrorCodes.errInvalidModel;
                        break;
                    case -11002: // 关键参数为空
                        err = ErrorCodes.errInternalInitModelParamAbsent;
                        break;
                    case -40001:
                    case -40002:
                    case -40006:
                        err = ErrorCodes.errInvalidAuth;
                        break;
                    case -40005:
                        err = ErrorCodes.errInvalidTime;
                        break;
                    case -40010:
                        err = ErrorCodes.errInvalidMachine;
                }
                break;
            case "session":
                methodName = "soe_init_session";
                // Session-step codes. Auth codes are not mapped here and fall through to a generic
                // error.
                switch (code) {
                    case -10002: // 超出最大会话并发量
                        err = ErrorCodes.errInternalInitSessionExceedMax;
                        break;
                    case -11000: // 模型未加载
                        err = ErrorCodes.errInternalInitSessionModelNotLoaded;
                        break;
                    case -11002: // 关键参数为空
                        err = ErrorCodes.errInternalInitSessionParamAbsent;
                        break;
                    case -32767: // 返回的json字符串buffer过小
                        err = ErrorCodes.errInitSessionOutJsonSize;
                        break;
                }
                break;
        }
        // Unmapped codes keep the native code and message.
        if (err == null)
            err = ErrorCodes.newError(code, msg);
        // Invalid machine or invalid time reruns offlineInit with forced online auth instead of
        // reporting the error.
        if (err.equals(ErrorCodes.errInvalidMachine) || err.equals(ErrorCodes.errInvalidTime)) {
            return offlineInit(appId, appSecret, false,langtype);
        }
        // A known step is logged as "soe_init_model#code#msg" or "soe_init_session#code#msg";
        // otherwise only the error is logged.
        if (methodName == null) {
            onErrorOffline(err);
        }
        else {
            onErrorOffline(err, methodName, code, msg);
        }
        return err;
    }

    /**
     * The sample rate comes from params, and checkParams allows only 16000 for offline.
     */
    private String offlineInitModelSession(Context context, String dir, String langType, String authCode) {
        return offline.init(this, context, dir, langType, params.sampleRate, authCode);
    }

    /**
     * Uses the authCode field, not a fresh read of the store. It also passes the filtered refText
     * and this::startSave as the save hook.
     */
    private String offlineStart() {
        return offline.start(this, context, authCode, params.langType, params.getMode(), params.looseness, params.scale,
                params.sampleRate, params.getRefText(), params.getRatioStr(), saveAudio, this::startSave,
                params.realtime, params.getMaxPrefixSilence(), params.getMaxSuffixSilence(), params.getConnti(),
                params.getMaxPrefixSilenceMs(), params.getMaxSuffixSilenceMs(), params.getPrecision(),
                params.getPauseInterval());
    }

    // 创建录音工具
    public Recorder createRecorder() {
        // 如果没有录音权限，给出提示
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            // A missing permission is only reported. The recorder is still created.
            onError(ErrorCodes.errLackRecordingPermission);
        }
        // While a session runs, the existing recorder is returned instead of a new one.
        if (isStart) {
            return currentRecorder;
        }
        // Each new session outside a running one gets a new Recorder, which also becomes the one
        // that stopRecording acts on.
        recorder = new Recorder(context);
        currentRecorder = recorder;
        return recorder;
    }

    private boolean onErrorCalled = false;
    /**
     * Chunk size for file feeding. At 16 kHz 16-bit mono, 1920 bytes is 60 ms of audio.
     */
    private static final int LEN = 1920;

    // 开始评测
    public void start(@NonNull Recorder recorder) {
        if (isStart) {
            // A second start while a recorder session is running is ignored.
            return;
        }
        start(recorder, null);
    }
    /**
     * Params are checked before the recorder opens, so a bad mode or a missing refText fails
     * without starting the microphone.
     */
    public void start(@NonNull Recorder recorder, StartListener startListener) {
        if(isStart){
            return;
        }
        // Clears a cancel left over from the last session before any new callback can be filtered
        // by it.
        cancelCalled = false;

        ErrorCodes.ErrorCode ret = checkParamsJson();
        if (ret != null) {
            if (startListener != null) {
                startListener.onStart(ret);
            }
            onError(ret);
            return;
        }
        // Cleared for the new session; stop() sets it again.
        stopAudio = false;
        useSdkRecorder = true;
        startRecording(recorder,startListener);
    }

    /**
     * Passes an empty, non-null StartListener. Audio then has to come through feed, and the
     * session ends with stop().
     */
    public void start() {
        start(err -> { });
    }

    /**
     * Starts without the SDK recorder, so stop() calls doStop directly instead of waiting for a
     * recorder callback.
     */
    public void start(StartListener startListener) {
        start(false,startListener);
    }

    public void start(String path) {
        start(path,null);
    }
    /**
     * Online: posts the whole file over HTTP after a token check. The result arrives through the
     * listener, not through a WebSocket. Offline: falls back to chunked feeding.
     */
    public void startFile(String path, StartListener startListener) {
        // Without a listener the HTTP result would have nowhere to go, so the call is refused and
        // only a log line is written.
        if(listener == null) {
            Log.e("soe","请先设置listener");
            return;
        }
        // Only onErrorCalled is reset here; startCalled and isStart are left as they are on this
        // path.
        onErrorCalled = false;
        File file = new File(path);

        // 检查参数合法性
        ErrorCodes.ErrorCode ret = checkParamsJson();
        if (ret != null) {
            if (startListener != null) {
                startListener.onStart(ret);
            }
            onError(ret);
            return;
        }
        if (file.exists()) {
            if (params.online) {
                // The file is posted only after the token is confirmed. A token error reaches only
                // startListener.
                Auth.updateToken(context, this, appId, appSecret, params.getLangType().getValue(), false, new Auth.UpdateTokenListener() {
                    @Override
                    public void onError(String code, String msg) {
                        ErrorCodes.ErrorCode err = ErrorCodes.newError(code, msg);
                        if (startListener == null) {
                            return;
                        }
                        startListener.onStart(err);
                    }

                    @Override
                    public void onResult(String result, boolean startWs) {
                        // When the token check does not ask to start, nothing is sent and
                        // startListener is not called.
                        if (!startWs) {
                            return;
                        }
                        params.getResponseTimeout();
                        // Every params value is sent as a form field, with the params JSON as one
                        // string under "params".
                        Map<String, String> bodyInfo = getBodyInfo();
                        // The headers carry the cached token and device details.
                        Map<String, String> headers = getHeaders(context);
                        HttpUtils.postFormAudioFile(Constants.getHttpUrl(params.getLangType(), params.getMode()), bodyInfo, headers, file, HttpUtils.TEXT, new Callback() {
                            @Override
                            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                // A transport failure reports errNoInternetConnection through the
                                // online error path.
                                onErrorOnline(ErrorCodes.errNoInternetConnection);
                            }

                            @Override
                            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                String resp = response.body().string();
                                try {
                                    JSONObject jsonObject = new JSONObject(resp);
                                    if (jsonObject.has("header")) {

                                        // header is a JSON string nested inside the response, so
                                        // it is parsed a second time here.
                                        JSONObject header = new JSONObject(jsonObject.getString("header"));
                                        String name = header.getString("name");
                                        // The event names are those of the WebSocket flow; unknown
                                        // names are ignored.
                                        switch (name) {
                                            // 握手成功
                                            case "EvaluationStarted":
                                                listener.onWsStart(header.getString("taskId"));
                                                break;
                                            // 评测结果
                                            case "EvaluationResult":
                                                String payload = jsonObject.getString("payload");
                                                if (listener != null) {
                                                    listener.onResult(payload, true);
                                                }
                                                break;
                                            // 警告
                                            case "EvaluationWarning":
                                                String status = header.getString("status");
                                                String statusText = header.getString("statusText");
                                                listener.onWarning(header.getString("taskId"), status, statusText);
                                                break;
                                            // 错误
                                            case "EvaluationError":
                                                String statusErr = header.getString("status");
                                                String statusTextErr = header.getString("statusText");
                                                listener.onError(header.getString("taskId"), statusErr, statusTextErr);
                                                break;
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
            else {
                // Offline has no HTTP path, so the file is fed in chunks, and that path checks
                // params again.
                start(path,null);
            }
        }
        else {
            // A missing file is reported through onError, which picks the online or offline path
            // by params.online.
            onError(ErrorCodes.errOnlineWavFile);
        }
    }
    /**
     * Scores a WAV file by reading it whole and feeding it in LEN-byte chunks, then calling stop.
     * An empty file stops without feeding any data.
     */
    public void start(String path, StartListener startListener) {
        stopAudio = false;
        // The file is read and fed only after the engine reports a successful start, from inside
        // that start callback.
        start(false, err -> {
            if (!err.equals(ErrorCodes.success)) {
                if (startListener != null) {
                    startListener.onStart(err);
                }
                return;
            }
            // The error code follows the engine in use.
            ErrorCodes.ErrorCode errCode = params.online ? ErrorCodes.errOnlineWavFile : ErrorCodes.errOfflineWavFile;
            File file = new File(path);
            if (!file.exists()) {
                onError(errCode);
                if (startListener != null) {
                    startListener.onStart(errCode);
                }
                return;
            }
            boolean ok = false;
            byte[] data = null;
            try (FileInputStream fis = new FileInputStream(path)) {
                // available() gives the full length for a local file, so one read fills data.
                int len = fis.available();
                data = new byte[len];
                fis.read(data);
                ok = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            if (!ok) {
                onError(errCode);
                if (startListener != null) {
                    startListener.onStart(errCode);
                }
                return;
            }

            byte[] arr = new byte[LEN];
            ByteArrayInputStream audio = new ByteArrayInputStream(data);
            // A zero-byte file stops the session without feeding anything. Offline, doStop then
            // sees that no bytes were fed.
            if (data.length == 0) {
                stop();
                return;
            }
            int len;
            int tempLen = 0;
            // 跳过44字节的wav头
            if (file.length() > 44) {
                // The 44-byte header is skipped only when the file is longer than 44 bytes. A file
                // of 44 bytes or less is fed as it is.
                audio.skip(44);
            }
            byte[] srcArr = null;
            // One chunk is always held back, so the last chunk can be trimmed to its real length.
            // Example: 4000 bytes after the header are fed as 1920, 1920 and 160.
            while ((len = audio.read(arr, 0, LEN)) > 0) {
                if (srcArr == null) {
                    srcArr = new byte[LEN];
                }
                else {
                    feed(srcArr);
                }
                // Only the first len bytes are overwritten. On a short final read, the rest of
                // srcArr still holds the previous chunk, which is why the last chunk is trimmed
                // below.
                System.arraycopy(arr, 0, srcArr, 0, len);
                tempLen = len;
            }
            // tempLen is the size of the last read, so the final feed carries exactly the
            // remaining bytes.
            byte[] arrTemp = new byte[tempLen];
            System.arraycopy(srcArr, 0, arrTemp, 0, tempLen);
            feed(arrTemp);

            // stop() runs after the last feed on the same thread, so every chunk reaches the
            // engine first.
            stop();
            srcArr = null;
        });
    }

    private void start(boolean useSdkRecorder, StartListener startListener) {
        // Each session starts with fresh error and max-silence latches.
        onErrorCalled = false;
        isMaxS = false;
        // Params are checked again here, because the recorder and file paths reach this method
        // from their own start callbacks.
        ErrorCodes.ErrorCode ret = checkParamsJson();
        if (ret != null) {
            if (startListener != null) {
                startListener.onStart(ret);
            }
            onError(ret);
            return;
        }

        // startCalled blocks overlapping starts until stop, cancel or an error clears it.
        if (startCalled) {
            SoeTestLog.log("ws-eval.start", "startCalled,return...");
            return;
        }
        // Set before the engine starts, so a start that fails afterwards must clear it through the
        // error paths.
        setStartCalled(true);
        SoeTestLog.log("eval.start",  "");

        this.useSdkRecorder = useSdkRecorder;
        // Offline errors raised before the native session starts carry this id. Online, the
        // server's id replaces it on start.
        taskId = UUID.randomUUID().toString();
        startSaveSuccess = false;
        onAudioTooLongCalled = false;
        cancelCalled = false;

        // Clears a timeout left by the previous session, which would otherwise drop this session's
        // offline result.
        timeout = false;
        // A validation failure in the start path sets it again, and feed then drops all data.
        startError = false;
        if (params.online) {
            onlineDoStart(startListener);
        }
        else {
            offlineDoStart(startListener);
        }
    }

    // 在线开始流程
    void onlineDoStart(StartListener startListener) {

        // On a bad save path or bad params, the error has already gone to startListener and the
        // listener.
        if (invalidAudioSavePathOrParams(startListener)) return;

        // Online starts with a response timeout outside 5 to 120 seconds fall back to the default
        // before connecting.
        if (params.getResponseTimeout() < 5 || params.getResponseTimeout() > 120 ) {
            params.setResponseTimeout(Params.DEFAULT_TIMEOUT);
        }

        // The mixed flags tell the online client which languages also have an offline model
        // loaded.
        online.start(this, context, getAppId(), getAppSecret(), params.langType.getValue(), startListener,online,initOralTypeMixedEn,initOralTypeMixedZn);
    }

    // 离线开始流程
    void offlineDoStart(StartListener startListener) {

        if (invalidAudioSavePathOrParams(startListener)) {
            // Keeps errors on the pre-session taskId, because no native task id was issued.
            offTask = false;
            return;
        }

        // resetSession
        String path = getModelPath() + "/model/soe/" + params.getLangType() + "/config";
        // A missing config file is treated as a missing model before any native call.
        String line = IOUtils.readLine(path);
        // LangType.toString gives the value, so en checks <modelPath>/model/soe/en-US/config. A
        // missing or unreadable file gives null here.
        if (line == null) {
            ErrorCodes.ErrorCode err = ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist;
            onErrorOffline(ErrorCodes.newError(err, "offlineDoStart - " + params.langType));
            onStart(startListener, ErrorCodes.newError(err, "offlineDoStart"));
            return;
        }
        String json = offlineStart();
        // From here on, offline errors and logs carry the native task id.
        offTask = true;
        // Counts the bytes fed in this session; doStop checks it for empty audio.
        dataLen = 0;
        offLineAudioLengthZero = false;
        int code = JSONUtils.getInt(json, "code");
        // Without a listener, startListener is not called either.
        if (listener == null){
            return;
        }
        // Reported before the result code is checked, so a failed start still announces its task
        // id.
        listener.onWsStart(getTaskId());
        // -20101 also counts as a successful start.
        if (code == 0 || code == -20101) {
            onStart(startListener, ErrorCodes.success);
        }
        else {
            ErrorCodes.ErrorCode err = null;
            String msg = JSONUtils.getString(json, "msg");
            // Maps native reset codes to SDK errors. Other codes keep the native code and message.
            switch (code) {
                case -11111:
                case -32767:
                    // 返回的json字符串buffer过小
                    err = ErrorCodes.errInternalResetSessionOutJsonSize;
                    break;
                case -10005:
                    err = ErrorCodes.errInitSession_InvalidModel;
                    break;
                case -11000:
                    err = ErrorCodes.errInternalTextEmpty;
                    break;
                case -11002:
                    err = ErrorCodes.errInternalResetSessionInvalidParam;
                    break;
                case -11003:
                    err = ErrorCodes.errInternalTextTooLong;
                    break;
                case -32768:
                    err = ErrorCodes.errInternalResetSessionInvalidMode;
                    break;
                case -40001:
                case -40002:
                case -40006:
                    err = ErrorCodes.errInvalidAuth;
                    break;
                case -40005:
                    err = ErrorCodes.errInvalidTime;
                    break;
                case -40010:
                    err = ErrorCodes.errInvalidMachine;
                    break;
            }
            if (err == null)
                err = ErrorCodes.newError(code, msg);
            // Invalid machine or invalid time re-runs online auth with the current credentials and
            // retries the start with the new code.
            if (err.equals(ErrorCodes.errInvalidMachine) || err.equals(ErrorCodes.errInvalidTime)) {
                // 重新在线鉴权后再次开始
                OnlineAuthResult result = onlineAuth(appId, appSecret, false, false,null);
                authCode = result.authCode;
                // Retries the whole start with the new code, and a retry that fails the same way
                // authorises again.
                offlineDoStart(startListener);
            }
            else {
                // Logged as "soe_reset_session#code#msg" and then passed to startListener.
                onErrorOffline(err, "soe_reset_session", code, msg);
                onStart(startListener, err);
            }
        }
    }

    private boolean invalidAudioSavePathOrParams(StartListener startListener) {
        // This check applies only when saving is on: an audio save path that names an existing
        // directory is rejected.
        if (saveAudio && (audioSavePath != null && audioSavePath.trim().length() != 0) && new File(audioSavePath).isDirectory()) {
            ErrorCodes.ErrorCode err = ErrorCodes.errInvalidAudioPath;
            onStart(startListener, err);
            onErrorOffline(err);
            return true;
        }
        // An empty string means the params passed; otherwise it holds code and msg as JSON.
        String s = checkParams();
        if (!s.isEmpty()) {
            // Blocks feed for the rest of this session.
            startError = true;
            String code = JSONUtils.getString(s, "code");
            String msg = JSONUtils.getString(s, "msg");
            ErrorCodes.ErrorCode e = ErrorCodes.newError(code, msg);

            onStart(startListener, e);
            onErrorOffline(e);
            return true;
        }
        return false;
    }

    private void onStart(StartListener startListener, ErrorCodes.ErrorCode err) {
        if (startListener == null) return;
        startListener.onStart(err);
    }

    /**
     * Returns "" when the params are usable, or an error JSON string. Out-of-range values are not
     * errors: each raises a warning and is reset to its default.
     */
    private String checkParams() {
        // The values are read once, before any correction. Each fix below writes straight into
        // params.
        int looseness = params.getLooseness();
        int responseTimeout = params.getResponseTimeout();
        int connectTimeout = params.getConnectTimeout();
        int scale = params.getScale();
        int sampleRate = params.getSampleRate();
        int maxPrefixSilence = params.getMaxPrefixSilence();
        int maxSuffixSilence = params.getMaxSuffixSilence();
        params.getConnti();
        params.getMini();
        float ratio = params.getRatio();
        LangType langType = params.getLangType();

        boolean online = params.online;

        if (!online) {
            if (langType == null) {
                return ErrorCodes.newErrorString(ErrorCodes.errOfflineParamAbsent, "langType");
            }
            // Offline accepts only 16000 Hz. For example, 8000 fails with errOfflineParam naming
            // sampleRate.
            if (sampleRate != 16000) {
                return ErrorCodes.newErrorString(ErrorCodes.errOfflineParam, "sampleRate");
            }

            String refText = params.getRefText();
            if (refText == null) return ErrorCodes.newErrorString(ErrorCodes.errOfflineRefTextContent, null);
            if (isEmpty(refText))
                return ErrorCodes.newErrorString(ErrorCodes.errOfflineRefTextContent, null);
            // getRefText removes CJK ideographs for en, so the en length is measured after
            // filtering.
            if (!validRefTextLength(refText, params.getMode()))
                return ErrorCodes.newErrorString(ErrorCodes.errOfflineRefTextTooLong, null);
        }

        // Range 0 to 30. For example, 45 raises a warning naming maxPrefixSilence and is set to 0.
        if (maxPrefixSilence < 0 || maxPrefixSilence > 30) {
            // 警告参数异常->修正为默认值
            if (params.online) {
                warningOnlineParam("maxPrefixSilence");
            }
            else {
                warningOfflineParam("maxPrefixSilence");
            }
            params.setMaxPrefixSilence(0);
        }

        if (maxSuffixSilence < 0 || maxSuffixSilence > 30) {
            // 警告参数异常->修正为默认值
            if (params.online) {
                warningOnlineParam("maxSuffixSilence");
            }
            else {
                warningOfflineParam("maxSuffixSilence");
            }
            params.setMaxSuffixSilence(0);
        }

        // Range 0 to 9. Values out of range become DEFAULT_LOOSENESS, which is 4.
        if (looseness < 0 || looseness > 9) {
            // 警告参数异常->修正为默认值
            if (params.online) {
                warningOnlineParam("looseness");
            }
            else {
                warningOfflineParam("looseness");
            }
            params.setLooseness(Params.DEFAULT_LOOSENESS);
        }

        // Range 5 to 120 seconds. For example, 200 becomes DEFAULT_TIMEOUT, which is 15.
        if (responseTimeout < 5 || responseTimeout > 120) {
            // 警告参数异常->修正为默认值
            if (params.online) {
                warningOnlineParam("responseTimeout");
            }
            else {
                warningOfflineParam("responseTimeout");
            }
            params.setResponseTimeout(Params.DEFAULT_TIMEOUT);
        }

        // Range 5 to 60 seconds; out-of-range values are also reset to 15.
        if (connectTimeout < 5 || connectTimeout > 60) {
            // 警告参数异常->修正为默认值
            if (params.online) {
                warningOnlineParam("connectTimeout");
            }
            else {
                warningOfflineParam("connectTimeout");
            }
            params.setConnectTimeout(Params.DEFAULT_TIMEOUT);
        }

        // Range 1 to 100. Values out of range become DEFAULT_SCALE, which is 100.
        if (scale < 1 || scale > 100) {
            // 警告参数异常->修正为默认值
            if (params.online) {
                warningOnlineParam("scale");
            }
            else {
                warningOfflineParam("scale");
            }
            params.setScale(Params.DEFAULT_SCALE);
        }

        // The float is widened to double before the comparison, and 0.8f widens to slightly above
        // 0.8, so a ratio of 0.8f passes. Values out of range become 1.0.
        if (ratio < 0.8 || ratio > 1.5) {
            // 警告参数异常->修正为默认值
            if (params.online) {
                warningOnlineParam("ratio");
            }
            else {
                warningOfflineParam("ratio");
            }
            params.setRatio(Params.DEFAULT_RATIO);
        }

        // Valid ranges: connti and mini 0 or 1; silence values in ms 0 to 30000; symbol 0 or 1.
        if (params.getConnti() != 0 && params.getConnti() != 1) {
            // Uses the offline warning helper, which still delivers through the online or offline
            // path according to params.online.
            warningOfflineParam("connti");
            params.setConnti(0);
        }
        if (params.getMini() != 0 && params.getMini() != 1) {
            warningOfflineParam("mini");
            params.setMini(0);
        }
        if (params.getMaxPrefixSilenceMs() < 0 || params.getMaxPrefixSilenceMs() > 30 * 1000) {
            warningOfflineParam("maxPrefixSilenceMs");
            params.setMaxPrefixSilenceMs(0);
        }

        if (params.getMaxSuffixSilenceMs() < 0 || params.getMaxSuffixSilenceMs() > 30 * 1000) {
            warningOfflineParam("maxSuffixSilenceMs");
            params.setMaxSuffixSilenceMs(0);
        }

        // symbol must be 0 or 1. Any other value is reset to 1 in the params JSON.
        if (params.getSymbol() != 0 &&  params.getSymbol() != 1) {
            warningOfflineParam("symobl");
            try {
                params.setSymbol(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Mode mode = params.getMode();

        if (!online) {
            // 离线 en mode判断
            if (params.getLangType() == LangType.enUS) {
                // Offline en supports six modes, and any other mode is a hard error.
                if (mode == Mode.WORD || mode == Mode.SENTENCE || mode == Mode.CHAPTER || mode == Mode.PHONEME || mode == Mode.WORDCHECK || mode == Mode.SENTENCECHECK) {
                    //离线 accent 确认
                    if (params.getAccent() != 1 && params.getAccent() != 2 && params.getAccent() != 3 ) {
                        // accent must be 1, 2 or 3. Any other value gets a warning and is reset to
                        // 3.
                        warningOfflineParam("accent");
                        try {
                            params.setAccent(3);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    return ErrorCodes.newErrorString(ErrorCodes.errOfflineParam, "mode错误:" + mode);
                }
            }

            // 离线 zh mode判断
            if (params.getLangType() == LangType.zhHans) {
                // Offline zh supports the same six modes as offline en.
                if (mode == Mode.WORD || mode == Mode.SENTENCE || mode == Mode.CHAPTER || mode == Mode.PHONEME || mode == Mode.WORDCHECK || mode == Mode.SENTENCECHECK) {
                } else {
                    return ErrorCodes.newErrorString(ErrorCodes.errOfflineParam, "mode错误:" + mode);
                }
            }
        }


        return "";
    }

    private void warningOfflineParam(String msg) {
        // The code is the offline one, while delivery follows params.online.
        ErrorCodes.ErrorCode err = ErrorCodes.errOfflineParam;
        ErrorCodes.ErrorCode warning = new ErrorCodes.ErrorCode(err.getCode(), err.getMsg() + ":" + msg);
        if (params.online) {
            onWarningOnline(warning.getCode(), warning);
        } else {
            onWarningOffline(warning.getCode(), warning);
        }
    }

    private void warningOnlineParam(String msg) {
        // The code is the online one, while delivery follows params.online.
        ErrorCodes.ErrorCode err = ErrorCodes.errOnlineParam;
        ErrorCodes.ErrorCode warning = new ErrorCodes.ErrorCode(err.getCode(), err.getMsg() + ":" + msg);
        if (params.online) {
            onWarningOnline(warning.getCode(), warning);
        } else {
            onWarningOffline(warning.getCode(), warning);
        }
    }

    /**
     * Modes not listed here get a limit of 0, so any non-empty refText fails. Lengths count UTF-16
     * characters.
     */
    private boolean validRefTextLength(String refText, Mode mode) {
        int len = 0;
        // Word modes share MAX_CHAR_WORD, sentence modes share MAX_CHAR_SENTENCE, and passage-like
        // modes share MAX_CHAR_CHAPTER.
        switch (mode) {
            case WORD:
            case WORD_KIDS:
            case WORDCHECK:
                len = MAX_CHAR_WORD;
                break;
            case SENTENCE:
            case SENTENCE_KIDS:
            case SENTENCECHECK:
                len = MAX_CHAR_SENTENCE;
                break;
            case CHAPTER:
            case CHAPTER_KIDS:
            case POEM:
            case RECITE:
            case FREEDOM:
            case FREEDOMPRO:
            case FREEDOMGEC:
                len = MAX_CHAR_CHAPTER;
                break;
            case PHONEME:
                len = MAX_CHAR_PHONEME;
                break;
            default:
                break;
        }
        return refText.length() <= len;
    }

    /**
     * Whitespace-only strings count as empty.
     */
    private boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Set when the recorder reports onStart. A manual cancel marks cancelCalled only while it is
     * set.
     */
    private boolean recorderStarted = false;

    /**
     * Stream for the raw PCM file: startSave opens it, saveAudio writes to it and stopSave closes
     * it.
     */
    private FileOutputStream os;

    static {
        // Runs once per class load, so the native library is loaded before any instance exists.
        // stopAudio and startCalled are static, which means every SpeechEval instance in the
        // process shares them.
        System.loadLibrary("speech-eval-sdk");
        stopAudio = false;
        startCalled = false;
    }

    /**
     * Evaluation starts only after the recorder reports onStart. If start fails, the recorder is
     * stopped and the flags are reset, so a new start is accepted.
     */
    private void startRecording(Recorder recorder,StartListener startListener) {
        cancelCalled = false;
        // Set before the recorder starts, so start(Recorder) and createRecorder see a running
        // session even before onStart.
        isStart = true;
        isMaxS = false;
        recorder.start(new Recorder.Listener() {
            // False until the start callback succeeds. onStop reads it to decide whether the
            // offline session needs doStop.
            private boolean success;

            @Override
            public void onStart() {
                // The listener hears that recording began before the engine start is attempted.
                if (listener != null) {
                    listener.onStartRecording();
                }
                recorderStarted = true;
                // The engine starts only after the microphone is live, with useSdkRecorder true.
                SpeechEval.this.start(true, err -> {
                    String code = err.getCode();
                    if (startListener != null) {
                        startListener.onStart(err);
                    }
                    success = code.equals(ErrorCodes.success.getCode());
                    if (!success) {
                        // A failed start stops the recorder. Its onStop then finds success false
                        // and only resets the flags.
                        stopRecording();
                        isStart = false;
                        recorderStarted = false;
                    }
                });
                SoeTestLog.log("ws-Recorder", "onStart");
            }

            @Override
            public void getData(byte[] buffer, int len) {
                try {
                    // Each recorder buffer goes to feed whole, and then to onGetAudio.
                    feed(buffer);
                } catch (OutOfMemoryError e) {
                    // An OutOfMemoryError while feeding drops this buffer, but recording goes on.
                    System.gc();
                    System.out.println("发生了getData OutOfMemoryError：" + e.getMessage());
                }
                // 声音回调
                if (listener != null) {
                    listener.onGetAudio(buffer);
                }
            }

            @Override
            public void onStop() {
                // If audio ends before the socket connects, the online client is told to send the
                // pending data and then stop.
                if (online.getReadyState() != null){
                    if (online.getReadyState() ==SoeOkhttpWsClient.ReadyStates.NOT_YET_CONNECTED){
                        online.setSendDataAndStop(true);
                    }
                }

                SoeTestLog.log("Recorder,onStop", "");

                // Online always stops, unless the socket is already closed. Offline stops only if
                // start succeeded. Otherwise only startCalled and recorderStarted are reset.
                if (params.online ||success ) {
                    if(online.getReadyState() != SoeOkhttpWsClient.ReadyStates.CLOSED){
                        doStop();
                    }
                    else{
                        if (!params.online) {
                            doStop();
                        }
                    }

                    recorderStarted = false;
                    if (recorder != null) {
                        // The recorder is released after each stopped session, so createRecorder
                        // builds a new one next time.
                        recorder.release();
                    }
                } else {
                    // A failed offline start leaves no native session to stop, so only the flags
                    // are reset.
                    setStartCalled(false);
                    recorderStarted = false;
                }
            }
        });
    }

    /**
     * Returns the peak absolute value of 16-bit little-endian samples on a scale of 0 to 100.
     * Expects an even byte count. Example: a peak of 32767 >> 7 gives 255, and 255 / 2.55 gives
     * 100.0.
     */
    private double calculateVolume(byte[] buffer, int length) {
        int max = 0;
        for (int i = 0; i < length; i += 2) {// 16bit计算一次，所以步长为2
            int v1 = buffer[i] & 0xff;
            int v2 = buffer[i + 1] & 0xff;
            // Negative samples are folded with 0xffff - v, so -1 (0xffff) becomes 0.
            int temp = v1 + (v2 << 8);// 小端
            // Little-endian 16-bit: for example, bytes 0x34 0x12 give 0x1234.
            if (temp >= 0x8000) {
                temp = 0xffff - temp;
            }
            if (temp > max) {
                max = temp;
            }
        }
        return (max >> 7) / 2.55;
    }

    //测试函数
    private double getVolume(byte[] buffer) {
        double sum = 0;
        for (int i = 0; i < buffer.length; i = i + 2) {
            // 小端
            int v1 = buffer[i] & 0xff;
            int v2 = buffer[i + 1] & 0xff;
            int temp = v1 + (v2 << 8);// 小端
            if (temp >= 0x8000) {
                temp = 0xffff - temp;
            }
            sum += Math.abs(temp);
        }
        double avg = sum / buffer.length / 2;
        return Math.log10(1 + avg) * 10;
    }

    private void stopRecording() {
        // Stops the recorder built by createRecorder. An IllegalStateException from stop is only
        // printed.
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                System.out.println("recorder.stop1 IllegalStateException：" +e.getMessage());
            }
        }
    }

    private void cancelRecording(boolean manual) {
        // Drops a pending offline timeout first, so it cannot fire after the cancel.
        removeTimeoutCallback();

        // manual is false for server-side stops, which leaves cancelCalled unset, so the result or
        // error still arrives.
        if (recorderStarted && manual){
            cancelCalled = true;

        }
        if (recorder != null) {
            try {
                recorder.stop();
                // isStart is cleared only if stop did not throw.
                isStart = false;
            }catch (IllegalStateException e) {
                System.out.println("recorder.stop2 IllegalStateException：" +e.getMessage());
            }
        }
    }

    private void cancelSetData() {
        // Only marks the session as cancelled. No native stop runs here, so later results and
        // errors are dropped instead.
        cancelCalled = true;
    }

    /**
     * 通知音频已经全部传递完毕，等待评测结果
     */
    public void stop() {
        // stopAudio is set even when no session is active. The WS result handler reads it to
        // decide whether to cancel.
        stopAudio = true;

        // With no active start, only stopAudio changes.
        if (!startCalled) {
            return;
        }
        SoeTestLog.log("eval.stop", "");

        // With the SDK recorder, stopping the recorder leads to its onStop, which calls doStop.
        // Fed data calls doStop directly.
        if (useSdkRecorder) {
            stopRecording();
        }
        else {
            doStop();
        }

        // Cleared right after the stop request, so the startCalled guard no longer blocks a new
        // start while this session's result is still pending.
        setStartCalled(false);
    }

    /**
     * cancelCalled, set here or in cancelRecording, makes later results, errors and online
     * warnings be dropped for this session.
     */
    public void cancel() {
        // Cleared before the engine and recorder are told to cancel.
        setStartCalled(false);
        if (params.online) {
            // Online sessions are also cancelled through the online client.
            this.online.cancel();
        }
        if (useSdkRecorder) {
            cancelRecording(true);
        }
        else {
            cancelSetData();
        }
    }

    /**
     * Stops the recorder without setting cancelCalled, so its onStop can still call doStop and a
     * result can still arrive.
     */
    public void cancel1() {
        setStartCalled(false);
        isStart = false;
        stopRecording();

    }

    /**
     * startCalled is static, so this affects every instance in the process.
     */
    void setStartCalled(boolean b) {
        startCalled = b;
    }

    /**
     * Static. stop() sets it and each recorder or file start clears it; the online result handler
     * reads it.
     */
    static boolean stopAudio;

    /**
     * Saving happens only with the SDK recorder. Raw PCM goes to a timestamp-named file in the app
     * dir root and becomes WAV in stopSave.
     */
    void startSave() {
        // Fed and file input never save audio.
        if (!useSdkRecorder) {
            Log.i("SOE-AUDIO", "startSave aborted: !useSdkRecorder");
            return;
        }
        String path = getSafeExtDir(context).getPath();
        // Named by local time down to the millisecond, as <yyyyMMdd-HHmmss.SSS>.pcm, so two
        // sessions in the same second still get separate files.
        pcmFile = new File(path, new SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.CHINA).format(new Date()) + ".pcm");
        try {
            pcmFile.createNewFile();
            os = new FileOutputStream(pcmFile);
        } catch (IOException e) {
            Log.i("SOE-AUDIO", "startSave createNewFile error: " + e.toString());
            // A file that cannot be created is reported as errInvalidAudioPath, and the session
            // goes on without saving.
            onError(ErrorCodes.errInvalidAudioPath);
            startSaveSuccess = false;
            return;
        }
        startSaveSuccess = true;
    }

    void stopSave() {
        if (!useSdkRecorder) {
            return;
        }
        if (!startSaveSuccess) {
            return;
        }
        try {
            // The stream is closed before the file is read back, so all written PCM is on disk.
            os.flush();
            os.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        FileInputStream fis = null;
        RandomAccessFile wavout = null;
        try {
            File outputDir = new File(getSafeExtDir(context), OUTPUT_DIR);
            // The output folder is created even when a custom save path is used.
            outputDir.mkdirs();
            String path;

            // 音频存储路径
            // 首先取api传入的path

            if (audioSavePath == null || audioSavePath.trim().isEmpty()) {
                // With no save path, the WAV goes to output/<taskId>.wav.
                path = outputDir.getPath() + "/" + getTaskId() + ".wav";
            } else {
                path = audioSavePath;
                // 判断结尾 是不是 ".wav"
                if (!TextUtils.isEmpty(path) && path.length() >= 4) {
                    // A path ending in .mp3 or .pcm has that extension replaced with .wav. Any
                    // other ending gets ".wav" appended. Example: "rec/a.mp3" becomes "rec/a.wav"
                    // and "rec/a" becomes "rec/a.wav". Paths shorter than 4 characters are used as
                    // they are.
                    String lastFourChars = path.substring(path.length() - 4, path.length());
                    String pathWithoutSuffix = path.substring(0, path.length() - 4);
                    // A path that already ends in .wav is kept as it is.
                    if (lastFourChars.equals(".wav")) {

                    } else if (lastFourChars.equals(".mp3")) {
                        path = pathWithoutSuffix + ".wav";
                    } else if (lastFourChars.equals(".pcm")){
                        path = pathWithoutSuffix + ".wav";
                    } else {
                        path = audioSavePath + ".wav";
                    }
                }
            }

            // 文件不存在直接返回否则报错
            if (!pcmFile.exists()) {
                Log.e("SOE-AudioFile: ", "!pcmFile.exists()");
                return;
            }
            fis = new FileInputStream(pcmFile);
            // WavUtils handles the WAV container; the loop below copies only the raw PCM bytes
            // into it.
            wavout = WavUtils.fopen(path);
            byte[] buf = new byte[1024 * 4];
            int size;
            // Copies in 4 KiB blocks.
            while ((size = fis.read(buf)) != -1) {
                wavout.write(buf, 0, size);
            }
            // The PCM file is deleted only after it has been copied. The final path is kept in
            // prefs under "wav-path" for getWavPath.
            pcmFile.delete();
            if (listener != null) {
                // The listener gets the final .wav path, after any change of extension.
                listener.onSaveAudioFile(path);
            } else {
                Log.e("SOE-AudioFile", "listener == null");
            }
            savedWavPath = path;
            // Stored in shared prefs so that getWavPath can return it later.
            SpUtils.save(context,"wav-path",path);
            if (renameWavFile) {
                lastWavPath = path;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (wavout != null) {
                    // Closed in finally, so the WAV writer is finished even when copying fails.
                    WavUtils.fclose(wavout);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void saveAudio(byte[] bs) {
        if (!useSdkRecorder) {
            return;
        }
        if (!startSaveSuccess) {
            return;
        }
        try {
            // Each buffer is appended in the order it arrives.
            os.write(bs);
        }
        catch (IOException e) {
            Log.i("SOE-AUDIO", "saveAudio IOException: " + e.toString());
            // A write failure stops the recorder instead of recording audio that will not be
            // saved.
            stopRecording();
        }
    }

    boolean isCancelCalled() {
        return cancelCalled;
    }

    private void removeTimeoutCallback() {
        // Passing null removes every pending callback and message on this handler; the timeout is
        // the only thing this class posts to it.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Static, so it blocks overlapping starts across all instances.
     */
    static boolean startCalled;
    /**
     * Set when params fail at start. feed ignores data while it is true.
     */
    private boolean startError;
    /**
     * Set by doStop when no bytes were fed, and reset at each offline start.
     */
    private boolean offLineAudioLengthZero;

    /**
     * Main-looper handler for the offline response timeout.
     */
    private final Handler handler;
    private final Runnable timeoutCallback;
    /**
     * Set by the timeout callback and cleared at each start. offlineOnResult drops results while
     * it is set.
     */
    private boolean timeout;

    /**
     * The timeout is cancelled first. Codes 0 and -20100 both mean a result is present.
     */
    private void offlineOnResult(String resp) {
        removeTimeoutCallback();
        // The native result uses error_code and message, not the code and msg keys of the init
        // JSON.
        int code = JSONUtils.getInt(resp, "error_code");
        if (code != 0 && code != -20100) {
            String msg = JSONUtils.getString(resp, "message");
            ErrorCodes.ErrorCode err = null;
            switch (code) {
                case -11111: // 返回的json字符串buffer过小
                case -32767:
                    err = ErrorCodes.errInternalGetResultOutJsonSize;
                    break;
                case -11000: // 录音音量过低
                    err = ErrorCodes.errAudioVolumeTooLow;
                    break;
                case -11002: // 关键参数为空
                    err = ErrorCodes.errInternalGetResultParam; // sdk 内部错误
                    break;
                case -11003: // 参考文本过长
                    err = ErrorCodes.errInternalTextTooLong;
                    break;
                case -10005: // 内部错误
                    // -10005 is split by its message text. Any other -10005 text keeps the native
                    // code.
                    if (msg.contains("Failed to set data to frontend")) {
                        err = ErrorCodes.errInternalGetResultErr1;
                    }
                    else if (msg.contains("Failed to calc prob")) {
                        err = ErrorCodes.errInternalGetResultErr2;
                    } else err = ErrorCodes.newError(code, msg);
                    break;
                case -11007:
                    err = ErrorCodes.errAudioTooShort;
                    break;
                case -32768:
                    err = ErrorCodes.errInternalGetResultInvalidMode;
                    break;
            }
            // Unmapped codes are logged as "soe_get_result#code#msg" and end the session without a
            // result.
            if (err == null) {
                err = ErrorCodes.newError(code, msg);
                onErrorOffline(err, "soe_get_result", code, msg);
                return;
            }
            // Too-low volume when no bytes were fed is reported as errAudioEmpty. The volume,
            // too-short and empty warnings still deliver the result. Any other mapped error ends
            // the session without a result.
            if (err.equals(ErrorCodes.errAudioVolumeTooLow) && offLineAudioLengthZero) {
                err = ErrorCodes.errAudioEmpty;
                onWarningOffline(err.getCode(), err);
            } else if (err.equals(ErrorCodes.errAudioVolumeTooLow)
                    || err.equals(ErrorCodes.errAudioTooShort)
                    || err.equals(ErrorCodes.errAudioEmpty)) {
                onWarningOffline(err.getCode(), err);
            } else {
                onErrorOffline(err, "soe_get_result", code, msg);
                return;
            }
        }
        // The result is converted before the timeout and cancel checks, but it is delivered only
        // if neither happened.
        resp = offline.convertResult(context, jniTaskIdnew, resp, params, appId);
        // 评测超时
        if (timeout) {
            return;
        }
        if (cancelCalled) {
            return;
        }
        onResult(resp, false);
    }

    /**
     * Forwards the result to the listener. The online flag is not passed on.
     */
    private void onRealtimeResult(String result,boolean online){
        if (LangType.enUS == params.getLangType() || LangType.zhHans == params.getLangType()) {
        }
        listener.onRealtimeResult(result);
    }

    /**
     * Offline en-US logs the mode and any words marked "oov" or with a non-zero fakePron; a word
     * can be logged twice. zh logs the mode for online and offline results. The listener must be
     * set before a result arrives.
     */
    private void onResult(String result, boolean online) {
        if (LangType.enUS == params.getLangType()){
            if (online) {

            }else{
                try {
                    // The mode is read from params.request.params.mode inside the result JSON.
                    JSONObject object = new JSONObject(result);
                    JSONObject resultParams = object.getJSONObject("params");
                    JSONObject request = resultParams.getJSONObject("request");
                    JSONObject requestParams = request.getJSONObject("params");
                    String mode = requestParams.getString("mode");
                    logOfflineResult(mode,"normal","");
                    if (object.has("wordInfo")){
                        JSONArray wordInfo = object.getJSONArray("wordInfo");
                        List<String> oovWords = new ArrayList<>();
                        for (int i=0;i<wordInfo.length();i++){
                            JSONObject wordInfoChild = wordInfo.getJSONObject(i);
                            // A word without type or fakePron throws JSONException. That ends the
                            // scan and skips the oov log, but the result is still delivered below.
                            String type = wordInfoChild.getString("type");
                            int fakePron = wordInfoChild.getInt("fakePron");
                            if ("oov".equals(type)){
                                oovWords.add(wordInfoChild.getString("refText"));
                            }
                            if (fakePron != 0){
                                oovWords.add(wordInfoChild.getString("refText"));
                            }
                        }
                        if (!oovWords.isEmpty()){
                            logOfflineResult(mode,"oov",TextUtils.join("| ", oovWords));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else if (LangType.zhHans == params.getLangType()) {
            try {
                JSONObject object = new JSONObject(result);
                JSONObject resultParams = object.getJSONObject("params");
                JSONObject request = resultParams.getJSONObject("request");
                JSONObject requestParams = request.getJSONObject("params");
                String mode = requestParams.getString("mode");
                logOfflineResult(mode,"normal","");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Delivered whether or not the logging above succeeded.
        listener.onResult(result, online);
    }

    /**
     * Renames the last saved WAV to
     * "<n>-<refText>-<overall>-<yyyyMMdd-HHmmss>-online|offline.wav". Online results read overall
     * at the top level; offline results read result.overall. A missing overall leaves the file
     * name unchanged.
     */
    private void rename(String result, boolean online) {
        try {
            String refText;
            double overall;

            JSONObject jsonObject = new JSONObject(result);
            if (online) {
                refText = "";
                if (jsonObject.has("refText")) {
                    refText = jsonObject.getString("refText");
                }
                overall = jsonObject.getDouble("overall");
            } else {
                JSONObject json = jsonObject.getJSONObject("result");
                refText = "";
                if (json.has("refText")) {
                    refText = json.getString("refText");
                }
                overall = json.getDouble("overall");
            }

            // Without a path captured by stopSave there is nothing to rename.
            if (lastWavPath == null) {
                return;
            }
            File lastWav = new File(lastWavPath);
            if (!lastWav.exists()) {
                return;
            }
            File parent = lastWav.getParentFile();
            // n is the number of .wav files already in the folder, including this one. With 3
            // files, the name starts "3-".
            String[] files = parent.list((dir, name) -> name.endsWith(".wav"));

            // Counts every .wav in the folder, including the one being renamed.
            int id = files.length;

            String now = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            // For example, id 3, refText "hello" and overall 85 give
            // "3-hello-85.0-<time>-offline.wav", because overall is a double.
            String path = id + "-" + refText + "-" + overall + "-" + now + "-";
            if (online) {
                path += "online";
            }
            else {
                path += "offline";
            }
            path += ".wav";
            File newFile = new File(lastWav.getParentFile(), path);
            lastWav.renameTo(newFile);
        }
        catch (JSONException e) {
        }
    }

    /**
     * Online, it holds the server id from onStart; otherwise it holds a random id from init or
     * start. destroy empties it.
     */
    private String taskId;

    /**
     * Mode.toString lower-cases the name, so WORD_KIDS is logged as "word_kids", and a missing
     * mode is logged as "null".
     */
    private String getModule() {
        try {
            Mode mode = params.getMode();
            return String.valueOf(mode);
        } catch (IllegalArgumentException e) {
            return params.getParamsJson().optString("mode"); // not a Mode name
        }
    }

    /**
     * Every mode that has a limit shares the same 10000-character cap.
     */
    static final int MAX_CHAR_WORD = 10000;
    static final int MAX_CHAR_SENTENCE = 10000;
    static final int MAX_CHAR_CHAPTER = 10000;
    static final int MAX_CHAR_PHONEME = 10000;

    /**
     * True once an offline native session has started. Errors and logs then use the native task id
     * instead of taskId.
     */
    private boolean offTask = true;

    /**
     * The PCM file of the current save. stopSave reads it and then deletes it.
     */
    private File pcmFile;

    /**
     * Online: stop is not sent when isMaxS is set, because a 23108 or 23102 warning already ended
     * the stream. Offline: the response timer starts only after the last data, for example 15 s
     * becomes 15000 ms.
     */
    void doStop() {
        // Online, the client sends the stop and calls back once sending has ended.
        if (params.online) {
            if (!isMaxS){
                online.stop(this, saveAudio, () -> {
                    if (listener != null) {
                        listener.onStopSending();
                    }
                });
            }
        }
        else {
            // 离线 - 数据发送完毕后开始超时计时
            if (dataLen == 0) {
                // Zero fed bytes is remembered, so that a later too-low-volume result is reported
                // as empty audio.
                offLineAudioLengthZero = true;
            }
            // responseTimeout is in seconds, already clamped to the range 5 to 120 by checkParams.
            int delay = params.getResponseTimeout();
            handler.postDelayed(timeoutCallback, delay * 1000L);
            // Reset so that the next session counts from zero.
            dataLen = 0;
            // Fetches the result in this call, and offlineOnResult then cancels the timer posted
            // above.
            offlineStop();
        }
    }

    void offlineStop() {
        offline.stop(this, saveAudio, params.langType, params.sampleRate, new JNIImpl.StopListener() {
            @Override
            public void invokeOrderError() {
                // Only fed-data sessions report the order error; with the SDK recorder it stays
                // silent.
                if (!useSdkRecorder) {
                    ErrorCodes.ErrorCode err = ErrorCodes.errInvokeOrder;
                    onErrorOffline(ErrorCodes.newError(err.getCode(), err.getMsg() + ":stop前未调用start"));
                }
                removeTimeoutCallback();
            }

            @Override
            public void stopSending() {
                if (listener == null) {
                    return;
                }
                // Tells the listener that no more audio will be sent before the result is fetched.
                listener.onStopSending();
            }

            @Override
            public void stopSave() {
                SpeechEval.this.stopSave();
            }

            @Override
            public void onResult(String s) {
                // Cleared before delivery, so the listener already sees the session as not
                // running.
                isStart = false;
                offlineOnResult(s);
                if (renameWavFile) {
                    // The WAV is renamed after the result has been delivered.
                    rename(s, false);
                }
            }
        });
    }

    /**
     * Runs only after init has completed, since loaded is set there.
     */
    public void destroy() {
        if (!loaded) {
            return;
        }
        taskId = "";
        // taskId is emptied first; offline.finishAll then releases the native side.
        offline.finishAll(this);
    }

    String getLangtype() {
        return params.langType.getValue();
    }

    /**
     * True from startRecording until a result, an error, a cancel or a failed start. While it is
     * set, start(Recorder) is ignored and createRecorder reuses the recorder.
     */
    private boolean isStart = false;

    /**
     * Written by JNIImpl.start when a native session starts, and read by printRTF.
     */
    long startTime;
    /**
     * Written by JNIImpl.stop after the result is fetched.
     */
    long stopTime;
    /**
     * Written by JNIImpl.doSetData as the running total of fed milliseconds.
     */
    long audioLenInMs;
    /**
     * The time of the last data packet, written after each native setData.
     */
    long lastPktTime;

    /**
     * This is float division, so audioLenInMs 0 gives Infinity, or NaN if the decode time is also
     * 0. Example: 600 ms / 3000 ms gives 0.2.
     */
    void printRTF() {
        // Governed by the package-visible print flag, which is false by default.
        if (!print) {
            return;
        }
        long decodeTime = (stopTime - startTime);

        float rtf = decodeTime * 1.0f / audioLenInMs;
        System.out.println("print-rtf:" + rtf);
    }

    /**
     * Prints the delay between the last fed packet and the result.
     */
    void printLastPktDelay() {
        if (!print) {
            return;
        }
        System.out.println("print-lastPktDelay:" + (stopTime - lastPktTime) + "ms.");
    }

    /**
     * Set when the server ends the stream with 23108 or 23102, and reset at each start.
     */
    private boolean isMaxS = false;

    /**
     * Volume is measured on the raw buffer before header removal. A buffer that is empty after
     * header removal is dropped without an error.
     */
    public void feed(byte[] data) {
        // After a failed start, all data is dropped until the next start.
        if (startError) {
            SoeTestLog.log("ws-setData", "startError");
            return;
        }
        SoeTestLog.log("ws-audio-feed", "length:" + data.length);

        if (listener != null) {
            // The volume is reported for every buffer, even one that turns out to be empty.
            listener.onGetVolume(calculateVolume(data, data.length));
        }
        // Header removal is left to WavUtils, and only the remaining bytes are sent.
        byte[] newData = WavUtils.removeWavHeader(data);

        if (newData.length == 0) {
            SoeTestLog.log("ws-setData", "newData.length == 0");
            return;
        }

        if (params.online) {
            try{
                // An OutOfMemoryError drops only this buffer.
                online.setData(this,newData,true);
            }catch (OutOfMemoryError e){
                System.gc();
                System.out.println("发生了feed OutOfMemoryError：" + e.getMessage());
            }
        }
        else {
            offlineSetData(newData);
        }
    }

    void offlineSetData(byte[] data) {
        // Counts the bytes left after header removal, including data that the native side rejects.
        dataLen += data.length;
        String json = offlineDoSetData(data);
        if (sleep) {
            // Paces offline feeding to real time when sleep is set. The divisor is 16000 × 2 /
            // 1000 = 32 bytes per ms, so a 1920-byte chunk sleeps 60 ms.
            int time = data.length / (16000 * 2 * 1 / 1000);
            try {
                Thread.sleep(time);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // An empty JSON string from the native call means the data was accepted.
        if (json.isEmpty())
            return;
        // A non-zero error_code is mapped below.
        int code = JSONUtils.getInt(json, "error_code");
        if (code == 0) return;
        String msg = JSONUtils.getString(json, "message");
        ErrorCodes.ErrorCode err = null;
        switch (code) {
            case -11111: // 返回的json字符串buffer过小
            case -32767:
                err = ErrorCodes.errInternalSetDataOutJsonSize;
                // A JSON buffer error ends the session through stop().
                stop();
                break;
            case -11002: // 关键参数为空
                err = ErrorCodes.errInternalSetDataParam;
                stop();
                break;
            case -10005: // 内部错误
                if (msg.contains("Failed to set data to frontend")) {
                    err = ErrorCodes.errInternalSetDataErr1;
                }
                else if (msg.contains("Failed to calc prob")) {
                    err = ErrorCodes.errInternalSetDataErr2;
                } else
                    err = ErrorCodes.newError(code, msg);
                break;
        }
        if (err == null) {
            err = ErrorCodes.newError(code, msg);
        }

        // -11003 ends the session once, as an audio-too-long warning. -11009 is only a warning.
        // -11008 is a warning that also stops the session.
        if (code == -11003) {
            // 录音太长
            onAudioTooLongOffline();
            // Drops the response timer, because the audio-too-long path ends the session.
            removeTimeoutCallback();
        }
        else if (code == -11009) {
            onWarningOffline(ErrorCodes.errInternalSetDataMaxP);
        }
        else if (code == -11008) {
            onWarningOffline(ErrorCodes.errInternalSetDataMaxS);
            stop();
        }
        else {
            // Other codes are logged as "soe_set_data#code#msg".
            onErrorOffline(err, "soe_set_data", code, msg);
        }
    }

    /**
     * onAudioTooLongCalled makes sure the warning and stop happen only once per session; it is
     * reset in start.
     */
    private void onAudioTooLongOffline() {
        if (onAudioTooLongCalled) {
            return;
        }
        onAudioTooLongCalled = true;
        onWarningOffline(ErrorCodes.errAudioTooLong);
        stop();
    }

    /**
     * Bytes fed offline in the current session.
     */
    private int dataLen;

    private String offlineDoSetData(byte[] newData) {
        // A null params JSON or a missing mode returns an error JSON, which offlineSetData then
        // maps.
        if (params.paramsJson == null) {
            return ErrorCodes.newErrorString(ErrorCodes.errOfflineParam, "mode错误:" + params.getMode());
        }
        if (params.getMode() == null){
            return ErrorCodes.newErrorString(ErrorCodes.errOfflineParam, "mode错误:" + params.getMode());
        }

        // The JNIImpl.SetDataListener callbacks route the duration cap, saving and order errors
        // back into this class.
        return offline.setData(this, newData, params.langType, params.sampleRate, params.getMode(), saveAudio, new JNIImpl.SetDataListener() {

            @Override
            public void audioTooLong() {
                // The per-mode cap in JNIImpl raises this. For WORD the cap is 210000 ms, which at
                // 32 bytes per ms is 6720000 bytes.
                onAudioTooLongOffline();
                removeTimeoutCallback();
            }

            @Override
            public void saveAudio(byte[] bytes) {
                SpeechEval.this.saveAudio(bytes);
            }

            @Override
            public void invokeOrderError() {
                // Same rule as in offlineStop: only fed-data sessions report the order error.
                if (!useSdkRecorder) {
                    ErrorCodes.ErrorCode err = ErrorCodes.errInvokeOrder;
                    onErrorOffline(ErrorCodes.newError(err.getCode(), err.getMsg() + ":setData前未调用start"));

                }
                removeTimeoutCallback();
            }


            @Override
            public void onRealtimeResult(String result) {
                try {
                    // Realtime results are forwarded only for SENTENCE and CHAPTER. The task id
                    // comes from jniTaskId for en and from jniTaskIdZh otherwise.
                    if (params.getMode() == Mode.SENTENCE ||params.getMode() == Mode.CHAPTER){
                        JSONObject jsonObject = new JSONObject(result);
                        int error_code = jsonObject.getInt("error_code");
                        // The same max-silence and max-pause codes as in offlineSetData, here read
                        // from a realtime result.
                        if (error_code == -11008){
                            onWarningOffline(ErrorCodes.errInternalSetDataMaxS);
                            stop();
                        }else if (error_code == -11009){
                            onWarningOffline(ErrorCodes.errInternalSetDataMaxP);
                        }else if (error_code == 0){
                            JSONObject resultJson = jsonObject.getJSONObject("result");
                            // Adds the current time in whole seconds.
                            resultJson.put("timestamp",System.currentTimeMillis()/1000);
                            if (params.getLangType().equals(LangType.enUS)){
                                resultJson.put("taskId",jniTaskId);
                            }else {
                                resultJson.put("taskId",jniTaskIdZh);
                            }
                            // 与上次实时结果相同时不重复回调
                            String lastRealtimeResult = SpUtils.getString(context,"real-time-result");
                            // The last result is stored in shared prefs as the raw native string,
                            // so a repeat is recognised even in a new session or a new instance.
                            if (!lastRealtimeResult.equals(result)){
                                SpUtils.save(context,"real-time-result",result);
                                SpeechEval.this.onRealtimeResult(resultJson.toString(), true);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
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

    /**
     * A path that names an existing directory makes the next start with saving on fail with
     * errInvalidAudioPath.
     */
    public void setAudioSavePath(String audioSavePath) {
        this.audioSavePath = audioSavePath;
    }

    public boolean isRenameWavFile() {
        return renameWavFile;
    }

    /**
     * Also decides whether stopSave records lastWavPath for renaming.
     */
    public void setRenameWavFile(boolean renameWavFile) {
        this.renameWavFile = renameWavFile;
    }

    public void EvaluateLanguageinit(){

    }

    /**
     * Native task ids. JNIImpl.start rotates the en pair or the zh pair, and restores them when
     * the reset fails.
     */
    String jniTaskId = "";
    String jniTaskIdZh = "";
    String jniPrevTaskId = "";
    String jniPrevTaskIdZh = "";
    /**
     * The id of the task started last, whichever the language. Offline errors, results and logs
     * use it.
     */
    String jniTaskIdnew = "";


    /**
     * Handles online engine events. Every handler runs on the client's callback threads, not the
     * main thread.
     */
    private SpeechEvalOnline.WsListener getWsListener() {
        return new SpeechEvalOnline.WsListener() {
            @Override
            public void onStart(String taskId) {
                // The server's id replaces the local one, so later errors and logs carry it.
                SpeechEval.this.taskId = taskId;
                if (listener != null) {
                    listener.onWsStart(taskId);
                }
            }

            @Override
            public void onResult(String result) {

                // A cancelled session drops its result.
                if (cancelCalled){
                    return;
                }
                // Cleared before delivery, so the listener already sees the session as not
                // running.
                isStart = false;
                SpeechEval.this.onResult(result, true);
                // A final result that arrives before stop was called ends the session through
                // cancel.
                if (!stopAudio){
                    cancel();
                }

                if (!renameWavFile) {
                    return;
                }
                // rename reads overall from the top level of the online result.
                rename(result, true);
            }
            @Override
            public void onRealtimeResult(String result) {

                if (cancelCalled){
                    return;
                }
                // A realtime result also clears isStart, so createRecorder builds a new recorder
                // and start(Recorder) is no longer blocked.
                isStart = false;
                SpeechEval.this.onRealtimeResult(result,true);
                if (!renameWavFile) {
                    return;
                }
                rename(result, true);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onWarning(String status, String statusText) {
                onWarningOnline(status, statusText);

                // 23108 and 23102 end the recording from the server side. isMaxS stops doStop from
                // sending a second stop.
                if (status.equals("23108")||status.equals("23102")){

                    // Finishes the WAV before the recorder is stopped.
                    stopSave();
                    isStart = false;
                    isMaxS = true;
                    // manual false leaves cancelCalled unset, so the server's result can still
                    // arrive.
                    cancelRecording(false);
                    setStartCalled(false);
                    removeTimeoutCallback();
                }
            }

            @Override
            public void onError(String status, String statusText) {
                // Any socket error ends the session and drops the offline timer.
                isStart = false;
                cancelRecording(false);
                setStartCalled(false);
                removeTimeoutCallback();
                long timestamp = System.currentTimeMillis() / 1000;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("sdk", "android");
                    jsonObject.put("timestamp", timestamp);
                    // The signature covers appId and the timestamp in seconds.
                    jsonObject.put("signature", getSignature(appId, timestamp, appSecret));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // These statuses trigger a token refresh in the background. The current error is
                // still reported below.
                if ("11019".equals(status) ||"11018".equals(status) ||"11002".equals(status) || "11004".equals(status)) {
                    // 重新获取token
                    HttpUtils.postJson(Constants.getTokenUrl()+"/"+appId, jsonObject.toString(), null, new Callback() {

                        @Override
                        public void onFailure(@NotNull Call call, @NotNull IOException e) {
                            // A failed refresh only waits 3 seconds on the callback thread;
                            // nothing else happens.
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }

                        }

                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                            Rsp rsp = new Rsp();
                            String resp;
                            resp = response.body().string();
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(resp);
                                String status = jsonObject.getString("status");
                                String msg = jsonObject.getString("message");
                                rsp.setStatus(status);
                                rsp.setMessage(msg);
                                // Only "00000" stores the whole response as the cached token JSON,
                                // the value that init checks.
                                if ("00000".equals(status)) {
                                    SpUtils.save(context, "soe-token-json-" + appId, resp);
                                }
                                Rsp.DataBean data = new Rsp.DataBean();
                                if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                                    Object jsonObjectData = jsonObject.get("data");
                                    if (!jsonObjectData.toString().equals("null")) {
                                        JSONObject jsonObjectData1 = jsonObject.getJSONObject("data");
                                        String appId = jsonObjectData1.getString("appId");
                                        String token = jsonObjectData1.getString("token");
                                        int expireTime = jsonObjectData1.getInt("expireTime");
                                        int currentTime = jsonObjectData1.getInt("currentTime");
                                        data.setAppId(appId);
                                        data.setToken(token);
                                        data.setExpireTime(expireTime);
                                        data.setCurrentTime(currentTime);
                                    }
                                    rsp.setData(data);
                                    // Stored under the instance's appId key, which getHeaders
                                    // reads for the bearer token.
                                    SpUtils.save(context, "soe-token-" +appId, data.getToken());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (!"00000".equals(rsp.getStatus()) && rsp.getStatus() != null){
                                switch (rsp.getStatus()) {
                                    case "11011":
                                        rsp.setMessage(ErrorCodes.errTokenSignature.getMsg());
                                        break;
                                    case "11012":
                                        rsp.setMessage(ErrorCodes.errTokenAppIdDisabled.getMsg());
                                        break;
                                    case "11013":
                                        rsp.setMessage(ErrorCodes.errTokenAppIdError.getMsg());
                                        break;
                                    case "11014":
                                        rsp.setMessage(ErrorCodes.errTokenError.getMsg());
                                        break;
                                    case "11015":
                                        rsp.setMessage(ErrorCodes.errTokenInvalidTime.getMsg());
                                        break;
                                }
                            }
                        }
                    });
                }
                // 11007 clears both cached token entries, so the next init or start fetches a new
                // token.
                if ("11007".equals(status)) {
                    clearToken();
                }
                // 23112 is reported as errOnlineTimeout.
                if ("23112".equals(status)){
                    ErrorCodes.ErrorCode errOnlineTimeout = ErrorCodes.errOnlineTimeout;
                    onErrorOnline(errOnlineTimeout.getCode(), errOnlineTimeout.getMsg());
                } else {
                    // Every other status is passed on with the server's text.
                    isStart = false;
                    onErrorOnline(status, statusText);

                }

            }
        };
    }

    /**
     * Signs "appId=<id>&timestamp=<seconds>" with HMAC-SHA1 using the secret. The 20-byte digest
     * Base64-encodes to 28 characters. Base64.DEFAULT appends a newline, which trim removes.
     */
    private String getSignature(String appId, long timeStamp, String appSecret) {

        // For example, "appId=abc&timestamp=100".
        String plaintext = "appId=" + appId + "&timestamp=" + timeStamp;
        // 通过 HMAC-SHA1 算法 计算签名 得到bytes
        byte[] signArr = HmacSha1Signature.calculateRFC2104HMAC(plaintext, appSecret);
        // 将bytes转为Base64字符，得到signature
        return Base64.encodeToString(signArr, Base64.DEFAULT).trim();
    }

    /**
     * Stores empty strings instead of removing the keys; init reads an empty token JSON as "no
     * cached token".
     */
    private void clearToken() {
        SpUtils.save(context,"soe-token-" + appId,"");
        SpUtils.save(context,"soe-token-json-" + appId,"");

    }

    /**
     * Routes by params.online. Online errors reach the listener once per session, offline ones
     * every time.
     */
    void onError(ErrorCodes.ErrorCode err) {
        if (params.online) {
            onErrorOnline(err);
        } else {
            onErrorOffline(err);
        }
    }

    /**
     * Only the first error of a session reaches the listener. onErrorCalled is reset in init and
     * start. Cancel suppresses errors, but the start flags are still cleared.
     */
    void onErrorOnline(String code, String msg) {
        // The flags are cleared before the cancel check, so a cancelled session still ends.
        isStart = false;
        setStartCalled(false);
        if (isCancelCalled()) {
            return;
        }
        if (onErrorCalled) {
            return;
        }
        logOnlineError(ErrorCodes.newError(code, msg));
        if (listener != null) {
            // A NullPointerException thrown inside the listener is swallowed.
            try {
                listener.onError(getTaskId(), code, msg);
            } catch (NullPointerException e) {
            }
        }
        // Latched after delivery; init and start clear it.
        onErrorCalled = true;
    }

    void onErrorOnline(ErrorCodes.ErrorCode err) {
        isStart = false;
        setStartCalled(false);
        if (isCancelCalled()) {
            return;
        }
        if (onErrorCalled) {
            return;
        }
        logOnlineError(err);
        if (listener != null) {
            try {
                listener.onError(getTaskId(), err.getCode(), err.getMsg());
            } catch (NullPointerException e) {
            }
        }
        onErrorCalled = true;
    }

    /**
     * Unlike the online path, every offline error reaches the listener; only the first is logged.
     * The task id depends on whether the native session has started (offTask).
     */
    void onErrorOffline(ErrorCodes.ErrorCode err) {
        isStart = false;
        setStartCalled(false);
        if (isCancelCalled()) {
            return;
        }
        if (listener == null) {
            return;
        }
        // Before a native session exists, taskId is used; after that, the native id.
        if (!offTask) {
            listener.onError(taskId, err.getCode(), err.getMsg());
        } else {
            listener.onError(jniTaskIdnew, err.getCode(), err.getMsg());
        }
        if (onErrorCalled) {
            return;
        }
        logOfflineError(err, "", params.online);
        onErrorCalled = true;
    }

    /**
     * Unlike the one-argument form, this one does not clear isStart.
     */
    void onErrorOffline(ErrorCodes.ErrorCode err, String methodName, int retCode, String retMsg) {
        setStartCalled(false);
        if (isCancelCalled()) {
            return;
        }
        if (listener == null) {
            return;
        }
        // Uses getTaskId, which chooses by params.online rather than by offTask.
        listener.onError(getTaskId(), err.getCode(), err.getMsg());
        if (onErrorCalled) {
            return;
        }
        // The log detail has the form "method#code#msg", for example "soe_set_data#-10005#…".
        logOfflineError(err, String.format(Locale.CHINA, "%s#%d#%s", methodName, retCode, retMsg), params.online);
        onErrorCalled = true;
    }

    void onWarningOnline(ErrorCodes.ErrorCode err) {
        onWarningOnline(err.getCode(), err);
    }

    private void onWarningOnline(String code, String msg) {
        onWarningOnline(code, ErrorCodes.newError(code, msg));
    }

    /**
     * The warning is logged even when no listener is set.
     */
    private void onWarningOnline(String code, ErrorCodes.ErrorCode err) {
        if (isCancelCalled()) {
            return;
        }
        SoeLog.onlineWarning(context, appId, getTaskId(), getModule(), err, params.langType);
        if (listener == null) {
            return;
        }
        listener.onWarning(getTaskId(), code, err.getMsg());
    }

    /**
     * This overload does not check cancelCalled, so warnings raised through it still arrive after
     * cancel.
     */
    private void onWarningOffline(ErrorCodes.ErrorCode err) {
        SoeLog.offlineWarning(context, appId, getTaskId(), getModule(), err, params.online, params.langType);
        if (listener == null) {
            return;
        }
        listener.onWarning(getTaskId(), err.getCode(), err.getMsg());
    }

    /**
     * This overload checks cancelCalled, unlike the one above.
     */
    private void onWarningOffline(String code, ErrorCodes.ErrorCode err) {
        if (isCancelCalled()) {
            return;
        }
        SoeLog.offlineWarning(context, appId, getTaskId(), getModule(), err, params.online, params.langType);
        if (listener == null) {
            return;
        }
        listener.onWarning(getTaskId(), code, err.getMsg());
    }

    // 设置listener
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setHttpListener(HttpListener httplistener) {
        this.httplistener = httplistener;
    }

    public void setPlayBackListener(PlayBackListener listener) {
        this.playListener = listener;
    }

    /**
     * The values name model folders, list files and native languages. toString returns the value,
     * so string concatenation yields "en-US".
     */
    public enum LangType {
        enUS("en-US"),
        zhHans("zh-cmn-Hans-CN"),
        jaJP("ja-JP")
        ;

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
     * Same values as LangType. init passes them to createToken and to offline model setup.
     */
    public enum InitEvaluateLanguage {
        InitenUS("en-US"),
        InitzhHans("zh-cmn-Hans-CN"),
        InitjaJP("ja-JP")
        ;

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
     * toString lower-cases the name, so SENTENCE_KIDS becomes "sentence_kids". Params store this
     * form and getMode upper-cases it back.
     */
    public enum Mode {
        WORD,
        WORD_KIDS,
        SENTENCE,
        SENTENCE_KIDS,
        CHAPTER,
        CHAPTER_KIDS,
        PHONEME,
        WORDCHECK,
        SENTENCECHECK,
        QA,
        TOPIC,
        RETELL,
        EXTCHOICE,
        CHOICE,
        ELECTIVE,
        COMPARISON,
        POEM,
        RECITE,
        FREEDOM,
        FREEDOMPRO,
        FREEDOMGEC,
        WORDSPELL,
        OP,
        ;

        @Override
        public String toString() {
            return name().toLowerCase();
        }

        /**
         * Thirteen modes count as advanced. Online, advanced modes skip the refText checks in
         * checkParamsJson.
         */
        public boolean isAdvanced() {
            return this == QA
                    || this == TOPIC
                    || this == RETELL
                    || this == EXTCHOICE
                    || this == CHOICE
                    || this == ELECTIVE
                    || this == COMPARISON
                    || this == POEM
                    || this == RECITE
                    || this == FREEDOM
                    || this == FREEDOMPRO
                    || this == FREEDOMGEC
                    || this == OP;
        }
    }

    /**
     * Delegates to SpeechEvalAuth.
     */
    public String getAndroidId() {
        return SpeechEvalAuth.getAndroidId(context);
    }

    /**
     * Per-evaluation settings. serverAPI, testServerAPI, i18n and host are static, so their
     * setters change every instance.
     */
    public static class Params implements Serializable {

        /**
         * Defaults: looseness 4, timeouts 15 s, scale 100 and ratio 1.0.
         */
        private int looseness =  DEFAULT_LOOSENESS;
        private int connectTimeout = DEFAULT_TIMEOUT;
        private int responseTimeout = DEFAULT_TIMEOUT;
        private int scale = DEFAULT_SCALE;
        private float ratio = DEFAULT_RATIO;
        private LangType langType = LangType.enUS;
        private String userId = "";
        /**
         * 16000 is the only rate that offline accepts.
         */
        private int sampleRate = 16000;
        private int maxPrefixSilence = 0;
        private int maxSuffixSilence = 0;
        private int maxPrefixSilenceMs = 0;
        private int maxSuffixSilenceMs = 0;
        private int connti = 0;
        private String clientData = "";
        /**
         * Static, so it is shared across instances.
         */
        private static String serverAPI = "";
        private static String testServerAPI = "";
        private static String i18n = "";
        /**
         * Sent as the "format" field of file uploads.
         */
        private String fileFormat = "wav";
        public static boolean host = false;
        /**
         * Filled in by initModelSession from the extracted version.txt.
         */
        private String znModelVer = "";
        private String enModelVer = "";

        /**
         * Defaults to 400, and is sent to the native start and with HTTP uploads.
         */
        private int pauseInterval = 400;

        public int getPauseInterval() {
            return pauseInterval;
        }

        public void setPauseInterval(int pauseInterval) {
            this.pauseInterval = pauseInterval;
        }

        public String getZnModelVer() {
            return znModelVer;
        }

        public void setZnModelVer(String znModelVer) {
            this.znModelVer = znModelVer;
        }

        public String getEnModelVer() {
            return enModelVer;
        }

        public void setEnModelVer(String enModelVer) {
            this.enModelVer = enModelVer;
        }

        public static boolean productionEnvironment = true;


        public static boolean productionv1 = true;



        /**
         * An instance method that writes the static host flag, so it affects every Params.
         */
        public void setEnableWS(boolean enableWS) {
            host = enableWS;
        }
        public String getFileFormat() {
            return fileFormat;
        }

        public void setFileFormat(String fileFormat) {
            this.fileFormat = fileFormat;
        }

        /**
         * A null or empty value falls back to the device language, read on every call.
         */
        public static String getI18n() {
            if (i18n == null || i18n.isEmpty() || i18n.equals("")) {
                return Locale.getDefault().getLanguage();
            }else {
                return i18n;
            }
        }

        /**
         * Writes the static field, so all instances share it.
         */
        public void setI18n(String i18n) {
            Params.i18n = i18n;
        }

        public static String getServerAPI() {
            return serverAPI;
        }

        public void setServerAPI(String serverAPI) {
            Params.serverAPI = serverAPI;
        }

        public static String getTestServerAPI() {
            return testServerAPI;
        }

        public void setTestServerAPI(String testServerAPI) {
            Params.testServerAPI = testServerAPI;
        }

        public int getConnti() {
            return connti;
        }

        public void setConnti(int connti) {
            this.connti = connti;
        }

        public String getClientData() {
            return clientData;
        }

        public void setClientData(String clientData) {
            this.clientData = clientData;
        }


        /**
         * Online by default. setOnline(false) routes everything to the native engine.
         */
        private boolean online = true;
        private boolean realtime = false;
        private boolean audioUrl = false;
        private int mini = 0;
        private String precision = "0";

        public String getPrecision() {
            return precision;
        }

        public void setPrecision(String precision) {
            this.precision = precision;
        }

        public int getMini() {
            return mini;
        }

        public void setMini(int mini) {
            this.mini = mini;
        }

        /**
         * Holds mode, refText and optional scoring keys. Several getters test for a key as a
         * substring of its text.
         */
        private JSONObject paramsJson = new JSONObject();
        /**
         * Shared default for the connect and response timeouts, in seconds.
         */
        static final int DEFAULT_TIMEOUT = 15;
        private static final int DEFAULT_LOOSENESS = 4;
        private static final int DEFAULT_SCALE = 100;
        private static final float DEFAULT_RATIO = 1.0f;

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

        /**
         * A new Params starts with mode "word", so the mode check passes until setParamsJson
         * replaces the object.
         */
        public Params() {
            // Stored in lower case as "word".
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


        public int getMaxPrefixSilenceMs() {
            return maxPrefixSilenceMs;
        }

        public void setMaxPrefixSilenceMs(int maxPrefixSilenceMs) {
            this.maxPrefixSilenceMs = maxPrefixSilenceMs;
        }

        public int getMaxSuffixSilenceMs() {
            return maxSuffixSilenceMs;
        }

        public void setMaxSuffixSilenceMs(int maxSuffixSilenceMs) {
            this.maxSuffixSilenceMs = maxSuffixSilenceMs;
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


        public String getRatioStr() {
            return String.valueOf(getRatio());
        }

        public void setRatio(float ratio) {
            this.ratio = ratio;
        }

        /**
         * An empty mode gives null. An unknown mode throws IllegalArgumentException.
         */
        public Mode getMode() {

            String modeStr = jsonGetString("mode");
            if (!modeStr.toLowerCase().isEmpty()) {
                // For example, "sentence" becomes SENTENCE.
                return Mode.valueOf(modeStr.toUpperCase());
            }
            return null;
        }

        /**
         * For en-US, CJK ideographs U+4E00 to U+9FA5 are removed and non-breaking spaces become
         * plain spaces. Example: "hi你好 there" becomes "hi there".
         */
        public String getRefText() {

            if (langType.getValue().equals(LangType.enUS.getValue())){
                String enRefText;
                enRefText =filterChineseCharacters(jsonGetString("refText"));
                enRefText = enRefText.replace('\u00A0', ' ');
                return enRefText;
            }
            // Other languages return refText as stored.
            return jsonGetString("refText");
        }

        public JSONArray getPronunciation() {
            JSONArray emptyPronunciation = new JSONArray();


            // Presence is tested as a substring of the whole JSON text, so the key name appearing
            // anywhere, including inside refText, counts. For en-US, refText containing the key
            // name returns the default.
            if (!paramsJson.toString().contains("pronunciation")) {
                return emptyPronunciation;
            }
            if (langType.getValue().equals(LangType.enUS.getValue())){
                if (getRefText().contains("pronunciation")){
                    return emptyPronunciation;
                }
            }
            try {
                // A value that is not an array throws, and the empty array is returned instead.
                return paramsJson.getJSONArray("pronunciation");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return emptyPronunciation;
        }

        public JSONArray getClauseSign() {
            JSONArray emptyClauseSign = new JSONArray();
            // Same substring test and en refText rule as getPronunciation.
            if (!paramsJson.toString().contains("clause_sign")) {
                return emptyClauseSign;
            }
            if (langType.getValue().equals(LangType.enUS.getValue())){
                if (getRefText().contains("clause_sign")){
                    return emptyClauseSign;
                }
            }
            try {
                return paramsJson.getJSONArray("clause_sign");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return emptyClauseSign;
        }

        public String getDicttype() {
            // The default "IPA88" is used when the key text is absent or the value cannot be read.
            if (!paramsJson.toString().contains("dict_type")) {
                return "IPA88";
            }
            try {
                return paramsJson.getString("dict_type");
            } catch (JSONException e) {
            e.printStackTrace();
            }
            return "IPA88";
        }

        public String getDictInput() {
            // The default "CMU" is used when the key text is absent or the value cannot be read.
            if (!paramsJson.toString().contains("dict_input")) {
                return "CMU";
            }
            try {
                return paramsJson.getString("dict_input");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "CMU";
        }

        public int getSymbol() {
            // Defaults to 1. Any text containing "symbol" leads to getInt, and a failure there
            // also gives 1.
            if (!paramsJson.toString().contains("symbol")) {
                return 1;
            }
            try {
                return paramsJson.getInt("symbol");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 1;
        }

        public void setSymbol(int symbol) throws JSONException {
            // Writes into the live params JSON.
            paramsJson.put("symbol",symbol);
        }

        public int getAccent() {
            // Defaults to 3. An en refText that contains "accent" also gives 3.
            if (!paramsJson.toString().contains("accent")) {
                return 3;
            }
            if (langType.getValue().equals(LangType.enUS.getValue())){
                if (getRefText().contains("accent")){
                    return 3;
                }
            }
            try {
                return paramsJson.getInt("accent");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 3;
        }

        public void setAccent(int accent) throws JSONException {
            paramsJson.put("accent",accent);
        }

        public String getComparison1() {

            // Unlike getComparison, this ignores the key when an en refText contains the word, and
            // returns "" when reading fails.
            if (!paramsJson.toString().contains("comparison")) {
                return "";
            }
            if (langType.getValue().equals(LangType.enUS.getValue())){
                if (getRefText().contains("comparison")){
                    return "";
                }
            }
            try {
                return paramsJson.getString("comparison");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }

        public Boolean getRhythm() {
            // True only when the stored value reads as the string "true"; any other text gives
            // false.
            if (!paramsJson.toString().contains("rhythm")) {
                return false;
            }
            String s = jsonGetStringOrFalse("rhythm");
            if (s.isEmpty()) return false;
            else if (s.equals("true")) return true;
            return false;
        }
        public Boolean getPhonemes() {
            if (!paramsJson.toString().contains("phonemes")) {
                return false;
            }
            String s = jsonGetStringOrFalse("phonemes");
            if (s.isEmpty()) return false;
            else if (s.equals("true")) return true;
            return false;
        }

        public Boolean getRealtimeFull() {
            if (!paramsJson.toString().contains("realtime_full")) {
                return false;
            }
            String s = jsonGetStringOrFalse("realtime_full");
            if (s.isEmpty()) return false;
            else if (s.equals("true")) return true;
            return false;
        }
        public Boolean getEnableFluencyDict() {
            if (!paramsJson.toString().contains("enable_fluency_dict")) {
                return false;
            }
            String s = jsonGetStringOrFalse("enable_fluency_dict");
            if (s.isEmpty()) return false;
            else if (s.equals("true")) return true;
            return false;
        }


        /**
         * Returns "false", not "", when the key text is present but the value cannot be read.
         */
        public String getComparison() {
            if (!paramsJson.toString().contains("comparison")) {
                return "";
            }
            return jsonGetStringOrFalse("comparison");
        }


        private int jsonGetInt(String key) {
            int value = -1;
            try {
                value = paramsJson.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return value;
        }

        private String jsonGetString(String key) {
            // Missing or unreadable keys give "".
            String value = "";
            try {
                value = paramsJson.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return value;
        }

        /**
         * Missing or unreadable keys give "false", so the boolean getters default to false.
         */
        private String jsonGetStringOrFalse(String key) {
            String value = "false";
            try {
                value = paramsJson.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return value;
        }
        private void jsonPut(String key, String value) {
            try {
                paramsJson.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the live object, so changes made through it change params directly.
         */
        public JSONObject getParamsJson() {
            return paramsJson;
        }

        /**
         * Replaces the whole object, so the default mode "word" set by the constructor is gone
         * unless the new JSON has a mode.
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
     * For example, "a中b" becomes "ab". The pattern is compiled again on every call.
     */
    public static String filterChineseCharacters(String input) {
        String regex = "[\\u4e00-\\u9fa5]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        return matcher.replaceAll("");
    }


    /**
     * Keeps characters that encode to at most 2 bytes in the platform charset, plus the listed
     * punctuation. With UTF-8, "é" is kept and "你" is dropped.
     */
    public static String removeMultiByteCharacters(String text) {
        StringBuilder filteredText = new StringBuilder();

        // Non-breaking spaces become plain spaces before filtering.
        String replacedString = text.replace('\u00A0', ' ');

        for (int i = 0; i < replacedString.length(); i++) {
            char c = replacedString.charAt(i);
            // getBytes uses the platform charset, which sets the 2-byte cut-off.
            byte[] utf8Bytes = String.valueOf(c).getBytes();
            if (utf8Bytes.length <= 2 || String.valueOf(c).equals("…")|| String.valueOf(c).equals("—")|| String.valueOf(c).equals("……")|| String.valueOf(c).equals("？")|| String.valueOf(c).equals("！")
                    || String.valueOf(c).equals("；")|| String.valueOf(c).equals("，")|| String.valueOf(c).equals("。")|| String.valueOf(c).equals("“")|| String.valueOf(c).equals("”")) {
                filteredText.append(c);
            }
        }

        return filteredText.toString();
    }

    /**
     * Set by init once it reports a state; destroy does nothing before that.
     */
    private boolean loaded = false;
    /**
     * Turns on the output of printRTF and printLastPktDelay.
     */
    boolean print = false;
    /**
     * Turns on real-time pacing of offline feeding in offlineSetData.
     */
    boolean sleep = false;

    public void setLangType(SpeechEval.LangType langType){ params.setLangType(langType);}
    public void setScale(int scale){ params.setScale(scale);}
    public int getScale(){ return params.getScale();}
    public float getRatio(){ return params.getRatio();}
    public void setRatio(float ratio){ params.setRatio(ratio);}
    public void setSampleRate(int sampleRate){ params.setSampleRate(sampleRate);}
    public void setMaxPrefixSilence(int maxPrefixSilence){ params.setMaxPrefixSilence(maxPrefixSilence);}
    public void setMaxSuffixSilence(int maxSuffixSilence){ params.setMaxSuffixSilence(maxSuffixSilence);}
    public void setMaxPrefixSilenceMs(int maxPrefixSilenceMs){ params.setMaxPrefixSilenceMs(maxPrefixSilenceMs);}
    public void setMaxSuffixSilenceMs(int maxSuffixSilenceMs){ params.setMaxSuffixSilenceMs(maxSuffixSilenceMs);}
    public void setLooseness(int looseness){ params.setLooseness(looseness);}
    public void setResponseTimeout(int responseTimeout){ params.setResponseTimeout(responseTimeout);}
    /**
     * Params stores this statically, so every instance sees the new value.
     */
    public void setServerAPI(String serverAPI){ params.setServerAPI(serverAPI);}
    public void setEnableWS(boolean enableWS) {params.setEnableWS(enableWS);}
    public void setFileFormat(String fileFormat) {params.setFileFormat(fileFormat);}

    public void setTestServerAPI(String testServerAPI){ params.setTestServerAPI(testServerAPI);}
    public void setConnectTimeout(int connectTimeout){ params.setConnectTimeout(connectTimeout);}
    public void setPauseInterval(int pauseInterval){ params.setPauseInterval(pauseInterval);}

    public void setParamsJson(JSONObject paramsJson) {
        params.setParamsJson(paramsJson);
    }

    /**
     * Returns null when start may proceed. Order of checks: mode present, offline language
     * initialised, mode parsed and allowed for the language, then refText. Online advanced modes
     * skip the refText checks.
     */
    private ErrorCodes.ErrorCode checkParamsJson() {
        JSONObject json = params.getParamsJson();
        ErrorCodes.ErrorCode err = null;
        try {
           // A missing mode is reported as the online or the offline absent-parameter error.
           if(!json.has("mode")){
               if (params.online) {
                   ErrorCodes.ErrorCode errOnlineParamAbsent = ErrorCodes.errOnlineParamAbsent;
                   err = ErrorCodes.newError(errOnlineParamAbsent, "mode" +errOnlineParamAbsent.getMsg());
                   return err;
               } else {
                   ErrorCodes.ErrorCode errOfflineParamAbsent = ErrorCodes.errOfflineParamAbsent;
                   err = ErrorCodes.newError(errOfflineParamAbsent, "mode" +errOfflineParamAbsent.getMsg());
                   return err;
               }
           }

           // 离线引擎未加载
            if (params.online == false) {
                // Offline start needs the chosen language to have been set up by init.
                if (params.langType.getValue().equals(LangType.enUS.getValue()) && initEn == false){
                    err = ErrorCodes.errInternalGetResultInvalidModeNull;
                    return err;
                }else if (params.langType.getValue().equals(LangType.zhHans.getValue()) && initZn == false){
                    err = ErrorCodes.errInternalGetResultInvalidModeNull;
                    return err;
                }
            }
            // 校验mode
            String modeStr = json.getString("mode");
            Mode[] modes = Mode.values();
            boolean find = false;
            ErrorCodes.ErrorCode errOfflineParam = null;
            Mode mode =null;
            boolean error = false;
            try {
                // An unknown name throws IllegalArgumentException and is treated as an error.
                mode = Mode.valueOf(modeStr.toUpperCase());
                if (params.online == false){
                    if (params.langType == LangType.enUS){
                        if (mode == Mode.WORD || mode == Mode.SENTENCE || mode == Mode.CHAPTER || mode == Mode.PHONEME || mode == Mode.WORDCHECK || mode == Mode.SENTENCECHECK) {

                        } else {
                            error = true;
                        }
                    }
                }
                // The zh mode list applies online as well as offline.
                if (params.langType == LangType.zhHans){
                    // zh mode判断
                    if (mode == Mode.WORD || mode == Mode.SENTENCE || mode == Mode.CHAPTER || mode == Mode.PHONEME || mode == Mode.POEM || mode == Mode.ELECTIVE || mode == Mode.RECITE || mode == Mode.FREEDOM || mode == Mode.FREEDOMPRO || mode == Mode.FREEDOMGEC || mode == Mode.WORDCHECK || mode == Mode.SENTENCECHECK) {
                    } else {
                        error = true;
                    }
                }
            }catch (IllegalArgumentException e){
                error = true;
            }
            // When no error was flagged, mode is always a member of values(), so find becomes
            // true; any error leaves it false.
            if (!error) {
                for (Mode m : modes) {
                    if (m.equals(mode)) {
                        find = true;
                        break;
                    }
                }
            }
            // Online, a known mode that zh does not allow is not rejected here. For example,
            // online zh "qa" parses to QA, fails the zh list, and then returns null at the
            // advanced-mode check below, so the start goes ahead.
            if (!find) {
                if (params.online) {
                    if (mode == null) {
                        return ErrorCodes.newError(ErrorCodes.errOnlineParam, "mode" + ErrorCodes.errOnlineParam.getMsg());
                    }
                } else {
                    errOfflineParam = ErrorCodes.errOfflineParam;
                    err = ErrorCodes.newError(errOfflineParam, "mode" +errOfflineParam.getMsg());
                    return err;
                }
            }

            // mode is non-null here: an online null mode has already returned, and offline never
            // gets past the not-found check.
            if (params.online && mode.isAdvanced()) {
                return null;
            }
            if (!json.has("refText")) {
                if (params.online) {
                    ErrorCodes.ErrorCode errOnlineParamAbsent = ErrorCodes.errOnlineParamAbsent;
                    err = ErrorCodes.newError(errOnlineParamAbsent, "refText" +errOnlineParamAbsent.getMsg());
                    return err;
                } else {
                    ErrorCodes.ErrorCode errOfflineParamAbsent = ErrorCodes.errOfflineParamAbsent;
                    err = ErrorCodes.newError(errOfflineParamAbsent, "refText" +errOfflineParamAbsent.getMsg());
                    return err;
                }
            }

            // The raw JSON refText is trimmed and measured, whereas checkParams uses the filtered
            // getRefText.
            String refText = json.getString("refText").trim();
            if (refText.isEmpty()) {
                // Online empty or overlong refText leaves err null, so the start is allowed.
                if (params.online) {

                } else {
                    err = ErrorCodes.errOfflineRefTextContent;
                }
                return err;
            }
            if (!validRefTextLength(refText, mode)) {
                if (params.online) {

                } else {
                    err = ErrorCodes.errOfflineRefTextTooLong;
                }
                return err;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // An online parse failure returns null, which allows the start.
            if (params.online) {

            } else {
                err = ErrorCodes.newError(ErrorCodes.errOfflineParam, "paramsJson解析失败");
            }
            System.err.println(json);
            return err;
        }


        return null;
    }

    /**
     * A missing mode is read as WORD. An unknown mode throws from valueOf.
     */
    public Mode getMode() {
        try {
            // The value is lower-cased and then upper-cased, so any case is accepted.
            String modeStr = params.getParamsJson().getString("mode").toLowerCase();
            return Mode.valueOf(modeStr.toUpperCase());
        }
         catch (JSONException e) {
            e.printStackTrace();
        }

        return Mode.WORD;
    }

    public void setAudioUrl(boolean audioUrl){ params.setAudioUrl(audioUrl);}
    public void setOnline(boolean online){ params.setOnline(online);}
    public void setRealtime(boolean realtime){ params.setRealtime(realtime);}
    public void setConnti(int connti){ params.setConnti(connti);}

    public void setClientData(String clientData){ params.setClientData(clientData);}
    public void setMini(int mini){ params.setMini(mini);}
    public void setPrecision(String precision){ params.setPrecision(precision);}

    public boolean isRealtime(){ return params.isRealtime();}
    public boolean isOnline(){ return params.isOnline();}

    private void doCopy(String dirName, String outPath) throws IOException {
        new File(outPath).mkdirs();
        AssetManager assets = this.context.getAssets();

        String[] fileNames = assets.list(dirName);
        for (String fileName : fileNames) {
            String outFile  = outPath + File.separator + fileName;
            String inFile = dirName + File.separator + fileName;
            // 无后缀 一级目录
            if (dirName.equals("")) {
                inFile = fileName;
            }

            File outFW = new File(outFile);

            //explore sub directory
            try {
                // Opening a directory as an asset throws, and that exception is what sends
                // directories into recursion. An existing file with the same MD5 is not copied
                // again.
                InputStream in = assets.open(inFile);
                if (outFW.isFile() && outFW.exists()) {
                    if (sameFile(outFW,in))
                        continue;
                }

                copyAndClose(in, new FileOutputStream(outFW));
            } catch (IOException e) {
                //递归
                outFW.mkdir();
                doCopy(inFile, outFile);
            }
        }

    }

    private boolean sameFile(File outFW, InputStream in) {
        String inmd5 ="";
        String outmd5 = "";
        try {
             inmd5 = new String(Hex.encodeHex(DigestUtils.md5(in)));
             outmd5 = new String(Hex.encodeHex(DigestUtils.md5(new FileInputStream(outFW))));
            in.reset();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return inmd5.equals(outmd5);
    }
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }
    private static void copyAndClose(InputStream in, OutputStream out) throws IOException {
        copy(in, out);
        closeQuietly(in);
        closeQuietly(out);
    }

    private static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[1024];
        int len;

        while (-1 != (len = is.read(buf))) {
            os.write(buf, 0, len);
        }
        os.flush();
    }
    /**
     * Available bytes on the data partition. Example: 25000 blocks × 4096 bytes gives 102400000
     * bytes.
     */
    private long getFreeSpace() {
        // 获取内部存储的根目录
        File internalDir = Environment.getDataDirectory();

        // 使用StatFs获取空间信息
        StatFs statFs = new StatFs(internalDir.getPath());

        // 获取块大小和可用块数量
        long blockSize = statFs.getBlockSizeLong();
        // Counts only the blocks available to apps.
        long availableBlocks = statFs.getAvailableBlocksLong();

        // 计算可用空间（字节）
        return availableBlocks * blockSize;
    }
    /**
     * Online errors and warnings carry the server taskId; offline ones carry the native task id.
     */
    private String getTaskId() {
        return params.isOnline() ? this.taskId : jniTaskIdnew;
    }
    /**
     * Logs with the id chosen by getTaskId.
     */
    void logOnlineError(ErrorCodes.ErrorCode err) {
        SoeLog.onlineError(this.context, this.appId, this.getTaskId(), this.getModule(), err, this.params.langType);
    }
    void logOfflineResult(String module,String status,String msg) {
        SoeLog.offlineResult(this.context, this.appId, this.getTaskId(), module, status,msg,this.params.langType);
    }
    /**
     * Chooses the id by offTask, unlike getTaskId.
     */
    void logOfflineError(ErrorCodes.ErrorCode err, String msg, boolean online) {
        if (offTask == false) {
            SoeLog.offlineError(this.context, this.appId, this.taskId, this.getModule(), msg, err, online, this.params.langType);
        }else {
            SoeLog.offlineError(this.context, this.appId, this.jniTaskIdnew, this.getModule(), msg, err, online, this.params.langType);
        }
    }

    public void update(boolean online, OnUpdateListener listener) {
        update(online, listener, false);
    }

    /**
     * Online refreshes the token. Offline runs a forced online auth, with renewal passed as
     * skipCheck.
     */
    public void update(boolean online, OnUpdateListener listener, boolean renewal) {
        if (online) {
            Auth.updateToken(context, this, appId, appSecret, params.getLangType().getValue(), new Auth.UpdateTokenListener() {
                @Override
                public void onError(String code, String msg) {
                    if (listener == null) {
                        return;
                    }
                    listener.onError(code, msg);
                }

                @Override
                public void onResult(String json, boolean useToken) {
                    if (listener == null) {
                        return;
                    }
                    listener.onResult(json);
                }
            });
        }
        else {
            offlineRenew(appId, appSecret, renewal,new SpeechEvalAuth.RenewalListener() {
                @Override
                public void onError(String code, String msg) {
                    if (listener == null) {
                        return;
                    }
                    listener.onError(code, msg);
                }

                @Override
                public void onResult(String json) {
                    if (listener == null) {
                        return;
                    }
                    listener.onResult(json);
                }
            });
        }
    }

    // 获取过期时间戳
    public long getExpireTimestamp(boolean online) {
        // Offline mode blocks, polling every 100 ms until onGetResult or onError (which gives 0).
        if (online) {
            LangType langType = params.getLangType();
            Auth auth = new Auth(this, appId, appSecret, params.getLangType().getValue());
            // Reads the expiry of the online token through Auth.
            return auth.getTokenExpireTime(context);

        }
        else {
            // null marks that no answer has come yet.
            final Long[] time = {null};
            getOfflineExpireTime(new GetOfflineExpireTimeListener() {
                @Override
                public void onGetResult(long timeStamp) {
                    time[0] = timeStamp;
                }

                @Override
                public void onError(String code, String err) {
                    System.err.println(code);
                    System.err.println(err);
                    // Errors give 0.
                    time[0] = 0L;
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
    }

    /**
     * Every value is a string. Booleans become "true" or "false", and the ratio uses getRatioStr,
     * for example "1.0".
     */
    private Map<String, String> getBodyInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("langType", params.getLangType().getValue());
        map.put("format", params.getFileFormat());
        map.put("sampleRate", params.getSampleRate() + "");
        map.put("realtime", params.isRealtime() + "");
        map.put("connti", params.getConnti() + "");
        map.put("clientData", params.getClientData());
        map.put("mini", params.getMini() + "");
        map.put("precision", params.getPrecision() + "");
        map.put("connectTimeout", params.getConnectTimeout() + "");
        map.put("responseTimeout", params.getResponseTimeout() + "");
        map.put("looseness", params.getLooseness() + "");
        map.put("scale", params.getScale() + "");
        map.put("audioUrl", params.isAudioUrl() + "");
        map.put("ratio", params.getRatioStr());
        map.put("userId", params.getUserId());
        // The whole params JSON is sent as one string field.
        map.put("params", params.getParamsJson().toString());
        map.put("maxPrefixSilence", params.getMaxPrefixSilence() + "");
        map.put("maxSuffixSilence", params.getMaxSuffixSilence() + "");
        map.put("maxPrefixSilenceMs", params.getMaxPrefixSilenceMs() + "");
        map.put("maxSuffixSilenceMs", params.getMaxSuffixSilenceMs() + "");
        map.put("pauseInterval", params.getPauseInterval() + "");
        map.put("phonemes", params.getPhonemes() + "");
        map.put("enable_fluency_dict", params.getEnableFluencyDict() + "");
        // realtime_full is sent only for zh SENTENCE, CHAPTER, POEM and RECITE and for en SENTENCE
        // and CHAPTER.
        if (params.getLangType().getValue().equals(LangType.zhHans.getValue()) && (params.getMode() == Mode.SENTENCE
                || params.getMode() == Mode.CHAPTER || params.getMode() == Mode.POEM || params.getMode() == Mode.RECITE)) {
            map.put("realtime_full", params.getRealtimeFull() + "");
        }
        if (params.getLangType().getValue().equals(LangType.enUS.getValue())
                && (params.getMode() == Mode.SENTENCE || params.getMode() == Mode.CHAPTER)) {
            map.put("realtime_full", params.getRealtimeFull() + "");
        }
        return map;
    }

    private Map<String, String> getHeaders(Context context) {
        String token = SpUtils.getString(context, "soe-token-" + appId);
        Map<String, String> headers = new HashMap<>();
        // With no cached token, this sends "Bearer " with an empty token.
        headers.put("Authorization", "Bearer " + token);
        headers.put("sdk", "android");
        headers.put("version", VERSION_2);
        headers.put("os", "Android " + Build.VERSION.RELEASE);
        // The device's ANDROID_ID, read from secure settings.
        headers.put("deviceId", Settings.Secure.getString(context.getContentResolver(), "android_id"));
        return headers;
    }

    /**
     * Per-language init choice. None skips the language, OralOnLine fetches a token, OraloffLine
     * loads the offline model and OralTypeMixed does both.
     */
    public enum InitSettingOnline {
        None,
        OraloffLine,
        OralOnLine,
        OralTypeMixed,
    }
    /**
     * None follows the device language.
     */
    public enum I18n {
        None,
        ZH,
        EN
    }

    /**
     * All three default to None. If none is changed, init never calls engineInitState.
     */
    private InitSettingOnline initOnlineEn = InitSettingOnline.None;
    private InitSettingOnline initOnlineZn = InitSettingOnline.None;
    private InitSettingOnline initOnlineJa = InitSettingOnline.None;
    /**
     * Null or blank means the app dir. Set it before init, because the choice of model source
     * depends on it.
     */
    private String modelPath;

    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }

    /**
     * A blank custom path falls back to the app's external files dir. Comparing against that dir
     * is what selects assets or files as the model source everywhere else.
     */
    public String getModelPath() {
        if (isEmpty(this.modelPath) ){
            return getSafeExtDir(context).getPath();
        }else{
            return this.modelPath;
        }
    }

    /**
     * Read by init, so a change takes effect at the next init.
     */
    public void setInitLanguageEn(InitSettingOnline initLanguageEn){
        this.initOnlineEn = initLanguageEn;
    }

    public void setInitLanguageZn(InitSettingOnline initLanguageZn){
        this.initOnlineZn = initLanguageZn;
    }

    public void setInitLanguageJa(InitSettingOnline initLanguageJa){
        this.initOnlineJa = initLanguageJa;
    }

    private I18n i18nChoice = I18n.None;

    /**
     * Also sets the static params value. None writes the device language as it is at call time.
     */
    public void setI18n(I18n i18n){
        this.i18nChoice = i18n;
        if (I18n.EN == i18n){
            this.params.setI18n("en");
        }else if (I18n.ZH == i18n){
            this.params.setI18n("zh");
        }else {
            this.params.setI18n(Locale.getDefault().getLanguage());
        }
    }


    public String getAppId() {
        return appId;
    }

    /**
     * Returns the enum choice when one is set, otherwise the device language.
     */
    public String getI18n() {
        if (i18nChoice == I18n.None){
            return Locale.getDefault().getLanguage();
        }else if (i18nChoice == I18n.EN){
            return "en";
        }else if (i18nChoice == I18n.ZH){
            return "zh";
        }
        return Locale.getDefault().getLanguage();
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getInitlangtype() { return initlangtype;}
    public Params getParams() {
        return params;
    }

    /**
     * Receives success or the start error. The file and recorder paths read and feed audio only on
     * success.
     */
    public interface StartListener {
        void onStart(ErrorCodes.ErrorCode err);
    }
    /**
     * Called from the playback methods. progressPlayBack means playback was requested while
     * already playing.
     */
    public interface PlayBackListener {

        void startPlayBack();

        void progressPlayBack();

        void stopPlayBack();


    }

    /**
     * engineInitState is called from init's worker thread; online results come from the client's
     * callback threads.
     */
    public interface Listener {
        // 评测开始，返回taskId
        void onWsStart(String taskId);

        // 评测结果回调
        void onResult(String result, boolean online);

        // 开始录音回调
        void onStartRecording();

        // 停止发送录音数据
        void onStopSending();

        // 返回录音数据
        void onGetAudio(byte[] bys);

        // 音量实时回调
        void onGetVolume(double db);

        // 警告回调
        void onWarning(String taskId, String code, String msg);

        /**
         * Online errors arrive at most once per session; offline errors arrive every time.
         */
        void onError(String taskId, String code, String msg);

        /**
         * Offline realtime results carry a taskId and a timestamp added by this class.
         */
        void onRealtimeResult(String result);

        // 录音文件保存路径
        void onSaveAudioFile(String wavPath);

        //初始化
        void engineInitState(String code, String msg);
    }
    public interface HttpListener {


        void onResult(String result);

        void onWarning(String code, String msg);

        void onError(String code, String msg);
    }

    //离线过期时间
    private interface GetOfflineExpireTimeListener {
        void onGetResult(long timeStamp);

        void onError(String code, String err);
    }

    /**
     * Receives the outcome of update, in both online and offline modes.
     */
    public interface OnUpdateListener {

        void onError(String code, String msg);

        void onResult(String result);
    }

    public interface SetupListener {
        void finish(String msg,String Code);
    }

    @NonNull
    @Override
    public String toString() {
        return Integer.toHexString(hashCode());
    }
}
