/*
 * Runnable that has PluginManager build a plugin-check request, encrypts it as UTF-8 JSON, clears
 * the request list and posts it as a mode-1 task whose callback is the manager. A null request
 * ends the run without sending.
 */
package com.tencent.exmobwin.core;

import java.util.ArrayList;

import org.json.JSONObject;

import com.tencent.exmobwin.http.ApnInfo;
import com.tencent.exmobwin.http.HttpTask;

class PluginCheckTask implements Runnable {
    private final ArrayList requests;

    final PluginManager manager;

    PluginCheckTask(PluginManager manager, ArrayList requests) {
        this.manager = manager;
        this.requests = requests;
    }

    @Override
    public void run() {
        try {
            JSONObject httpContent = manager.buildReport(requests);
            if (httpContent == null)
                return;

            TLog.log("PluginManager", "Check request: " + httpContent.toString());

            byte[] data = PluginCrypto.encrypt(httpContent.toString().getBytes("utf-8"));

            // Cleared only after the request is built and encrypted, so an exception before this
            // point keeps the requests.
            requests.clear();

            HttpTask httpTask = new HttpTask("http://adv.app.example/mobwin_plugin/update", true, 1, data, manager, null);
            httpTask.addHeader("Content-Type", "application/octet-stream");
            HttpTask.sendAsync(httpTask, ApnInfo.getNetType(manager.context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
