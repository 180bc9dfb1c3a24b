/*
 * Records SDK errors, warnings and evaluation results as text lines in log files, then merges and
 * uploads them. Log files live in a "soe-log" folder under the app's external files directory.
 * Their names are "day_appId_langType_online|offline_type.log", and every reader splits those
 * names on underscores. uploadLog builds one "upload_" file per appId and mode from the day logs,
 * copies each appId's text into a temp file, and posts it. Sources are deleted only when the
 * server answers with a success status. Online errors with selected codes are posted at once
 * instead, and are written to a log file only when that post fails. The static formatter is shared
 * by concurrent writers and is locked while in use.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.selrarel.speech_eval_sdk.ErrorCodes.ErrorCode;
import com.selrarel.speech_eval_sdk.SpeechEval.LangType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SoeLog {
    /**
     * Only onError uses this formatter, and it locks it around format() because SimpleDateFormat
     * is not thread-safe. clearLog and createNewLog build their own instances instead.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);

    static void uploadLog(Context context) {
        // Without a connection nothing is merged or sent. Only day logs older than 30 days are
        // pruned, and upload_ files are left untouched.
        if (!HttpUtils.isConnectedToInternet(context)) {
            // 没有网络连接，清理久远的文件
            clearLog(context);
            return;
        }
        // 读取android端log文件
        File extDir = context.getExternalFilesDir(null);
        // A slot is null when a file name has fewer than five underscore parts, so the null check
        // below skips it.
        LogFile[] androidLogs = readAndroidLogs(extDir);
        List<LogFile> onlineLogs = new ArrayList<>();
        List<LogFile> offlineLogs = new ArrayList<>();

        for (LogFile log : androidLogs) {
            if (log != null) {
                if (log.isOnline()) {
                    onlineLogs.add(log);
                } else {
                    offlineLogs.add(log);
                }
            }
        }
        // 读取历史遗留的上传文件
        createNewLog(context, onlineLogs, true);
        createNewLog(context, offlineLogs, false);
        // This scans the root of the external files directory, not soe-log. It picks up the files
        // just written and any upload_ files kept after a failed upload.
        File[] uploadFiles = extDir.listFiles((dir, name) -> name.startsWith("upload_") && name.endsWith(".log"));
        if (uploadFiles == null) return;

        List<LogFile> uploadOnlineLogs = new ArrayList<>();
        List<LogFile> uploadOfflineLogs = new ArrayList<>();

        for (File file : uploadFiles) {
            // For "upload_<day>_<appId>_<lang>_online.log" the parts are upload, day, appId, lang
            // and "online.log". Index 4 still carries ".log", which is why contains() is used
            // rather than equals().
            String[] arr = file.getName().split("_");
            if (arr[4].contains("online")) {
                uploadOnlineLogs.add(new LogFile(file, arr[1], arr[2], arr[3], true, ""));
            } else if (arr[4].contains("offline")) {
                uploadOfflineLogs.add(new LogFile(file, arr[1], arr[2], arr[3], false, ""));
            }
        }

        // Each value pairs the langType of the appId's first file with the concatenated text of
        // all its files.
        Map<String, Pair<String, String>> onlineLogText = readAllFiles(uploadOnlineLogs);
        Map<String, Pair<String, String>> offlineLogText = readAllFiles(uploadOfflineLogs);
        boolean onlineEmpty = true;
        boolean offlineEmpty = true;

        for (String appId : onlineLogText.keySet()) {
            // When one appId's text is empty, every upload_ file of this mode in the list is
            // deleted, not only that appId's.
            if (onlineLogText.get(appId).second.isEmpty()) {
                for (LogFile file : uploadOnlineLogs) {
                    file.getFile().delete();
                }
            } else {
                onlineEmpty = false;
            }
        }

        for (String appId : offlineLogText.keySet()) {
            if (offlineLogText.get(appId).second.isEmpty()) {
                for (LogFile file : uploadOfflineLogs) {
                    file.getFile().delete();
                }
            } else {
                offlineEmpty = false;
            }
        }
        // Neither mode has text, so the method stops before any temp file is created.
        if (onlineEmpty && offlineEmpty) return;

        // Temp files get UUID names, so they match neither the soe-log suffix filter nor the
        // upload_ prefix filter on later calls.
        Map<String, Pair<String, File>> onlineTmpFiles = createTmpFiles(extDir, onlineLogText);
        Map<String, Pair<String, File>> offlineTmpFiles = createTmpFiles(extDir, offlineLogText);
        boolean onlineTmpEmpty = true;
        boolean offlineTmpEmpty = true;

        for (String appId : onlineTmpFiles.keySet()) {
            // The length is read from disk. A write that failed in createTmpFiles leaves a missing
            // or zero-length file, which counts as empty here.
            if (onlineTmpFiles.get(appId).second.length() > 0) {
                onlineTmpEmpty = false;
                break;
            }
        }

        for (String appId : offlineTmpFiles.keySet()) {
            if (offlineTmpFiles.get(appId).second.length() > 0) {
                offlineTmpEmpty = false;
                break;
            }
        }

        if (onlineTmpEmpty && offlineTmpEmpty) {
            for (String appId : onlineTmpFiles.keySet()) {
                onlineTmpFiles.get(appId).second.delete();
            }
            for (String appId : offlineTmpFiles.keySet()) {
                offlineTmpFiles.get(appId).second.delete();
            }
            return;
        }

        if (!onlineTmpEmpty) {
            for (String appId : onlineTmpFiles.keySet()) {
                Map<String, String> onlineUserInfo = getUserInfo(context, appId);
                Pair<String, File> pair = onlineTmpFiles.get(appId);
                onlineUserInfo.put("online", "true");
                onlineUserInfo.put("langType", pair.first);
                // One request per appId. A success deletes that appId's source logs and upload_
                // files of this kind. A failure deletes only the temp copy, so the sources are
                // sent again on the next call.
                uploadData(onlineUserInfo, pair.second, new UploadCallback() {
                    @Override
                    public void onSuccess() {
                        // 上传文件成功
                        // 删除文件
                        for (LogFile log : onlineLogs) {
                            if (appId.equals(log.getAppId())) log.getFile().delete();
                        }
                        for (LogFile file : uploadOnlineLogs) {
                            if (appId.equals(file.getAppId())) file.getFile().delete();
                        }
                        pair.second.delete();
                    }

                    @Override
                    public void onFail() {
                        // 删除临时文件
                        pair.second.delete();
                    }
                });
            }
        } else {
            // No online temp file has content, so they are removed without any request.
            for (String appId : onlineTmpFiles.keySet()) {
                onlineTmpFiles.get(appId).second.delete();
            }
        }

        if (!offlineTmpEmpty) {
            for (String appId : offlineTmpFiles.keySet()) {
                // Each appId gets a fresh map, so the "online" and "langType" values never leak
                // between requests.
                Map<String, String> offlineUserInfo = getUserInfo(context, appId);
                Pair<String, File> pair = offlineTmpFiles.get(appId);
                offlineUserInfo.put("online", "false");
                offlineUserInfo.put("langType", pair.first);
                // Same per-appId flow as the online branch, except the day logs and upload_ files
                // removed on success are the offline ones.
                uploadData(offlineUserInfo, pair.second, new UploadCallback() {
                    @Override
                    public void onSuccess() {
                        // 删除文件
                        for (LogFile log : offlineLogs) {
                            if (appId.equals(log.getAppId())) log.getFile().delete();
                        }
                        for (LogFile log : uploadOfflineLogs) {
                            if (appId.equals(log.getAppId())) log.getFile().delete();
                        }
                        pair.second.delete();
                    }

                    @Override
                    public void onFail() {
                        // 删除文件
                        pair.second.delete();
                    }
                });
            }
        } else {
            for (String appId : offlineTmpFiles.keySet()) {
                offlineTmpFiles.get(appId).second.delete();
            }
        }
    }

    /**
     * Appends file to the list stored under name and creates that list on first use.
     */
    private static void add(Map<String, List<File>> map, String name, File file) {
        if (map.containsKey(name)) {
            map.get(name).add(file);
        } else {
            List<File> list = new ArrayList<>();
            list.add(file);
            map.put(name, list);
        }
    }

    /**
     * Example: "13002" starts with "13" and passes, while "12000" matches none of the listed codes
     * or prefixes and is dropped.
     */
    private static boolean logOnlineError(ErrorCode err) {
        String code = err.getCode();
        if ("23110".equals(code) || "23111".equals(code)
                || "23114".equals(code)
                || code.startsWith("110") || code.startsWith("13")) return true;
        return false;
    }

    /**
     * The entry is written in offline mode with the caller's type. onError names the file "info"
     * when the type is "normal" or "oov".
     */
    public static void offlineResult(Context context, String appId, String taskId, String module, String type, String msg, LangType langType) {
        onOfflineResult(context, appId, taskId, module, type, msg, langType);
    }

    private static void onOfflineResult(Context context, String appId, String taskId, String module, String type, String msg, LangType langType) {
        // 将信息写入到日志中
        onError(context, appId, taskId, module, type, msg, false,langType);
    }

    public static void onlineError(Context context, String appId, String taskId, String module, ErrorCode err, LangType langType) {
        // Codes rejected by logOnlineError are neither posted nor written.
        if (!logOnlineError(err)) return;
        // These two codes pass the filter but are still dropped without being posted or written.
        if (err.getCode().equals("11005") || err.getCode().equals("23113")) {
            // 这两个错误码不上传服务端
        } else {
            Map<String, String> onlineUserInfo = getUserInfo(context, appId);
            onlineUserInfo.put("online", "true");
            onlineUserInfo.put("langType", langType.getValue());
            // The line looks like "[<epoch seconds>] [taskId] [module] [error] <code>|<msg>", the
            // same format onError writes to files.
            String line = format(taskId, module, "error", err.getCode() + "|" + err.getMsg());
            onlineUserInfo.put("data", line);
            HttpUtils.postFormText(Constants.getUploadUrl(), onlineUserInfo, new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    e.printStackTrace();
                    // The entry falls back to the online error log, which a later uploadLog call
                    // sends as a file.
                    onError(context, appId, taskId, module, "error", err.getCode() + "|" + err.getMsg(), true, langType);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        onError(context, appId, taskId, module, "error", err.getCode() + "|" + err.getMsg(), true, langType);
                    }
                    // The body is never read, so the response is closed explicitly on both paths.
                    response.close();
                }
            });
        }
    }

    static void offlineError(Context context, String appId, String taskId, String module, String jniMsg, ErrorCode err, boolean online,LangType langType) {
        // Online sessions are ignored here because their errors go through onlineError.
        if (online) return;
        String msg = err.getCode() + "|" + err.getMsg();
        // Example: code "C", msg "m" and jniMsg "x" give "C|m|x". A blank jniMsg gives just "C|m".
        if (jniMsg != null && !jniMsg.trim().isEmpty()) {
            msg += ("|" + jniMsg);
        }
        onError(context, appId, taskId, module, "error", msg, false, langType);
    }

    static void onlineWarning(Context context, String appId, String taskId, String module, ErrorCode err, LangType langType) {
        if (!logOnlineError(err)) return;
        // Unlike onlineError, a warning is never posted at once. It is only written to the online
        // warning log.
        onError(context, appId, taskId, module, "warning", err.getCode() + "|" + err.getMsg(), true,langType);
    }

    static void offlineWarning(Context context, String appId, String taskId, String module, ErrorCode err, boolean online, LangType langType) {
        if (online) return;
        onError(context, appId, taskId, module, "warning", err.getCode() + "|" + err.getMsg(), false,langType);
    }

    private static String format(String taskId, String module, String type, String msg) {
        // Whole seconds since the epoch. The locale only fixes how the digits are rendered.
        return String.format(Locale.CHINA, "[%d] [%s] [%s] [%s] %s", System.currentTimeMillis() / 1000L, taskId, module, type, msg);
    }

    private static void clearLog(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        File logFolder = getLogDir(context);
        File[] logFiles = logFolder.listFiles();
        if (logFiles == null) return;
        for (File logFile : logFiles) {
            String[] split = logFile.getName().split("_");
            // Only names with exactly five underscore parts, which is the day-log pattern, are
            // considered. The first part is parsed as yyyyMMdd.
            if (split.length == 5) {
                try {
                    Date date = sdf.parse(split[0]);
                    Date now = new Date();
                    // Integer division truncates the age to whole days. Exactly 31 days deletes
                    // the file, while 30 days and 20 hours gives 30 and keeps it.
                    long days = (now.getTime() - date.getTime()) / 1000 / 3600 / 24;
                    if (days > 30) {
                        logFile.delete();
                    }
                } catch (ParseException e) {
                    // A name whose first part does not parse is kept, and the loop goes on to the
                    // next file.
                    e.printStackTrace();
                }
            }
        }
    }

    private static void onError(Context context, String appId, String taskId, String module, String type, String msg,
                                boolean online, LangType langType) {
        String netType = "online";
        if (!online) netType = "offline";
        // Outside production nothing is written, so uploadLog later finds no day logs.
        if (SpeechEval.Params.productionEnvironment) {
            // The line is formatted before the type is remapped, so it keeps "normal" or "oov"
            // while the file name says "info".
            String line = format(taskId, module, type, msg);
            File logFolder = getLogDir(context);
            // readAndroidLogs accepts only _warning, _error and _info names, so this remap is what
            // makes result lines eligible for upload.
            if ("normal".equals(type) || "oov".equals(type)) {
                type = "info";
            }
            String day;
            synchronized (sdf) {
                day = sdf.format(new Date());
            }
            File file = new
                        File(logFolder, day + "_" + appId + "_" + langType.getValue() + "_" + netType + "_" + type + ".log");
            if (!file.exists()) {
                try {
                    // A failed create is only printed. writeToFile opens the stream in append
                    // mode, and that open also creates a missing file.
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            writeToFile(file, line);
        }
    }

    static File getLogDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        File logFolder = new File(dir, "soe-log");
        // A plain file sitting at the folder path is deleted and replaced by a directory. The
        // result of mkdirs is not checked.
        if (logFolder.exists() && logFolder.isFile()) {
            logFolder.delete();
            logFolder.mkdirs();
        }
        if (!logFolder.exists()) logFolder.mkdirs();
        return logFolder;
    }

    /**
     * Same repair logic for the "soeWs-log" folder. Nothing in uploadLog reads that folder.
     */
    static File getWsLogDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        File logFolder = new File(dir, "soeWs-log");
        if (logFolder.exists() && logFolder.isFile()) {
            logFolder.delete();
            logFolder.mkdirs();
        }
        if (!logFolder.exists()) logFolder.mkdirs();
        return logFolder;
    }

    private static void writeToFile(File file, String msg) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, true);
            // Each call appends exactly one UTF-8 line ending in "\n". Errors are printed and
            // never thrown to the caller.
            fos.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Invoked from the HTTP callback thread, so deletions in these methods happen after uploadLog
     * has already returned.
     */
    private interface UploadCallback {
        /**
         * 上传成功
         */
        void onSuccess();

        /**
         * 上传失败
         */
        void onFail();
    }

    private static Map<String, Pair<String, File>> createTmpFiles(File extDir, Map<String, Pair<String, String>> data) {
        Map<String, Pair<String, File>> ret = new HashMap<>();
        for (String appId : data.keySet()) {
            // A random name keeps concurrent or repeated runs from overwriting each other's temp
            // files.
            File file = new File(extDir, UUID.randomUUID().toString());
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data.get(appId).second.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The entry is added even when the write failed, and the caller's length check then
            // treats it as empty.
            ret.put(appId, new Pair<>(data.get(appId).first, file));
        }
        return ret;
    }


    /**
     * Groups by appId in list order. Only the first file's langType is kept for each group.
     */
    private static Map<String, Pair<String, String>> readAllFiles(List<LogFile> list) {
        Map<String,List<LogFile>> collect = new HashMap<>();
        for (LogFile file : list) {
            String appId = file.getAppId();
            if (collect.containsKey(appId)) {
                collect.get(appId).add(file);
            } else {
                ArrayList<LogFile> tmp = new ArrayList<>();
                tmp.add(file);
                collect.put(appId, tmp);
            }
        }
        Map<String, Pair<String, String>> map = new HashMap<>();

        for (String appId : collect.keySet()) {
            List<LogFile> files = collect.get(appId);
            StringBuilder builder = new StringBuilder();
            for (LogFile file : files) {
                String content = readFileContent(file.getFile());
                builder.append(content);
            }
            // The text from each file ends with "\n", so concatenating them keeps line boundaries
            // between files.
            map.put(appId, new Pair<>(files.get(0).getLangType(), builder.toString()));
        }
        return map;
    }

    private static String readFileContent(File file) {
        StringBuilder builder = new StringBuilder();
        // Line endings are normalised to "\n". A read error returns whatever was read before it,
        // possibly an empty string.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new
                                                                                     FileInputStream(file)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    private static LogFile[] readAndroidLogs(File extDir) {
        File androidLogDir = new File(extDir, "soe-log");
        // Returns an empty array when the folder is missing or cannot be listed, so uploadLog
        // simply sees no day logs.
        File[] androidLogs = androidLogDir.listFiles((dir, name) -> name.endsWith("_warning.log") || name.endsWith("_error.log") || name.endsWith("_info.log"));
        if (androidLogs == null) return new LogFile[0];
        LogFile[] files = new LogFile[androidLogs.length];
        for (int i = 0; i < androidLogs.length; i++) {
            File file = androidLogs[i];
            String[] arr = file.getName().split("_");
            if (arr.length >= 5) {
                // For "<day>_<app>_<lang>_offline_error.log", arr[3] is "offline", so online is
                // false, and arr[4] is "error.log".
                files[i] = new LogFile(file, arr[0], arr[1], arr[2], "online".equals(arr[3]), arr[4]);
            }
        }
        return files;
    }

    private static void uploadData(Map<String, String> userInfo, File file, UploadCallback callback) {
        // The request is asynchronous, and exactly one of the two callback methods runs for each
        // request.
        HttpUtils.postFormFile(Constants.getUploadUrl(), userInfo, file, HttpUtils.TEXT, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                callback.onFail();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String resp = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(resp);
                    // A body without a "status" field throws JSONException and ends in onFail.
                    String status = jsonObject.getString("status");
                    // Only status "00000" counts as success. Any other status or body calls onFail.
                    if ("00000".equals(status)) {
                        callback.onSuccess();
                    } else {
                        callback.onFail();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFail();
                }
            }
        });
    }

    /**
     * These fields go with every request. userId is always empty and deviceId is the Android ID
     * for this app.
     */
    private static Map<String, String> getUserInfo(Context context, String appId) {
        Map<String, String> map = new HashMap<>();
        map.put("sdk", "android");
        map.put("version", "1.2.10.9");
        map.put("os", "Android " + Build.VERSION.RELEASE);
        map.put("appId", appId);
        map.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        map.put("userId", "");
        return map;
    }

    /**
     * 将同一appId的日志文件内容拼接起来写到一个新的upload_文件中
     *
     * @param online 是否为在线日志
     */
    private static void createNewLog(Context context, List<LogFile> input, boolean online) {
        // An empty input creates no upload_ file and removes no older ones.
        if (input.isEmpty()) return;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        String tag = "online";
        if (!online) tag = "offline";
        Map<String,List<LogFile>> map = new HashMap<>();
        for (LogFile file : input) {
            String appId = file.getAppId();
            if(map.containsKey(appId)) {
                map.get(appId).add(file);
            } else {
                ArrayList<LogFile> tmp = new ArrayList<>();
                tmp.add(file);
                map.put(appId, tmp);
            }
        }

        for (String appId : map.keySet()) {
            List<LogFile> list = map.get(appId);
            // Each appId gets one file dated today. Its langType comes from the first log of the
            // group only.
            String today = sdf.format(new Date());
            File file = new File(context.getExternalFilesDir(null), "upload_" + today + "_" + appId + "_" + list.get(0).getLangType() + "_" + tag + ".log");
            // The day logs are rebuilt into today's file, so an earlier upload_ file of this appId
            // (left by a failed upload) would send the same entries again.
            for (File old : context.getExternalFilesDir(null).listFiles()) {
                String[] arr = old.getName().split("_");
                // The name must split into exactly five parts, with the same appId and mode, and
                // must not be today's target.
                if (old.getName().startsWith("upload_") && arr.length == 5 && arr[2].equals(appId) && arr[4].equals(tag + ".log") && !old.equals(file)) old.delete();
            }
            try {
                // An existing target is rewritten by writeLog rather than appended to, so a second
                // run on the same day does not duplicate lines.
                if (!file.exists()) {
                    boolean success = file.createNewFile();
                    if (!success) {
                        // When the create fails, nothing is written for this appId and the loop
                        // continues.
                        Log.e("SoeLog", "upload.log 创建失败");
                    } else {
                        writeLog(list, file);
                    }
                } else {
                    writeLog(list, file);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void writeLog(List<LogFile> logs, File file) throws IOException{
        // FileWriter without the append flag truncates the file, so its content is exactly the
        // listed logs in order.
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        for (LogFile log : logs) {
            appendToFile(writer, log);
        }
        writer.flush();
        writer.close();
    }

    private static void appendToFile(BufferedWriter writer, LogFile file) {
        String line;
        // A source file that cannot be read is skipped with a printed trace. Lines copied before
        // an error stay in the output.
        try (BufferedReader reader = new BufferedReader(new FileReader(file.getFile()))) {
            while ((line = reader.readLine()) != null) {
                writer.write(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
