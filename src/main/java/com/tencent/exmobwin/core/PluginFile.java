/*
 * Base class for one loadable plugin type. It finds its own jar and the baseline jar (type 0) on
 * storage and records which directories to load them from. isPluginReady calls locateJar for both
 * types, filling the directory fields that getDefaultJarPath and getPluginJarPath join with the
 * PluginNames name. Subclasses implement load, which DownloadManager calls once every download has
 * settled.
 */
package com.tencent.exmobwin.core;

import android.content.Context;
import android.os.Build;

import java.io.File;

import com.tencent.exmobwin.util.FileUtil;

public abstract class PluginFile {
    public static final String DATA_DIR = "/Vendor/MobWIN_DATA/";
    /**
     * Also the key into PluginNames for this plugin's jar name.
     */
    public int type = -1;

    protected String pluginName = "";
    protected String pluginVersion = "";
    protected String pluginMd5 = "";

    /**
     * jar所在目录
     */
    protected String defaultDir = "";// 基线
    protected String pluginDir = "";

    /**
     * jar加载时使用的目录
     */
    protected String defaultFilesDir = "";
    protected String pluginFilesDir = "";

    public PluginFile(int type) {
        this.type = type;
    }

    public void onPrepare() {

    }

    /**
     * 所有下载任务完成后调用
     */
    public abstract void load();

    /**
     * 基线jar加载路径
     * 
     * @return 基线路径
     */
    protected String getDefaultJarPath() {
        return defaultDir + (String) PluginNames.names.get(0) + ".jar";
    }

    /**
     * 插件jar加载路径
     * 
     * @return 插件路径
     */

    protected String getPluginJarPath() {
        return pluginDir + (String) PluginNames.names.get(type) + ".jar";
    }

    /**
     * 检测基线jar和插件jar是否存在
     * 
     * @param context
     */
    public boolean isPluginReady(Context context) {
        if (context == null)
            return false;

        // The non-short-circuit & runs both lookups, so both directory pairs are filled even when
        // the baseline is missing.
        return (locateJar(0, context) & locateJar(type, context));
    }

    protected boolean locateJar(int type, Context context) {
        // Looks first in getPluginDir(context, true), then in getPluginDir(context, false). The
        // first one holding the jar sets the jar and load directories for the baseline (type 0) or
        // for this plugin.
        String plugName = (String) PluginNames.names.get(type);
        String plugNameJar = plugName + ".jar";

        String sdcard = null;
        String data = null;

        try {
            String dataPath = FileUtil.getPluginDir(context, true);
            if (dataPath != null && new File(dataPath, plugNameJar).exists()) {
                if (type == 0) {
                    defaultDir = dataPath;
                } else {
                    pluginDir = dataPath;
                }
                // On API 16 and above the load directory is the app's files directory plus
                // DATA_DIR; below that it is the jar's own directory.
                if (Build.VERSION.SDK_INT >= 16) {
                    data = context.getFilesDir().getAbsolutePath() + DATA_DIR;
                } else {
                    data = dataPath;
                }

                if (type == 0) {
                    defaultFilesDir = data;
                } else {
                    pluginFilesDir = data;
                }

                return true;
            }

            String sdcardPath = FileUtil.getPluginDir(context, false);
            if (sdcardPath == null)
                return false;

            if (!(new File(sdcardPath, plugNameJar).exists()))
                return false;

            sdcard = sdcardPath;
            // In this second location the jar directory and the load directory are the same.
            data = sdcardPath;
            if (type == 0) {
                defaultDir = sdcard;
                defaultFilesDir = data;
            } else {
                pluginDir = sdcard;
                pluginFilesDir = data;
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
