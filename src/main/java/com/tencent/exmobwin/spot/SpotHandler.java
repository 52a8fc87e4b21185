/*
 * Receives the messages the loaded spot plugin sends back to SpotModel: it logs the end of init,
 * stores the data Bundle in model.extras, or finishes the model's current activity.
 */
package com.tencent.exmobwin.spot;

import android.os.Handler;
import android.os.Message;

import com.tencent.exmobwin.core.TLog;

class SpotHandler extends Handler{
	
	final SpotModel model;
	SpotHandler(SpotModel model){
		this.model = model;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case SpotModel.MSG_INIT: // 初始化完成
			TLog.a("SpotModel", "initialized succeed!");
			break;
		case SpotModel.MSG_DATA: // 保存插件传回的数据
			model.extras = msg.getData();
			break;
		case SpotModel.MSG_FINISH: // 关闭页面
			if(model.activity != null)
				model.activity.finish();
			break;
		}
	}
}
