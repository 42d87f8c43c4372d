/*
 * Lists an account's push messages and keeps a local copy in step with the server. Opening calls
 * onRefresh, which sets refreshing, shows the stored messages and builds the list view; onResume
 * then sees refreshing and loads offset 0. Each successful load parses the batch into Message
 * objects, counts items of unknown type in skipped, replaces the list and store when refreshing or
 * appends otherwise, and saves the whole list. refreshing, skipped, hasMore and lastBatchSize are
 * shared between the load callbacks and reloadMessages, which picks the next offset. A tap marks a
 * message read and opens its details, and the checkbox sets the local push preference.
 */
package com.belberex.hp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.belberex.hp.O2obApplication;
import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.dbservice.MessageService;
import com.belberex.hp.SQLiteManager.greendao.model.Message;
import com.belberex.hp.adapter.MessageListViewAdapter;
import com.belberex.hp.core.AnalyticsManager;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.core.callback.ConfirmCallback;
import com.belberex.hp.core.http.HttpCallback;
import com.belberex.hp.core.http.HttpRequester;
import com.belberex.hp.core.prefs.PushSettings;
import com.belberex.hp.util.DateUtils;
import com.belberex.hp.util.DialogManager;
import com.belberex.hp.util.Logger;
import com.belberex.hp.util.O2obCacheManager;
import com.belberex.hp.util.ToastUtils;
import com.belberex.hp.view.RefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the account's push messages in a RefreshListView. It pages through
 * "pushmessage?method=load", mirrors the list into MessageService and lets the user switch the
 * "feed" push preference.
 */
public class ServiceMessageActivity extends NetworkBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener,
		RefreshListView.OnRefreshListener {
	private View backButton;
	private TextView titleName;
	private TextView editButton;
	/**
	 * Shows the push state; updateSwitch detaches this activity as listener while setting it, so
	 * only a user tap reaches onCheckedChanged.
	 */
	private CheckBox upSwitch;
	/**
	 * Null until initListView first runs; onRefresh checks this before starting a load.
	 */
	private RefreshListView listView;
	private MessageListViewAdapter adapter;
	/**
	 * Server start offset for the next load. It is 0 for a refresh; otherwise it equals
	 * messageList.size() plus skipped after each successful batch.
	 */
	private int nextStartIndex = 0;
	/**
	 * Received items of an unknown type since the last refresh. They are not listed but hold
	 * places in the server's list, so the next startIndex counts them.
	 */
	private int skipped = 0;
	/**
	 * Set by onRefresh and cleared only inside a successful load. While true, reloadMessages
	 * starts at 0 and the next successful batch replaces the list and the store instead of
	 * extending them.
	 */
	private boolean refreshing = false;
	/**
	 * Backs the adapter; onRefresh replaces this object, so code must read the field again rather
	 * than keep an old reference.
	 */
	private List<Message> messageList = new ArrayList<Message>();
	/**
	 * Length of the last received messages array, unknown types included; onLoadFinished compares
	 * it with 15.
	 */
	public int lastBatchSize = 15;
	private boolean isEditMode = false;
	/**
	 * False after an empty batch; passed to listView.onLoadComplete after every response that
	 * reaches onSuccess.
	 */
	private boolean hasMore = true;

	@Override
	public void onPageStart() {
		super.onPageStart();
		AnalyticsManager.getInstance().onPageStart(context, "ServiceMessageActivity2");
	}

	private void initListView() {
		listView = (RefreshListView) findViewById(R.id.mXListView);
		adapter = new MessageListViewAdapter(listView, messageList, this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setEmptyView(findViewById(R.id.ll_nomsg));
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// If a load ended in onError, refreshing is still true, so each resume retries from offset
		// 0.
		if (refreshing)
			reloadMessages();
	}

	/**
	 * A refresh restarts at offset 0; otherwise loading continues after what is listed and
	 * skipped. For example, 12 listed and 3 skipped messages give startIndex 15.
	 */
	public void reloadMessages() {
		if (refreshing) {
			nextStartIndex = 0;
		} else {
			nextStartIndex = messageList.size() + skipped;
		}

		loadMessages(nextStartIndex);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_button_left:
			closeActivity();
			break;
		case R.id.common_title_img_edit_text:
			// Clearing is offered only when something is listed; with an empty list a toast is
			// shown instead and no request is sent.
			if (messageList.size() > 0) {
				Map<String, String> dialogTexts = new HashMap<>();
				dialogTexts.put("title", context.getString(R.string.message_dialog_system_alert));
				dialogTexts.put("content", context.getString(R.string.clear_all_the_messages));
				DialogManager.showConfirmDialog(context, dialogTexts, true, new ConfirmCallback() {
					@Override
					public void onConfirm(boolean confirmed) {
						if (confirmed) {
							deleteAllMessages();
						}
					}
				});
			}else {
				ToastUtils.show(getResources().getString(R.string.deviceManager_msg));
				return;
			}
			break;
		default:
			break;
		}
	}

	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	private void deleteAllMessages() {		
		// Each id is followed by a comma, so two messages "a" and "b" give "a,b,"; the string goes
		// to the log.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < messageList.size(); i++) {
			sb.append(messageList.get(i).getMsg_id() + ",");
		}
		Logger.logError("ServiceMessageActivity2", "sb:" + sb.toString());

		Map<String, String> params = new HashMap<String, String>();
		params.put("username", Configuration.getO2OBUser().getUsername());
		HttpRequester.request("pushmessage?method=delete", params,
				new HttpCallback(context, context.getString(R.string.message_delete_msg)) {
					@Override
					public void onSuccess(JSONObject result) {
						try {
							// On status 0 each listed message is removed from the store, then the
							// list and skipped are reset; skipped must return to 0 so that the
							// next offset, size plus skipped, is 0 again.
							if (result.optInt("statusCode") == 0) {
								Logger.logError("ServiceMessageActivity2", "\u5220\u9664\u6210\u529f");
								ToastUtils.show(context.getString(R.string.Delete_the_success));
								for (int i = 0; i < messageList.size(); i++) {
									MessageService.getInstance().deleteMessage(messageList.get(i));
									Logger.logError(
											"ServiceMessageActivity2",
											"messageList\u603b\u6570" + messageList.size());
								}
								messageList.clear();
								skipped = 0;
							} else {
								Logger.logError("ServiceMessageActivity2", "\u5220\u9664\u5931\u8d25");
								ToastUtils.show(context.getString(R.string.Delete_the_failed));
							}
						} catch (Exception ex) {
							Logger.logThrowable("ServiceMessageActivity2", ex);
						} finally {
							// The adapter is notified on success, failure and exception alike, so
							// the view always matches messageList.
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onError(VolleyError error) {
						// Errors are only logged; the list and the store stay as they were.
						Logger.logThrowable("ServiceMessageActivity2", error);
					}
				});
	}

	/**
	 * startIndex is the server's offset. Only statusCode 0 changes the list, and onError only logs.
	 */
	public void loadMessages(int startIndex) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("username", account);
		params.put("startIndex", "" + startIndex);

		HttpRequester.request("pushmessage?method=load", params,
				new HttpCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						try {
							Logger.logError("ServiceMessageActivity2", result.toString());
							// optInt gives 0 when statusCode is absent, so such a response counts
							// as success; any other code leaves the list unchanged but still runs
							// the finally block.
							int statusCode = result.optInt("statusCode");
							if (statusCode == 0) {
								List<Message> subMessageList = new ArrayList<Message>();
								JSONArray messagesArray = result.optJSONArray("messages");
								// optJSONArray returns null when "messages" is missing; the
								// exception that follows is caught below, and the finally block
								// still runs.
								if (messagesArray.length() <= 0) {
									hasMore = false;
								}else {
									hasMore = true;
								}
								// Counts every received item, listed or not.
								lastBatchSize = messagesArray.length();
								for (int i = 0; i < messagesArray.length(); i++) {
									JSONObject item = messagesArray.getJSONObject(i);
									String readStatus = item.optString("status");
									String mid = item.optString("id");
									// creatTime is in milliseconds; the same formatted string
									// fills both the date and the full date.
									String creatTime = DateUtils.formatMillis(item.optLong("creatTime"), "yyyy-MM-dd HH:mm");
									String fromUser = item.optString("fromUser");
									// "text" holds JSON as a string, and its "content" is again a
									// string of JSON. getString throws when a key is missing,
									// which abandons the whole batch, because subMessageList is
									// merged only after the loop.
									JSONObject text = new JSONObject(item.getString("text"));
									String type = text.getString("type");
									JSONObject content = new JSONObject(text.getString("content"));
									String msg = content.optString("msg", "");
									Message message = new Message();
									message.setMsg_from_user(fromUser);
									// feedPet takes its details from a resource string, and a
									// missing deviceName throws.
									if ("feedPet".equals(type)) {
										String details = getResources().getString(R.string.feed_success);
										String name = content.getString("deviceName");
										message.setMsg_account(account);
										message.setMsg_date(creatTime);
										message.setMsg_full_date(creatTime);
										message.setMsg_read(readStatus);
										message.setMsg_details(details);
										message.setMsg_name(name);
										message.setMsg_id(mid);
										message.setMsg_type(type);
										subMessageList.add(message);
									} else if ("versionUpdate".equals(type)) {
										String name = content.optString("deviceName");
										String versionName = content.optString("versionName");
										message.setMsg_account(account);
										message.setMsg_date(creatTime);
										message.setMsg_full_date(creatTime);
										message.setMsg_read(readStatus);
										message.setMsg_details(msg + versionName);
										message.setMsg_name(name);
										message.setMsg_id(mid);
										message.setMsg_type(type);
										subMessageList.add(message);
									} else if ("versionUpdateFailure".equals(type)) {
										String name = content.optString("deviceName");
										String versionName = content.optString("versionName");
										message.setMsg_account(account);
										message.setMsg_date(creatTime);
										message.setMsg_full_date(creatTime);
										message.setMsg_read(readStatus);
										message.setMsg_details(msg);
										message.setMsg_name(name);
										message.setMsg_id(mid);
										message.setMsg_type(type);
										subMessageList.add(message);
									} else if ("otaUpdate".equals(type)) {
										String name = content.optString("deviceName");
										message.setMsg_account(account);
										message.setMsg_date(creatTime);
										message.setMsg_full_date(creatTime);
										message.setMsg_read(readStatus);
										message.setMsg_details(msg);
										message.setMsg_name(name);
										message.setMsg_id(mid);
										message.setMsg_type(type);
										subMessageList.add(message);
									} else if ("otaUpdateSuccess".equals(type)) {
										String name = content.optString("deviceName");
										message.setMsg_account(account);
										message.setMsg_date(creatTime);
										message.setMsg_full_date(creatTime);
										message.setMsg_read(readStatus);
										message.setMsg_details(msg);
										message.setMsg_name(name);
										message.setMsg_id(mid);
										message.setMsg_type(type);
										subMessageList.add(message);
									} else if ("otaUpdateFailure".equals(type)) {
										String name = content.optString("deviceName");
										message.setMsg_account(account);
										message.setMsg_date(creatTime);
										message.setMsg_full_date(creatTime);
										message.setMsg_read(readStatus);
										message.setMsg_details(msg);
										message.setMsg_name(name);
										message.setMsg_id(mid);
										message.setMsg_type(type);
										subMessageList.add(message);
									} else if ("foodSurplusLow".equals(type)) {
										String name = content.optString("deviceName");
										message.setMsg_account(account);
										message.setMsg_date(creatTime);
										message.setMsg_full_date(creatTime);
										message.setMsg_read(readStatus);
										message.setMsg_details(msg);
										message.setMsg_name(name);
										message.setMsg_id(mid);
										message.setMsg_type(type);
										subMessageList.add(message);
									} else if ("sharingDevice".equals(type)) {
										String name = content.optString("deviceName");
										String cuNickname = content.optString("cuNickname");
										message.setMsg_account(account);
										message.setMsg_date(creatTime);
										message.setMsg_full_date(creatTime);
										message.setMsg_read(readStatus);
										message.setMsg_details(msg);
										message.setMsg_name(name);
										message.setMsg_id(mid);
										message.setMsg_type(type);
										message.setMsg_sharing_user(cuNickname);
										subMessageList.add(message);
									} else if ("properFeeding".equals(type)) {
										String name = content.optString("deviceName");
										message.setMsg_account(account);
										message.setMsg_date(creatTime);
										message.setMsg_full_date(creatTime);
										message.setMsg_read(readStatus);
										message.setMsg_details(msg);
										message.setMsg_name(name);
										message.setMsg_id(mid);
										message.setMsg_type(type);
										subMessageList.add(message);
									} else if ("overmuchFeeding".equals(type)) {
										String name = content.optString("deviceName");
										message.setMsg_account(account);
										message.setMsg_date(creatTime);
										message.setMsg_full_date(creatTime);
										message.setMsg_read(readStatus);
										message.setMsg_details(msg);
										message.setMsg_name(name);
										message.setMsg_id(mid);
										message.setMsg_type(type);
										subMessageList.add(message);
									}else if ("acceptSharing".equals(type)) {
										String name = content.optString("deviceName");
										message.setMsg_account(account);
										message.setMsg_date(creatTime);
										message.setMsg_full_date(creatTime);
										message.setMsg_read(readStatus);
										message.setMsg_details(msg);
										message.setMsg_name(name);
										message.setMsg_id(mid);
										message.setMsg_type(type);
										subMessageList.add(message);
									}
								}
								
								// A refresh drops the shown list and the stored messages only once
								// a usable batch has arrived, so a failed refresh keeps the old
								// ones.
								if (refreshing) {
									messageList.clear();
									skipped = 0;
									refreshing = false;
									MessageService.getInstance().deleteAllMessage();
								}
								// Unknown types fill server places without being listed. For
								// example, 15 received with 12 kept adds 3.
								skipped += messagesArray.length() - subMessageList.size();

								for (int i = 0; i < subMessageList.size(); i++) {
									messageList.add(subMessageList.get(i));
									// After the loop this equals size plus skipped, the same value
									// reloadMessages computes.
									nextStartIndex = messageList.size() + skipped;
								}
								// The whole list is saved, not only the new batch.
								MessageService.getInstance().saveMessageLists(messageList);
							}
						} catch (Exception ex) {
							Logger.logThrowable("ServiceMessageActivity2", ex);
						} finally {
							// onLoadFinished may start another request before onLoadComplete is
							// called for this one.
							onLoadFinished();
							listView.onLoadComplete(hasMore);
						}
					}

					@Override
					public void onError(VolleyError error) {
						// Only logged: refreshing keeps its value and onLoadComplete is not
						// called.
						Logger.logThrowable("ServiceMessageActivity2", error);
					}
				});
	}

	/**
	 * Loads again when fewer than 15 are listed although the last batch held 15. For example,
	 * after a refresh that receives 15 with 3 of unknown type, 12 are listed and the next
	 * startIndex is 15.
	 */
	private void onLoadFinished() {
		adapter.notifyDataSetChanged();
		
		// A full batch of 15 that left fewer than 15 listed, for example 12 after skipping 3,
		// loads the next page from offset 15. An empty batch sets lastBatchSize to 0 and stops
		// this.
		if (messageList.size() < 15 && lastBatchSize == 15) {
			reloadMessages();
		}
	}

	@Override
	public void initViews() {
		// The layout must be set before any findViewById here or in initListView.
		setContentView(R.layout.information_main);
		backButton = findViewById(R.id.common_title_button_left);
		titleName = (TextView) findViewById(R.id.common_title_name);
		editButton = (TextView) findViewById(R.id.common_title_img_edit_text);
		editButton.setVisibility(View.VISIBLE);
		upSwitch = (CheckBox) findViewById(R.id.information_main_upSwitchBox);
		backButton.setVisibility(View.VISIBLE);
		titleName.setText(R.string.common_title_name1);
	}

	@Override
	public void loadSettings() {
		super.loadSettings();
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", Configuration.getO2OBUser().getUsername());

		// The server's "feed" value arrives later; until then the cached state from below is
		// shown.
		HttpRequester.request("userpreference?method=getPushMessage",
				params, new HttpCallback(){	
					@Override
					public void onSuccess(JSONObject result) {
						// A missing "feed" gives 0, which shows the switch off.
						int isOn = result.optInt("feed");
						PushSettings.setPushState(Configuration.getO2OBUser()
								.getUsername(), isOn);
						updateSwitch(isOn);
					}

					@Override
					public void onError(VolleyError error) {
						Logger.logThrowable("ServiceMessageActivity2", error);
					}
					
				});
		
		// The cached state is shown at once, then the click and change listeners are attached.
		updateSwitch(PushSettings.getPushState(account));		
		upSwitch.setOnCheckedChangeListener(this);
		backButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
	}

	private void updateSwitch(int state) {
		// Without removing the listener, setChecked would call onCheckedChanged and turn push on
		// or off again.
		upSwitch.setOnCheckedChangeListener(null);
		upSwitch.setChecked(state == 1);
		upSwitch.setOnCheckedChangeListener(this);
	}

	@Override
	public void onRefresh() {
		refreshing = true;
		// A pull finds the list built and loads the first page at once; on opening, onResume does.
		if (listView != null)
			reloadMessages();
		// The list is swapped for the stored copy, and initListView builds a new adapter on that
		// object; the old adapter was given the previous list. It is copied, since an empty query
		// result cannot be added to.
		messageList = new ArrayList<Message>(MessageService.getInstance().loadAllMessage(account));
		initListView();
	}

	/**
	 * On opening, the stored messages are listed at once and onResume then loads the first page,
	 * the same way as a pull-to-refresh.
	 */
	@Override
	public void loadData() {
		onRefresh();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Shows a fixed toast on every tap.
		ToastUtils.show("\u88ab\u70b9\u51fb\u4e86");
		
		// Positions run one ahead of messageList indexes, so position 1 is the first message. A
		// sharingDevice message does nothing beyond the toast.
		if (!messageList.get(position - 1).getMsg_type().equals("sharingDevice")) {
		
			Message message = messageList.get(position - 1);
			String content = message.getMsg_details();
		    String time = message.getMsg_full_date();
		    String msgId = message.getMsg_id();
		    String deviceId = message.getMsg_from_user();
		    // The message is marked read and, if it was unread, the cached unread count is lowered
		    // by one before the detail screen opens.
		    String user = Configuration.getO2OBUser().getUsername();
		    if ("0".equals(message.getMsg_read())) {
		    	// Only an unread message lowers the count, and it never goes below 0; a cached
		    	// count of 3 becomes 2.
		    	O2obCacheManager.cacheUnreadMessageInfo(user, Math.max(0, O2obCacheManager.getUnreadMessageAmount(user) - 1));
		    }
		    message.setMsg_read("1");
		    MessageService.getInstance().updateMessage(message);
		    adapter.notifyDataSetChanged();
		    // Announces the change with the refresh_unread_num action after the store is updated.
		    sendBroadcast(new Intent("com.belberex.action.refresh_unread_num"));
		    Intent intent = new Intent();
		    // The detail screen receives the details text, the full date, the id and the sender
		    // stored as msg_from_user.
		    intent.putExtra("action", "MessageDetail");
		    intent.putExtra("content", content);
		    intent.putExtra("time",time);
		    intent.putExtra("msgId",msgId);
		    intent.putExtra("deviceId",deviceId);
		    intent.setClass(context, MessageDetailActivity.class);
		    context.startActivity(intent);
		    context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	@Override
	public void onLoadMore() {
		// refreshing is normally false here, so loading continues at size plus skipped.
		reloadMessages();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Turns push on or off in the application and stores the new state for account; no request
		// is sent from here.
		if (isChecked) {
			O2obApplication.getInstance().turnOnPush();
			PushSettings.setPushState(account, 1);
		} else {
			O2obApplication.getInstance().turnOffPush();
			PushSettings.setPushState(account, 0);
		}
	}
}
