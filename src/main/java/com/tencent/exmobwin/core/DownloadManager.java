/*
 * Downloads plugin jar files over HTTP, resumes partial downloads with a Range header, checks each
 * finished file's MD5 and copies it into the plugin directory. startDownload sends a mode-2 task
 * whose response is written to disk by onResponse, and an incomplete transfer keeps its offset and
 * task so onNetworkChanged can resend it when the network returns. Each started type is added to
 * pendingTypes, and removeTask takes it out again after completion or failure. When pendingTypes
 * becomes empty, the registered plugins are reloaded and sendDownloadReport posts an encrypted
 * mode-3 summary of pluginInfos. The shared state is httpTasks, pluginInfos, the LOCK-guarded
 * pendingTypes and the static active flag, and destroy cancels every task and drops that state.
 */
package com.tencent.exmobwin.core;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

import com.tencent.exmobwin.download.DeviceInfo;
import com.tencent.exmobwin.download.DownloadDbService;
import com.tencent.exmobwin.download.DownloadInfo;
import com.tencent.exmobwin.http.ApnInfo;
import com.tencent.exmobwin.http.HttpCallback;
import com.tencent.exmobwin.http.HttpErrorException;
import com.tencent.exmobwin.http.HttpErrorListener;
import com.tencent.exmobwin.http.HttpNoContentException;
import com.tencent.exmobwin.http.HttpTask;
import com.tencent.exmobwin.util.FileUtil;

public class DownloadManager implements HttpCallback, HttpErrorListener {
    /**
     * Zero-length array used only as a monitor guarding every read and write of pendingTypes.
     */
    private static final byte LOCK[] = new byte[0];
    private static final String TAG = "DownloadManager";
    private static final int BUFFER_SIZE = 4096;
    public static final int STATUS_DOWNLOAD = 1;
    public static final int ERROR_STORAGE = 11;
    public static final int STATUS_IDLE = 0;
    public static final int ERROR_UNKNOWN = -1;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_DONE = 2;
    public static final int TYPE_REPORT = 3;
    public static final int RESULT_OK = 0;
    public static final int ERROR_NONE = -1;

    /**
     * 下载列表
     */
    private HashMap pluginInfos = null;
    /**
     * Types whose download has started but not yet ended. startDownload and the network-recovery
     * path both append, so a type can appear more than once, and each removeTask call removes just
     * one occurrence.
     */
    private List pendingTypes = null;
    /**
     * Map from plugin type to the PluginFile reloaded after all downloads end. The caller's map is
     * stored by reference, so destroy clears the caller's map as well.
     */
    private HashMap taskCallbacks = null;
    /**
     * httpTask 列表
     */
    private Map httpTasks = new ConcurrentHashMap();
    /**
     * Static, so it is shared by every instance. onNetworkChanged compares it with the new state
     * to act only on real transitions between available and lost.
     */
    private static boolean active = false;
    private DownloadDbService dbService = null;
    private Context context = null;
    private ApnInfo networkHelper = null;
    /**
     * Chooses external or internal storage for the download directory, the plugin directory and
     * the database.
     */
    private boolean externalStorage = true;

    public DownloadManager(Context context, boolean isExternal, HashMap taskCallbacks) {
        pendingTypes = new ArrayList();
        pluginInfos = new HashMap();
        this.context = context;
        externalStorage = isExternal;
        networkHelper = new ApnInfo(context);
        dbService = new DownloadDbService(context, isExternal);
        this.taskCallbacks = taskCallbacks;

        networkHelper.setListener(this);
        // Registered and started here, so onNetworkChanged may run any time after construction.
        networkHelper.start();
    }

    /**
     * 开始下载请求。
     * 
     * @param downloadInfo
     */
    public void startDownload(DownloadInfo downloadInfo) {
        if (downloadInfo == null)
            return;

        // Without a network the download is neither listed in pendingTypes nor stored in
        // httpTasks, so a later network recovery will not pick it up.
        if (!networkHelper.isNetworkAvailable()) {
            active = false;
            return;
        }

        active = true;
        downloadInfo.setStartTime(System.currentTimeMillis());
        int type = downloadInfo.getType();
        synchronized (LOCK) {
            if (pendingTypes != null) {
                // Recorded before sending, so the entry already exists when the asynchronous
                // callback reaches removeTask.
                pendingTypes.add(type);
            }
        }
        String url = downloadInfo.getUrl();

        // Mode 2 routes the response to the download branch of onResponse and onFailure.
        HttpTask download = new HttpTask(url, false, 2, null, downloadInfo, this, null);
        // Resumes from the saved offset. An offset of 1000 sends "bytes=1000-", and the server
        // returns bytes from 1000 onward.
        download.addHeader("RANGE", "bytes=" + downloadInfo.getOffset() + "-");
        download.addHeader("Content-Type", "application/octet-stream");
        // Keyed by type, so a second download of the same type replaces the earlier task.
        httpTasks.put(type, download);
        HttpTask.sendAsync(download, ApnInfo.getNetType(context));
        TLog.log(TAG, "Start download type: " + downloadInfo.getType() + " offset: " + downloadInfo.getOffset());
    }

    @Override
    public void onResponse(HttpResponse response, HttpTask httpTask) {
        try {
            switch (httpTask.mode) {
            case 2:
                // Set to the current time up front, so the end time written in the finally block
                // is valid even when no byte is read.
                long lastModifiedTime = System.currentTimeMillis();

                if (httpTask.cancelled)
                    throw new HttpErrorException();

                DownloadInfo downloadInfo = httpTask.downloadInfo;
                if (downloadInfo == null)
                    throw new HttpErrorException();

                int type = downloadInfo.getType();

                String path = FileUtil.getDownloadDir(context, externalStorage);
                InputStream inputStream = null;
                // Local copy of the status. Only the finally block writes it back into
                // downloadInfo.
                int downloadStatus = downloadInfo.getStatus();

                /*
                 * 首次下载时检查存储空间
                 */
                if (downloadStatus == STATUS_IDLE) {
                    // 没有Content-Length（如分块传输）时长度按0计，读完即完成
                    Header lengthHeader = response.getFirstHeader("Content-Length");
                    // Read only on the first attempt. A resumed attempt keeps the length stored
                    // then, because a range response reports only the remaining bytes.
                    int downloadLength = lengthHeader == null ? 0 : Integer.valueOf(lengthHeader.getValue());
                    if (!FileUtil.hasEnoughSpace(path, downloadLength)) {
                        TLog.log(TAG, "Path: " + path + " 存储空间不足！");
                        downloadStatus = STATUS_DONE;
                        throw new HttpErrorException();
                    }
                    downloadInfo.setLength(downloadLength);
                }

                int downloadOffset = downloadInfo.getOffset();
                // The plugin name comes from PluginNames by type, and the target file is that name
                // plus ".jar", joined to the directory with no separator added.
                String plugName = (String) PluginNames.names.get(downloadInfo.getType());
                String plugNameJar = plugName + ".jar";

                String localPath = path + plugNameJar;
                /*
                 * 保存文件
                 */
                File localFile = null;
                RandomAccessFile outputFile = null;
                byte[] buffer = new byte[BUFFER_SIZE];

                // Checked again before the body is opened, because a network loss may have flagged
                // the task after the first check.
                if (httpTask.cancelled)
                    throw new HttpErrorException();

                try {
                    inputStream = response.getEntity().getContent();
                    if (inputStream == null)
                        throw new HttpNoContentException();

                    /*
                     * 创建流
                     */
                    if (!FileUtil.prepareFile(localPath))
                        throw new HttpErrorException();

                    localFile = new File(localPath);
                    // "rws" writes content and metadata to storage synchronously on each write, so
                    // the offset saved later matches bytes actually on disk.
                    outputFile = new RandomAccessFile(localFile, "rws");
                    // A fresh download preallocates the full length. A resumed one keeps the
                    // existing file contents.
                    if (downloadOffset == 0)
                        outputFile.setLength(downloadInfo.getLength());

                    int count = -1;
                    // Seeking to the offset places resumed bytes directly after those already
                    // written.
                    outputFile.seek(downloadOffset);
                    // Once bytes start flowing, an interrupted download is saved with status 1, so
                    // the next response skips the space check and keeps the stored length.
                    downloadStatus = STATUS_DOWNLOAD;
                    while ((count = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        // Checked once per 4096-byte chunk. The throw goes through the finally
                        // block below, which still saves the progress made so far.
                        if (httpTask.cancelled)
                            throw new HttpErrorException();

                        outputFile.write(buffer, 0, count);

                        // Starting at offset 1000, reads of 4096 and 500 bytes leave the offset at
                        // 5596.
                        downloadOffset += count;
                        lastModifiedTime = System.currentTimeMillis();
                    }

                    TLog.log(TAG, "Adtype" + downloadInfo.getType() + " downloadTime: " + (lastModifiedTime - downloadInfo.getStartTime()) + " ms");

                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }

                    if (outputFile != null) {
                        outputFile.close();
                        outputFile = null;
                    }

                    /*
                     * 保存数据库（下载中断时也会执行）
                     */
                    downloadInfo.setName(plugName);
                    downloadInfo.setEndTime(lastModifiedTime);
                    downloadInfo.setOffset(downloadOffset);
                    // An incomplete file is saved with report code 3 and stays in httpTasks, and
                    // pendingTypes is not reduced, so only a resend or onFailure ends it. A
                    // missing Content-Length stores length 0, so any read counts as complete.
                    if (downloadOffset < downloadInfo.getLength()) {
                        downloadInfo.setStatus(downloadStatus);
                        downloadInfo.setReportCode(TYPE_REPORT);
                        savePlugin(downloadInfo);
                    } else {
                        /* ======== 以下代码移除任务 ======== */
                        int reportCode = RESULT_OK;
                        /*
                         * 移除下载任务对象
                         */
                        if (httpTasks.containsKey(type)) {
                            // Removed only on completion, so network recovery never resends a
                            // finished download.
                            httpTasks.remove(type);
                            TLog.log(TAG, "interruptHttpTasks remove type: " + type + " interruptHttpTasks size: " + httpTasks.size());
                        }

                        /*
                         * 校验插件文件的md5
                         */
                        String thisMd5 = FileUtil.getFileMd5(localFile);
                        // The comparison ignores case, and a null digest counts as a mismatch. A
                        // mismatch deletes the file, resets the status to idle and reports code 1.
                        if (thisMd5 == null || !thisMd5.equalsIgnoreCase(downloadInfo.getMd5())) {
                            TLog.log(TAG, "type: " + type + " thisMd5: " + thisMd5 + " md5: " + downloadInfo.getMd5());
                            reportCode = 1;
                            localFile.delete();
                            downloadStatus = STATUS_IDLE;
                        }

                        else {
                            /*
                             * 将插件文件复制到插件目录；复制失败时使用下载目录中的文件。
                             */
                            String pluginDir = FileUtil.getPluginDir(context, externalStorage);
                            String pluginJar = pluginDir + plugNameJar;
                            String jarPath = null;
                            // A result of 1 counts as a successful copy. Any other result keeps
                            // the file in the download directory and marks the status done.
                            int copyResult = FileUtil.copyFile(pluginJar, localPath);
                            if (copyResult == 1) {
                                jarPath = pluginJar;
                                downloadStatus = STATUS_IDLE;
                            } else {
                                jarPath = localPath;
                                downloadStatus = STATUS_DONE;
                            }
                            downloadInfo.setPath(jarPath);
                        }

                        downloadInfo.setStatus(downloadStatus);
                        downloadInfo.setReportCode(reportCode);
                        savePlugin(downloadInfo);

                        // 移除任务
                        removeTask(type);
                    }
                }

                break;

            case 3:
                // Report response. A null body or a failed decryption ends handling silently, and
                // the decoded JSON "code" is only logged.
                byte[] httpResponse = FileUtil.readStream(response.getEntity().getContent());
                if (httpResponse == null)
                    return;

                httpResponse = PluginCrypto.decrypt(httpResponse);
                if (httpResponse == null)
                    return;

                try {
                    String responseStr = new String(httpResponse, "utf-8");
                    JSONObject jObject = new JSONObject(responseStr);
                    int code = jObject.getInt("code");
                    switch (code) {
                    case 0:
                        TLog.log(TAG, "Download report succeed!");
                        break;

                    case -1:
                        TLog.log(TAG, "Download report failed!");
                        break;

                    default:
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
            }
        } catch (Throwable e) {
            // Any throwable from either branch, including checked IOExceptions from the streams,
            // reaches the caller unwrapped. The inner finally block has already saved download
            // progress.
            throw DownloadManager.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public void onFailure(int code, HttpTask httpTask) {
        if (httpTask == null) {
            TLog.log(TAG, "httpTask is null");
            return;
        }

        TLog.log(TAG, "errorCode: " + code);
        switch (httpTask.mode) {
        case 2:
            /*
             * 移除下载任务对象,设置状态
             */
            DownloadInfo downloadInfo = httpTask.downloadInfo;
            if (downloadInfo != null) {
                int type = httpTask.downloadInfo.getType();
                // Code -1 marks the failure in the next report.
                downloadInfo.setReportCode(ERROR_UNKNOWN);
                TLog.log(TAG, "dealhttperror type: " + downloadInfo.getType() + " offset:" + downloadInfo.getOffset() + " reportCode:" + downloadInfo.getReportCode());
                // Putting the task back keeps it available for onNetworkChanged to resend from the
                // saved offset.
                httpTasks.put(type, httpTask);
                if (pluginInfos != null) {
                    // Recorded directly in pluginInfos without going to the database, so the
                    // failure shows up in the report.
                    pluginInfos.put(type, downloadInfo);
                }
                removeTask(type);
            }
            break;

        case 3:
            TLog.log(TAG, "Download report failed!");
            break;

        default:
            break;
        }
    }

    /**
     * Caches the info by type, where the latest entry for a type wins, and persists it. After
     * destroy nulls pluginInfos, only the database write still happens.
     */
    public void savePlugin(DownloadInfo info) {
        if (pluginInfos != null) {
            pluginInfos.put(info.getType(), info);
        }

        if (dbService == null) {
            TLog.d(TAG, "dbService is null!!");
            return;
        }
        dbService.save(info);
    }

    /**
     * 移除正在运行的任务
     * 
     * @param type
     */
    private void removeTask(int type) {
        synchronized (LOCK) {
            if (pendingTypes != null) {
                // The Integer cast selects remove(Object), which removes the value. Without it,
                // remove(int) would treat the type as a list index.
                pendingTypes.remove((Integer) type);
                // Runs once the last pending type is removed. The plugin reload and the report
                // both run while LOCK is held.
                if (pendingTypes.isEmpty()) {
                    /* 通知重新加载插件 */
                    if (taskCallbacks != null) {
                        for (Integer i : (Set<Integer>) taskCallbacks.keySet()) {
                            // Key 0 is the baseline, which is never reloaded here.
                            if (i == 0) { // 跳过基线 type : 0
                                continue;
                            }
                            PluginFile pluginFile = (PluginFile) taskCallbacks.get(i);
                            pluginFile.load();
                        }
                    }
                    /* 下载完成上报日志 */
                    sendDownloadReport();
                }
            }
        }

    }

    public void sendDownloadReport() {
        // The lock is released before the checks below, so it is released even when no report is
        // sent.
        PluginManager.getInstance().releaseLock();
        if (!ApnInfo.networkEnabled) {
            TLog.log("sendDownloadReport", "network is disabled!");
            return;
        }

        // No report is sent when nothing was saved or failed in this session, or after destroy.
        if (pluginInfos == null || pluginInfos.isEmpty()) {
            return;
        }
        DeviceInfo deviceInfo = new DeviceInfo(context);
        JSONObject httpContent = new JSONObject();
        try {
            httpContent.put("basicVersion", PluginManager.getVersion());
            httpContent.put("uuid", deviceInfo.getUuid());
            httpContent.put("imei", deviceInfo.getImei());
            httpContent.put("netType", ApnInfo.getNetType(context));
            httpContent.put("mac", deviceInfo.getMac());
            JSONArray jsonArray = new JSONArray();
            // One entry per type in pluginInfos, holding its report code: 0 ok, 1 MD5 mismatch, 3
            // incomplete, -1 failure.
            for (DownloadInfo info : (Collection<DownloadInfo>) pluginInfos.values()) {
                JSONObject temp = new JSONObject();
                temp.put("code", info.getReportCode());
                temp.put("type", info.getType());
                temp.put("pluginVersion", info.getVersion());
                temp.put("pluginMd5", info.getMd5());
                temp.put("downUrl", info.getUrl());
                long downTime = info.getEndTime() - info.getStartTime();
                // Clamped so that an end time earlier than the start time, such as a download that
                // never recorded one, reports 0 instead of a negative duration.
                if (downTime < 0) {
                    downTime = 0;
                }

                temp.put("downTime", downTime);
                jsonArray.put(temp);
            }
            httpContent.put("plugins", jsonArray);

            TLog.log(TAG, "download request: " + httpContent.toString());
            byte[] data = PluginCrypto.encrypt(httpContent.toString().getBytes("utf-8"));

            // Mode 3 routes the reply to the report branch of onResponse. This call passes no
            // DownloadInfo.
            HttpTask httpTask = new HttpTask("http://adv.app.example/mobwin_plugin/packageDown", true, 3, data, this, null);
            httpTask.addHeader("Content-Type", "application/octet-stream");
            HttpTask.sendAsync(httpTask, ApnInfo.getNetType(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNetworkChanged(boolean isAvailable) {
        if (isAvailable) {
            /* 网络连接处理 */
            if (!active) {
                // Resends only when the previous state was inactive, so a repeated "available"
                // event does nothing.
                try {
                    if (httpTasks.isEmpty()) {
                        return;
                    }

                    for (Integer type : (Set<Integer>) httpTasks.keySet()) {
                        HttpTask httpTask = (HttpTask) httpTasks.get(type);
                        if (httpTask == null) {
                            // A null task or info returns from the whole method. That skips the
                            // remaining tasks and leaves active unchanged.
                            return;
                        }

                        DownloadInfo downloadInfo = httpTask.downloadInfo;
                        if (downloadInfo == null) {
                            return;
                        }

                        synchronized (LOCK) {
                            if (pendingTypes != null) {
                                pendingTypes.add(type);
                            }
                        }

                        // Clears the flag set on network loss and resets retries. The Range header
                        // uses the offset saved when the transfer was interrupted.
                        httpTask.cancelled = false;
                        httpTask.retryCount = 0;
                        httpTask.addHeader("RANGE", "bytes=" + downloadInfo.getOffset() + "-");
                        httpTask.addHeader("Content-Type", "application/octet-stream");
                        HttpTask.sendAsync(httpTask, ApnInfo.getNetType(context));
                        TLog.log(TAG, "continue download type:" + type + " name:" + downloadInfo.getName() + " offset: " + downloadInfo.getOffset());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            active = true;
        } else {
            /* 网络中断处理 */
            if (active) {
                // An empty map returns before active is cleared.
                if (httpTasks.isEmpty()) {
                    return;
                }

                for (Integer type : (Set<Integer>) httpTasks.keySet()) {
                    HttpTask httpTask = (HttpTask) httpTasks.get(type);
                    if (httpTask == null) {
                        return;
                    }
                    // Only flags the task. The running read loop in onResponse sees the flag,
                    // stops and saves its offset, and the task stays in httpTasks for resumption.
                    httpTask.cancelled = true;
                    DownloadInfo downloadInfo = httpTask.downloadInfo;
                    if (downloadInfo == null) {
                        return;
                    }
                    TLog.log(TAG, "interrupt download type:" + downloadInfo.getType() + " offset: " + downloadInfo.getOffset());
                }

            }
            active = false;
        }
    }

    public void destroy() {
        TLog.log(TAG, "Download manager destroy!");

        if (httpTasks != null) {
            // Iterating the ConcurrentHashMap key set tolerates concurrent removals by onResponse.
            for (Integer i : (Set<Integer>) httpTasks.keySet()) {
                HttpTask httpTask = (HttpTask) httpTasks.get(i);
                if (httpTask != null) {
                    httpTask.cancelled = true;
                }
            }
        }

        pluginInfos = null;
        synchronized (LOCK) {
            if (pendingTypes != null) {
                pendingTypes.clear();
                // Nulled under LOCK, so later startDownload and removeTask calls skip the list
                // instead of touching a cleared one.
                pendingTypes = null;
            }
        }
        if (taskCallbacks != null) {
            taskCallbacks.clear();
            taskCallbacks = null;
        }

        networkHelper.stop();
        context = null;
    }

    /**
     * 将受检异常原样抛给调用方
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // Generics are erased, so the cast does nothing at run time and the throwable is rethrown
        // as is. The RuntimeException return type only lets callers write "throw", because the
        // method never returns.
        throw (T) throwable;
    }

}
