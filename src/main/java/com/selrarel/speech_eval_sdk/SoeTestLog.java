/*
 * Manages the SDK's log files. init keeps the context weakly and deletes dated log files that are
 * more than a day old. uploadLog moves every file from SoeLog's ws log directory into a sibling
 * new_soeWs-log directory, then posts each moved file with device and user fields to the save URL.
 * A file is deleted only when the server answers status "00000". Failed uploads stay in the new
 * directory, and the next uploadLog call lists that whole directory and sends them again.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SoeTestLog {

    /**
     * Weak, so this class does not keep the context alive; ref.get() can return null once the
     * context is collected.
     */
    private static WeakReference<Context> ref;
    public static final boolean LOG = false;
    /**
     * Only a weak reference to the context is kept. clearLog reads ref.get(), so init must run
     * first, while the context is still alive.
     */
    public static void init(Context context) {
        ref = new WeakReference<>(context);
        clearLog();
    }

    /**
     * Only names exactly 15 characters long are considered, and their first 8 characters are
     * parsed as yyyyMMdd. Age is counted in whole days from that date's midnight, so a file dated
     * two days back gives day 2 and is deleted, while yesterday's gives 1 and is kept. Names that
     * do not parse are skipped and left on disk.
     */
    private static void clearLog() {
        File dir = SoeLog.getLogDir(ref.get());
        File[] files = dir.listFiles((dir1, name) -> name.length() == 15);
        if (files == null) return;
        // 只解析文件名前 8 位的日期部分
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
       for (File file : files) {
            try {
                Date date = sdf.parse(file.getName().substring(0, 8));
                long day = ((new Date()).getTime() - date.getTime()) / 1000 / 3600 / 24;
                if (day > 1) {
                    file.delete();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public static void log(String name, String msg) {}

    /**
     * Builds a fresh map on each call, so the appId added per file in uploadLog never carries over
     * between uploads.
     */
    private static Map<String, String> getUserInfo(Context context, SpeechEval.Params params) {
        Map<String, String> map = new HashMap<>();
        map.put("sdk", "android");
        map.put("version", "1.2.10.9");
        map.put("os", "Android "+ android.os.Build.VERSION.RELEASE);
        map.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        map.put("userId", params.getUserId());
        return map;
    }

    // 文件夹里面所有文件拷贝到另一个文件路径下，拷贝完成后，删除以前的文件
    public static void copyFilesToNewDirectory(File sourceDirectory, File targetDirectory, Context context) throws IOException {
        // Target directory creation must come first, or every FileOutputStream below would fail.
        if (!targetDirectory.exists()) {
            // 目标文件夹不存在，先创建
            targetDirectory.mkdirs();
        }
        File[] sourceFiles = sourceDirectory.listFiles();
        if (sourceFiles != null) {
            // Each file is deleted only after its copy returns. An IOException stops the loop,
            // leaving that file and any later ones in the source directory.
            for (File file : sourceFiles) {
                File newFile = new File(targetDirectory, file.getName());
                copyFile(context, file, newFile);
                // 文件拷贝完成，删除原文件
                file.delete();
            }
        }
    }

    // 文件拷贝
    private static void copyFile(Context context, File sourceFile, File targetFile) throws IOException {
        // If the output file cannot be opened, the input stream is closed before the exception is
        // rethrown, so no handle is left open.
        FileInputStream inputStream = new FileInputStream(sourceFile);
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(targetFile);
        } catch (IOException e) {
            inputStream.close();
            throw e;
        }
        FileChannel inputChannel = inputStream.getChannel();
        FileChannel outputChannel = outputStream.getChannel();

        try {
            // Copies from offset 0 for the input's full size through the channels; the finally
            // block closes both streams and channels even when the transfer throws.
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
        } finally {
            inputStream.close();
            outputStream.close();
            inputChannel.close();
            outputChannel.close();
        }
    }

    // 以往的日志移到新目录后逐个上传，上传成功后删除该文件
    public static void uploadLog(Context context, SpeechEval.Params params, String appid) {
        // The new directory is a sibling of the ws log directory, so new files written during an
        // upload land in the old directory and are not touched by this pass.
        File sourcePath = SoeLog.getWsLogDir(context);
        File[] files = sourcePath.listFiles();
        File parentDir = sourcePath.getParentFile();// 获取原路径的父目录
        String newDir = "new_soeWs-log";// 拼接新路径
        File newPath = new File(parentDir, newDir);

        try {
            // 文件夹内之前文件移到别处
            copyFilesToNewDirectory(sourcePath, newPath,context);
            System.out.println("Files copied successfully!");
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        File[] movedFiles = newPath.listFiles();
        if (movedFiles != null && movedFiles.length > 0) {
            // Each file is posted asynchronously, and the loop does not wait for earlier uploads
            // to finish.
            for (File file : movedFiles) {
                Map<String, String> map = getUserInfo(context, params);
                map.put("appId", appid);
                HttpUtils.postFormFile(Constants.getSaveUrl(), map, file, HttpUtils.TEXT, new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        // Only a JSON reply whose status is exactly "00000" deletes the file; any
                        // other status, parse error or network failure leaves it for the next
                        // call.
                        String resp = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(resp);
                            String status = jsonObject.getString("status");
                            if ("00000".equals(status)) {
                                System.out.println("上传成功，删除文件");
                                file.delete();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            System.out.println("路径无文件，不上传");
        }
    }
}
