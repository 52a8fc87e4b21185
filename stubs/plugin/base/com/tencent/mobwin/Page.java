package com.tencent.mobwin;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in ad plugin, baseline jar (type 0): the plain page that the plugin's page classes put
 * into the SDK's host activity: the ad's text, a line naming the last host call that reached the
 * page, and a close control that sends message 3 to the SDK's handler.
 */
public class Page {

	public static final int MSG_CLOSE = 3;

	private final Activity activity;
	private final Handler handler;
	private final String text;
	private TextView status;
	public Runnable onClose;

	public Page(Activity activity, Handler handler, String text) {
		this.activity = activity;
		this.handler = handler;
		this.text = text;
	}

	public void show() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(label(activity, text));
		status = label(activity, "onCreate");
		layout.addView(status);
		Button close = new Button(activity);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onClose != null) onClose.run();
				handler.sendEmptyMessage(MSG_CLOSE);
			}
		});
		layout.addView(close);
		activity.setContentView(layout);
	}

	// Shows which host call reached the page last
	public void note(String call) {
		if (status != null) status.setText(call);
	}

	public static TextView label(android.content.Context context, String text) {
		TextView view = new TextView(context);
		view.setText(text);
		return view;
	}
}
