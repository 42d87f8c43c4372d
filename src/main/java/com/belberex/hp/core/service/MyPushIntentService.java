/*
 * Receives Umeng push messages and shows a status-bar notification for them while the app is in
 * the background. onMessage parses the "body" extra into a UMessage and passes it to handlePush.
 * It then broadcasts accept_umeng_msg, the action SyncUserDataService.onStartCommand answers by
 * refreshing the unread count. showNotification decides from the message text's type whether
 * anything is shown at all.
 */
package com.belberex.hp.core.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.activity.MainActivity;
import com.belberex.hp.util.AppUtils;
import com.belberex.hp.util.Logger;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

/**
 * 友盟推送消息服务 接收服务端推送消息
 */
public class MyPushIntentService extends UmengBaseIntentService{

	private static final String TAG = MyPushIntentService.class.getName();

	@Override
	protected void onMessage(Context context, Intent intent) {
		super.onMessage(context, intent);
		try {
			String message = intent.getStringExtra("body");
			Log.e(TAG, "收到推送消息:" + message);
			UMessage msg = new UMessage(new JSONObject(message));
			handlePush(msg);
			sendBroadcast(new Intent("com.belberex.action.accept_umeng_msg"));
		} catch (Exception e) {
			// Any failure, such as a body that is not JSON, is logged and also skips the
			// broadcast, which comes after parsing.
			Logger.logThrowable(TAG, e);
		}
	}

	/**
	 * 处理推送过来的消息
	 * @param msg
	 */
	protected void handlePush(UMessage msg){
		// In the foreground nothing is shown, but the broadcast from onMessage still goes out.
		if(!AppUtils.isAppForeground(O2obApplication.getInstance())){
			//需要在通知栏显示消息
			Intent intent = new Intent(MyPushIntentService.this, MainActivity.class);
			this.showNotification(MyPushIntentService.this, msg, intent);
		}
	}

	public void showNotification(Context context, UMessage msg, Intent intent){
		String title = msg.title;
		String content = "";
		try {
			// msg.text must be a JSON object with a "type" string and a "content" field that
			// itself holds JSON text, hence the second parse.
			JSONObject jo = new JSONObject(msg.text);
			Logger.logError(TAG, jo.toString());
			String category = jo.getString("type");
			JSONObject json = new JSONObject(jo.getString("content"));
			if("feedPet".equals(category)){
				content = json.getString("deviceName");
			}else if("versionUpdate".equals(category)){
				content = json.getString("deviceName");
			}else if("versionUpdateFailure".equals(category)){
				content = json.getString("deviceName");
			}else if("otaUpdate".equals(category)){
				// optString yields "" instead of throwing when deviceName is absent, and "" then
				// suppresses the notification below.
				content = json.optString("deviceName");
			}else if("otaUpdateSuccess".equals(category)){
				content = json.getString("deviceName");
			}else if("otaUpdateFailure".equals(category)){
				content = json.getString("deviceName");
			}else if("foodSurplusLow".equals(category)){
				content = json.getString("deviceName");
			}else if("sharingDevice".equals(category)){
				content = json.getString("deviceName");
			}else if("properFeeding".equals(category)){
				content = json.getString("deviceName");
			}else if("overmuchFeeding".equals(category)){
				content = json.getString("deviceName");
			}
		} catch (Exception e) {
			Logger.logThrowable(TAG, e);
		}
		// content is used only as a gate: an unknown type, a missing field or a parse error leaves
		// it empty and nothing is posted. The layout shows the title, not content.
		if(content == null || "".equals(content))return;
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// create the notification
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setAutoCancel(true);
			Notification n = builder.build();
			n.icon = R.drawable.ic_launcher;

			// set the notification sound and vibration
			n.defaults |= Notification.DEFAULT_SOUND;
			n.defaults |= Notification.DEFAULT_VIBRATE;

			// Get the notification layout
			RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.notification_view);
			contentView.setImageViewResource(R.id.notification_large_icon, R.drawable.ic_launcher);
			contentView.setTextViewText(R.id.notification_title, title);

			n.contentView = contentView;

			// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
			// PendingIntent that opens MainActivity.
			PendingIntent contentIntent = PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.contentIntent = contentIntent;
			// Notifications that draw the same id replace one another instead of stacking.
			int notificationNum = AppUtils.randomInt(1000);
			nm.notify(notificationNum, n);

		} catch (Exception e) {
			Logger.logThrowable(TAG, e);
			// On a failure, every notification this app has posted is removed.
			nm.cancelAll();
		}
	}
}
