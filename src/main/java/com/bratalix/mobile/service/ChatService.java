/*
 * Keeps a logged-in user's chat link running as a sticky foreground Android service. A heartbeat
 * thread posts a keep-alive request every four minutes. A watchdog thread keeps a Paho MQTT client
 * connected and subscribed, and each two-part pushed payload starts a message sync for the rooms
 * it names. Sync replies are stored through DBAdapter and then lead to a chunk acknowledgement,
 * room lookups for unknown rooms, audio downloads and status-bar notices. Outgoing messages come
 * in through the bound IChatService stub and go through SendMessage, which uploads a file first
 * for types 2 and 3. Static flags shared by these threads stop duplicate loops and requests, and
 * doLogOutForMQTT with doLogout resets them when the login is lost.
 */
package com.bratalix.mobile.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.andruby.logutils.FLog;
import com.google.protobuf.ByteString;
import com.qiniu.auth.JSONObjectRet;
import com.qiniu.io.IO;
import com.qiniu.io.PutExtra;
import com.bratalix.mobile.LoginActivity;
import com.bratalix.mobile.MainActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.BratalixApp;
import com.bratalix.mobile.BratalixException;
import com.bratalix.mobile.BratalixNotLoginException;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.data.Clazz;
import com.bratalix.mobile.data.LoginUser;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.data.Message;
import com.bratalix.mobile.data.NoticeMessage;
import com.bratalix.mobile.data.Room;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.ui.ChatActivity;
import com.bratalix.mobile.ui.ContactActivity;
import com.bratalix.mobile.util.DownloadTask;
import com.bratalix.mobile.util.DownloadTaskListener;
import com.bratalix.mobile.util.PhoneUtils;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.SysConstants;
import com.bratalix.mobile.util.Utils;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

/**
 * The MQTT client, its options and the loop and request flags are static, so they outlive one
 * service instance and the static logout helpers can reach them. The Context, notification and
 * reflection fields belong to each instance.
 */
public class ChatService extends Service {
	private static final String LOG_TAG = ChatService.class.getSimpleName();

	/**
	 * Gives the hour of day as two digits, 00 to 23, which noticeMessage parses to an int for the
	 * quiet-hours test.
	 */
	public static final SimpleDateFormat HOUR_FORMAT = new SimpleDateFormat(
			"HH");

	/**
	 * Starts the service with no extras, so onStartCommand only makes sure the foreground notice,
	 * the MQTT pull and the heartbeat loop are running.
	 */
	public static void invoke(Context context) {
		Intent intent = new Intent(context, ChatService.class);
		context.startService(intent);
	}

	private Context mContext;
	private PushAgent mPushAgent;
	private BratalixApp mApp;
	/**
	 * Set true inside the thread that startPullClazzMemory starts, and set false by
	 * PullClassMemorys once its set of class ids is empty. A pull request that arrives in between
	 * is ignored.
	 */
	private boolean clazzPulling = false;
	/**
	 * Sent under the "cmd" extra. onStartCommand reads that extra with default 0, so intents
	 * without it pull no class members.
	 */
	public static final int CMD_GET_CLAZZ_MEMORY = 100;

	/**
	 * The list travels as a Serializable extra. onStartCommand reduces it to a set of room ids and
	 * fetches each room's details through RoomInfo.
	 */
	public static void updateRoomInfo(Context context,
			ArrayList<Room> roomList) {
		Intent intent = new Intent(context, ChatService.class);
		intent.putExtra("room_list", roomList);
		context.startService(intent);
	}

	/**
	 * Asks the running or newly started service to refresh the members of every class of type 0
	 * stored in the database.
	 */
	public static void pullClazzMemories(Context context) {
		Intent intent = new Intent(context, ChatService.class);
		intent.putExtra("cmd", CMD_GET_CLAZZ_MEMORY);
		context.startService(intent);
	}

	@Override
	public void onCreate() {
		// Runs once per service instance, before the first onStartCommand or onBind. The push
		// agent is therefore enabled, and DBAdapter.updateRetryStatusToFailed has run, before this
		// instance starts any SendMessage.
		mContext = this.getBaseContext();
		mPushAgent = PushAgent.getInstance(mContext);
		PushAgent.getInstance(mContext).onAppStart();
		mPushAgent.enable();
		mApp = (BratalixApp) getApplication();

		DBAdapter.instance(mContext).updateRetryStatusToFailed();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start request, so the reflective lookup and the foreground notice are
		// redone each time. The lookup only decides whether the compat wrappers use the reflective
		// call or their fallback.
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try {
			mStartForeground = ChatService.class.getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = ChatService.class.getMethod("stopForeground",
					mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
		}
		// Uses the older Notification constructor and setLatestEventInfo. Tapping the notice opens
		// MainActivity through a PendingIntent with request code 0.
		Notification notification = new Notification(R.drawable.logo,
				"Foreground Service Started.", System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(this, "Foreground Service",
				"Foreground Service Started.", pendingIntent);
		startForegroundCompat(FOREGROUND_NOTICE_ID, notification);

		// isPullRunning is static and is set true before the pull thread runs, so repeated start
		// requests start no further pull. It is cleared by a failed login check, by incomplete
		// subscription data or by doLogOutForMQTT.
		if (!isPullRunning) {
			startPullSubMessage(1);
		}
		// If a heartbeat thread is still inside its loop (isHeartWait), setting isHeartRunning
		// again keeps it alive rather than starting a second loop.
		if (!isHeartRunning && !isHeartWait) {
			startHeartMessage();
		} else {
			isHeartRunning = true;
			isHeartWait = true;
		}
		// After a START_STICKY restart the platform may pass a null intent. The loops above are
		// already started, so only the extras handling is skipped.
		if (intent != null) {
			int command = intent.getIntExtra("cmd", 0);
			if (CMD_GET_CLAZZ_MEMORY == command) {
				startPullClazzMemory();
			}
			// Unchecked cast of the Serializable extra. It is null when the caller was invoke or
			// pullClazzMemories, and an empty list is skipped as well.
			ArrayList<Room> roomList = (ArrayList<Room>) intent
					.getSerializableExtra("room_list");
			if (roomList != null && roomList.size() > 0) {
				FLog.i(LOG_TAG, "re room info list size = %d", roomList.size());
				// Duplicates collapse here: rooms 5, 5 and 7 give the set {5, 7}, and RoomInfo
				// sends two requests.
				HashSet<Long> roomSet = new HashSet<Long>();
				for (Room room : roomList) {
					roomSet.add(room.roomId);
				}
				new RoomInfo(roomSet).start();
			}
		}
		// START_STICKY goes to the base method's flags parameter. The base Service implementation
		// returns START_STICKY, or START_STICKY_COMPATIBILITY for very old targets, so the
		// platform recreates the service after killing it.
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	/**
	 * Reads the class table on a background thread and keeps only classes whose clazzType is 0. It
	 * hands their ids to PullClassMemorys, which requests them one at a time. An empty result
	 * clears clazzPulling at once through PullClassMemorys.start.
	 */
	private void startPullClazzMemory() {
		if (!clazzPulling) {
			new Thread() {
				public void run() {
					clazzPulling = true;
					HashSet<Integer> clazzSet = new HashSet<Integer>();
					List<Clazz> clazzList = DBAdapter.instance(mContext)
							.getAllClazzs();
					for (Clazz clazz : clazzList) {
						if (clazz.clazzType == 0) {
							clazzSet.add(clazz.clazzId);
						}
					}
					new PullClassMemorys(clazzSet).start();
				};
			}.start();
		}
	}

	/**
	 * True while a heartbeat thread is inside run, and false once its loop ends.
	 */
	private boolean isHeartWait = false;

	private void startHeartMessage() {
		isHeartRunning = true;
		FLog.i(LOG_TAG, "startHeartMessage...");

		new Thread(new Runnable() {

			@Override
			public void run() {
				isHeartWait = true;
				// Each pass while logged in sends one keep-alive unless a reply is still
				// outstanding, then sleeps 1000 * 60 * 4 = 240000 ms. When logged out, the flag is
				// cleared and the loop ends at the next test without sleeping. If doLogOutForMQTT
				// clears the flag, the loop ends after its current sleep.
				while (isHeartRunning) {
					if (PreManager.instance(mContext).isLogin()) {
						// The network test only logs. The keep-alive is sent either way, and a
						// failure reaches HeartMessageResponseListener.failedListener.
						if (!PhoneUtils.isNetworkAvailable(mContext)) {
							FLog.i(LOG_TAG, "心跳报文... 网络获取失败");
						}
						// 发送心跳
						if (!heartMessagePulling) {
							pullHeartMessages();
						}

						try {
							Thread.sleep(1000 * 60 * 4);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						// 未登录则停止心跳
						Log.i(LOG_TAG, "未登录");
						isHeartRunning = false;
					}
				}
				isHeartWait = false;
			}
		}).start();
	}

	/**
	 * 发送心跳报文
	 */
	private void pullHeartMessages() {
		// Posts an empty SNSPString to "keep-alive". The asynchronous client reports start, reply
		// and failure to HeartMessageResponseListener, which sets and clears heartMessagePulling.
		SNSP.SNSPString.Builder builder = SNSP.SNSPString
				.newBuilder();
		BrataLixAsyncClient client = new BrataLixAsyncClient(
				mContext,
				new HeartMessageResponseListener());
		Log.e(LOG_TAG, "pullHeartMessages start...");
		client.postData("keep-alive",
				builder.build());
	}

	/**
	 * The pull thread fills these from the current Memory, or from LoginUser when Memory lacks a
	 * channel, host or port. startRunnableMQTT and subRunnableMQTT later read them on other
	 * threads.
	 */
	private String subChannel;
	private String subServerHost;
	private String subServerPort;
	private String subUsername;
	private String subPassword;
	/**
	 * Static, so every instance and the static logout helpers share these flags. doLogOutForMQTT
	 * resets all four.
	 */
	protected static boolean isPullRunning = false;
	private static boolean messagePulling = false;
	private static boolean isHeartRunning = false;
	private static boolean heartMessagePulling = false;

	/**
	 * Only subtype 1 selects MQTT. Any other value does nothing and leaves isPullRunning
	 * unchanged.
	 */
	private void startPullSubMessage(int subtype) {
		if (subtype == 1) { // MQTT
			startPullSubMessageForMQTT();
		}
	}

	/**
	 * 建立消息订阅
	 */
	private void startPullSubMessageForMQTT() {
		FLog.i(LOG_TAG, "startPullSubMessage...");
		// Set before the worker thread starts, so a second onStartCommand that arrives during the
		// database reads starts no second pull.
		isPullRunning = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (PreManager.instance(mContext).isLogin()) {
					PhoneUtils.isNetworkAvailable(mContext);

					// The subscription settings come from the current Memory row. When its
					// channel, host or port is null or empty, all five values are replaced by
					// those of the LoginUser for the same memory id.
					Memory memory = DBAdapter.instance(mContext).getMemory(
							PreManager.instance(mContext).getCurrentMemoryId());
					subChannel = memory.subChannel;
					subServerHost = memory.subServerHost;
					subServerPort = memory.subServerPort;
					subUsername = memory.subUsername;
					subPassword = memory.subPassword;
					Log.i(LOG_TAG, "memory.subChannel = " + subChannel);
					Log.i(LOG_TAG, "memory.subServerHost = " + subServerHost);
					Log.i(LOG_TAG, "memory.subServerPort = " + subServerPort);
					Log.i(LOG_TAG, "memory.subUsername = " + subUsername);
					Log.i(LOG_TAG, "memory.subPassword = ******");
					// "".endsWith(subServerHost) is true only when subServerHost is empty, so it
					// matches the equals tests beside it. Username and password take no part in
					// this test.
					if (subChannel == null || "".equals(subChannel)
							|| subServerHost == null
							|| "".endsWith(subServerHost)
							|| subServerPort == null || "".equals(subServerPort)) {
						LoginUser loginUser = DBAdapter.instance(mContext)
								.getLoginUser(
										PreManager.instance(mContext)
												.getCurrentMemoryId());
						subChannel = loginUser.subChannel;
						subServerHost = loginUser.subServerHost;
						subServerPort = loginUser.subServerPort;
						subUsername = loginUser.subUsername;
						subPassword = loginUser.subPassword;
						Log.i(LOG_TAG, "loginUser.subChannel = " + subChannel);
						Log.i(LOG_TAG,
								"loginUser.subServerHost = " + subServerHost);
						Log.i(LOG_TAG,
								"loginUser.subServerPort = " + subServerPort);
						Log.i(LOG_TAG, "loginUser.subUsername = " + subUsername);
						Log.i(LOG_TAG, "loginUser.subPassword = ******");
					}
					// All five values must be non-empty before a subscription starts. Otherwise
					// the pull flag is cleared and the user is logged out, as when the login check
					// fails.
					if (subChannel != null && !"".equals(subChannel)
							&& subServerHost != null
							&& !"".endsWith(subServerHost)
							&& subServerPort != null
							&& !"".equals(subServerPort)
							&& subUsername != null && !"".equals(subUsername)
							&& subPassword != null && !"".equals(subPassword)) {
						try {
							// Follows the heartbeat pattern. If the watchdog is still looping
							// (isThreadWait), raising runnableIsRun again keeps that thread
							// instead of starting a second one.
							if (!runnableIsRun && !isThreadWait) {
								runnableIsRun = true;
								new Thread(runnableMQTT).start();
							} else {
								runnableIsRun = true;
								isThreadWait = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.i(LOG_TAG, "建立订阅时出现错误");
							// doLogoutPre disconnects MQTT and resets the static flags before
							// doLogout clears the stored login state and cancels the message
							// notices. Every logout path in this class calls the two in this
							// order.
							doLogoutPre(mContext);
							doLogout(mContext);
							return;
						}

					} else {
						Log.i(LOG_TAG, "订阅数据不完整，无法订阅");
						isPullRunning = false;
						doLogoutPre(mContext);
						doLogout(mContext);
						return;
					}
				} else {
					Log.i(LOG_TAG, "登陆判断失败");
					isPullRunning = false;
					doLogoutPre(mContext);
					doLogout(mContext);
					return;
				}
			}
		}).start();
	}

	/**
	 * True while startRunnableMQTT configures the client. connectSubForMQTT starts no new thread
	 * while it is set, and stopMQTT and doLogOutForMQTT also clear it.
	 */
	private static boolean isConnecting = false;
	/**
	 * Controls the watchdog loop in runnableMQTT. stopMQTT and doLogOutForMQTT clear it, which
	 * ends that loop after its current 30-second sleep.
	 */
	private static boolean runnableIsRun = false;

	/**
	 * 连接MQTT服务器
	 */
	public void connectSubForMQTT() {
		// isConnecting keeps connect threads from overlapping. It is cleared once the client is
		// configured, before subRunnableMQTT has finished connecting.
		if (!isConnecting) {
			new Thread(startRunnableMQTT).start();
		}
	}

	/**
	 * Created once and reused by every later connect. Its server address and client id stay those
	 * of its creation until a logout path disconnects it and sets it to null.
	 */
	private static MqttClient mqttClient;
	private static MqttConnectOptions options;

	private Runnable startRunnableMQTT = new Runnable() {

		@Override
		public void run() {
			isConnecting = true;
			Log.i(LOG_TAG, "startRunnableMQTT--连接线程startRunnable.run...");
			try {
				String server = subServerHost;
				String port = subServerPort;
				String addressString = "tcp://" + server + ":" + port;
				Log.i(LOG_TAG, "addressString = " + addressString);
				String uuid = "";
				uuid = PreManager.instance(mContext).getUUID(
						PreManager.instance(mContext).getCurrentMemoryId()
								+ "");
				// An empty stored id is replaced by the current time in milliseconds followed by
				// the memory id. For example, 1234567890123 and 42 give "123456789012342", and
				// that string is saved for later connects.
				if ("".equals(uuid)) {
					uuid = System.currentTimeMillis() + ""
							+ PreManager.instance(mContext)
									.getCurrentMemoryId();
					PreManager.instance(mContext).setUUID(uuid,
							PreManager.instance(mContext).getCurrentMemoryId()
									+ "");
				}
				Log.i(LOG_TAG, "uuid = " + uuid);

				// MQTT 3.1 limits client ids to 23 characters, so a longer id keeps its first 23.
				// The stored id stays whole and the same cut is made on every connect, so the
				// client id is the same each time.
				if (uuid.length() > 23) {
					uuid = uuid.substring(0, 23);
				}
				if (mqttClient == null) {
					mqttClient = new MqttClient(addressString, uuid,
							new MemoryPersistence());
				}
				Log.i(LOG_TAG, "1****************************");
				if (options == null) {
					options = new MqttConnectOptions();
				}
				// With a clean session the broker keeps no subscription between connects, which is
				// why subRunnableMQTT subscribes again after each connect. Paho reads the timeout
				// (10) and keep-alive (20) below in seconds.
				options.setCleanSession(true);
				options.setUserName(subUsername);
				options.setPassword(subPassword.toCharArray());
				// 设置超时时间
				options.setConnectionTimeout(10);
				// 设置会话心跳时间
				options.setKeepAliveInterval(20);

				// The callback is set again on each pass. connectionLost only prints, so
				// reconnecting is left to the runnableMQTT watchdog, which notices within 30
				// seconds.
				mqttClient.setCallback(new MqttCallback() {

					@Override
					public void connectionLost(Throwable cause) {
						System.out.println("connectionLost----------");
					}

					@Override
					public void deliveryComplete(IMqttDeliveryToken token) {
						System.out.println("deliveryComplete---------"
								+ token.isComplete());
					}

					@Override
					public void messageArrived(String topicName, MqttMessage message)
							throws Exception {
						System.out.println("messageArrived----------");
						Log.i(LOG_TAG, "订阅主题: " + topicName);
						Log.i(LOG_TAG, "消息数据: " + new String(message.getPayload()));
						Log.i(LOG_TAG, "消息级别(0,1,2): " + message.getQos());
						Log.i(LOG_TAG,
								"是否是实时发送的消息(false=实时，true=服务器上保留的最后消息): " + message.isRetained());
						// Decodes the payload with the platform charset and splits it on ':'. Only
						// exactly two parts start a sync: "x:12,34" passes "12,34" as the room
						// ids. "a:b:c", "a:" (trailing empty parts are dropped) and a payload
						// without a colon are ignored.
						String msg = new String(message.getPayload());
						String[] cmds = msg.split(":");
						if (cmds.length == 2) {
							// A push that arrives while messagePulling is set is dropped, not
							// queued.
							if (!messagePulling) {
								pullMessagesByRoomIds(cmds[1]);
							}
						}
					}
				});
				Log.i(LOG_TAG, "2****************************");
				// 订阅消息
				new Thread(subRunnableMQTT).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Also reached after an exception, because the catch only logs. The watchdog's next
			// check retries a failed pass.
			isConnecting = false;
		}
	};

	/**
	 * Connects with the shared options, which can block up to the 10-second connection timeout. It
	 * then subscribes to the one channel at QoS 0, which delivers at most once. A failure is only
	 * logged, and the watchdog reconnects on its next pass.
	 */
	private Runnable subRunnableMQTT = new Runnable() {

		@Override
		public void run() {
			Log.i(LOG_TAG, "subRannableMQTT--订阅线程--subRannable...");
			try {
				// 连接
				mqttClient.connect(options);
				Log.i(LOG_TAG, "3****************************");
				int[] qos = { 0 };
				String[] topics = { subChannel };
				// 订阅
				mqttClient.subscribe(topics, qos);
				Log.i(LOG_TAG, "4****************************");
			} catch (Exception e) {
				Log.i(LOG_TAG, "connect/subscribe 阻塞线程异常");
				e.printStackTrace();
			}
		}
	};

	/**
	 * True while a runnableMQTT thread is inside run. The pull thread reads it together with
	 * runnableIsRun so it does not start a second watchdog.
	 */
	private boolean isThreadWait = false;
	/**
	 * Every 30 seconds it starts a connect when the client is null, is disconnected, or
	 * isConnected throws. The counter i only feeds the log. The loop ends once runnableIsRun is
	 * cleared, after at most one more sleep.
	 */
	private Runnable runnableMQTT = new Runnable() {
		int i = 0;

		@Override
		public void run() {
			isThreadWait = true;
			Log.i(LOG_TAG, "runnableMQTT--守候线程：runnable.run...");
			while (runnableIsRun) {
				if (mqttClient != null) {
					try {
						Log.i(LOG_TAG, "mqttClient.isConnected = "
								+ mqttClient.isConnected());
						if (!mqttClient.isConnected()) {
							connectSubForMQTT();
						}
					} catch (Exception e) {
						Log.i(LOG_TAG, "runnable--发送验证报文异常");
						connectSubForMQTT();
					}
				} else {
					connectSubForMQTT();
				}
				try {
					Thread.sleep(1000 * 30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				i++;
				Log.i(LOG_TAG, "守候线程循环次数 = " + i);
			}
			isThreadWait = false;
		}
	};

	/**
	 * Binding returns the IChatService stub. A chat screen uses it to register its callback and to
	 * ask for a stored message to be sent.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mUploadService;
	}

	private void pullMessagesByRoomIds(String roomIds) {
		// messagePulling is set here and cleared in finally as soon as postData returns.
		// MessageSyncResponseListener.startListener sets it again while the reply is outstanding.
		// MessageSyncChunkResponseListener, or any failedListener, clears it.
		messagePulling = true;
		try {
			SNSP.SNSPString.Builder builder = SNSP.SNSPString
					.newBuilder();
			Log.i(LOG_TAG, "pullMessages3 start...");
			builder.setValue(roomIds);
			BrataLixAsyncClient client = new BrataLixAsyncClient(
					mContext,
					new MessageSyncResponseListener());
			// MessageSyncResponseListener reads the reply as SNSPMessages. An exception thrown
			// while building or posting the request logs the user out.
			client.postData("sync-messages-by-conversation-ids",
					builder.build());
		} catch (Exception e) {
			e.printStackTrace();
			doLogoutPre(mContext);
			doLogout(mContext);
			return;
		} finally {
			messagePulling = false;
		}
	}

	/**
	 * Acknowledges the sync chunks named in a sync reply by posting their ids as an SNSPLongList
	 * to "messages-sync-chunk-ack". MessageSyncResponseListener calls it after every reply it
	 * handles, including one with no messages.
	 */
	private void pullSyncChunkMessage(SNSP.SNSPMessages messages) {
		try {
			Log.e(LOG_TAG, "pullSyncChunkMessage start...");
			Log.e(LOG_TAG,
					"返回的list集合的size---messages.getSyncChunkIdList().size() = "
							+ messages.getSyncChunkIdList().size());
			SNSP.SNSPLongList.Builder builder = SNSP.SNSPLongList
					.newBuilder();
			builder.addAllValues(messages
					.getSyncChunkIdList());
			BrataLixAsyncClient client = new BrataLixAsyncClient(
					mContext,
					new MessageSyncChunkResponseListener());
			client.postData("messages-sync-chunk-ack",
					builder.build());
		} catch (Exception e) {
			e.printStackTrace();
			doLogoutPre(mContext);
			doLogout(mContext);
			return;
		} finally {
			messagePulling = false;
		}
	}

	/**
	 * Builds one status-bar notice from the unread counts per room, subject to the do-not-disturb
	 * mode. It is posted under NEW_MESSAGE_NOTICE_ID, so each notice replaces the one before, and
	 * an empty list posts nothing.
	 */
	private void noticeMessage() {
		ArrayList<NoticeMessage> noticeMessageList = DBAdapter.instance(
				mContext).getNoticeMessage(mContext);
		FLog.i(LOG_TAG, "notice message room size = %d",
				noticeMessageList.size());

		int disturb = PreManager.instance(mContext).getMsgDisturb();
		switch (disturb) {
		case 12:
			Date date = new Date(System.currentTimeMillis());
			int hour = Integer.parseInt(HOUR_FORMAT.format(date));
			// HOUR_FORMAT gives the hour of day, 0 to 23. Mode 12 stays silent from 20:00 to
			// 07:59, so hour 21 or 3 returns here and hour 8 or 19 notifies. Mode 24 never
			// notifies, and any other value always does.
			if (20 <= hour || hour < 8) {
				return;
			}
			break;
		case 24:
			return;
		default:
			break;
		}

		if (noticeMessageList.size() > 0) {
			NotificationManager mNotificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence tickerText = getString(R.string.notice_title);
			long when = System.currentTimeMillis();
			Notification notification = new Notification(R.drawable.logo,
					tickerText, when);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// Sound and vibration follow the user's remind settings. The vibrate pattern {0, 200}
			// means no delay, then 200 ms on.
			if (PreManager.instance(mContext).getMsgVoiceRemind()) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			if (PreManager.instance(mContext).getMsgShakeRemind()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				long[] vibrate = new long[] { 0, 200 };
				notification.vibrate = vibrate;
			}

			Intent intent = null;
			CharSequence contentTitle = null, contentText = null;
			// With several rooms the counts are summed, leaving out the room open in the chat
			// screen. Room A with 3 and room B with 2, while B is open, give 3. The notice opens
			// MainActivity on tab 0.
			if (noticeMessageList.size() != 1) {
				int messageCount = 0;
				for (NoticeMessage noticeMsg : noticeMessageList) {
					if (noticeMsg.roomId != PreManager.instance(mContext)
							.getChatRoomId()) {
						messageCount += noticeMsg.messageCount;
					}
				}
				FLog.i(LOG_TAG, "notice message count = %d", messageCount);
				contentTitle = getString(R.string.notice_title);
				contentText = String.format(
						getString(R.string.notice_msg_many), messageCount);
				intent = new Intent(mContext, MainActivity.class);
				intent.putExtra("tab_index", 0);
				sendBroadcast(new Intent("action_new_message_hint"));
			} else {
				// A single room that is already open in the chat screen gets no notice and no
				// broadcast. The phone only vibrates 400 ms, pauses 200 ms and vibrates 400 ms
				// again; repeat index -1 plays the pattern once.
				NoticeMessage noticeMessage = noticeMessageList.get(0);
				if (noticeMessage.roomId == PreManager.instance(mContext)
						.getChatRoomId()) {
					if (PreManager.instance(mContext).getMsgShakeRemind()) {
						Vibrator mVibrator = (Vibrator) getApplication()
								.getSystemService(
										Service.VIBRATOR_SERVICE);
						long[] vibrate = new long[] { 0, 400, 200, 400 };
						mVibrator.vibrate(vibrate, -1);
					}
					return;
				}
				contentTitle = getString(R.string.notice_title);
				contentText = String.format(
						getString(R.string.notice_msg_one),
						noticeMessage.roomName, noticeMessage.messageCount);
				// Otherwise the notice opens that room's chat directly, clearing the task so the
				// screen starts fresh with the room and member ids as extras.
				intent = new Intent(mContext, ChatActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("room_id",
						noticeMessage.roomId);
				intent.putExtra("accept_memroy_id",
						noticeMessage.acceptMemoryId);
				intent.putExtra("from", true);
				FLog.i(LOG_TAG,
						"notice message room id = %d,acceptMemoryId = %d",
						noticeMessage.roomId, noticeMessage.acceptMemoryId);
				sendBroadcast(new Intent("action_new_message_hint"));
			}
			// Keeping the low 28 bits of the time gives a non-negative int, at most 268435455,
			// used as the PendingIntent request code. A different code for each notice keeps each
			// PendingIntent's extras separate instead of reusing an earlier one.
			int id = (int) (System.currentTimeMillis() & 0xfffffffL);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext,
					id, intent, 0);
			notification.setLatestEventInfo(mContext, contentTitle,
					contentText, contentIntent);
			mNotificationManager.notify(NEW_MESSAGE_NOTICE_ID, notification);
		}
	}

	/**
	 * Fixed ids let a later notice replace an earlier one of the same kind and let the static
	 * cancel methods remove them.
	 */
	public final static int NEW_MESSAGE_NOTICE_ID = 2000;
	public final static int NEW_NOTIFY_NOTICE_ID = 1999;
	// startForeground takes no id 0 (that id leaves the foreground)
	private final static int FOREGROUND_NOTICE_ID = 1998;

	/**
	 * Static, so screens can clear the message notice without a service reference. doLogout calls
	 * it too.
	 */
	public static void cancelNewMessageNotification(Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NEW_MESSAGE_NOTICE_ID);
	}
	
	public static void cancelNewNotifyNotification(Context context){
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NEW_NOTIFY_NOTICE_ID);
	}

	/**
	 * Posts the count of unread notices under NEW_NOTIFY_NOTICE_ID, opening MainActivity on tab 2,
	 * and then sends three refresh broadcasts. Unlike noticeMessage, it applies no do-not-disturb
	 * mode.
	 */
	private void notifyNotice() {
		List<Message> noticeMessageList = DBAdapter.instance(mContext)
				.getNoticeUnReadList(mContext, 0);
		if (noticeMessageList.size() > 0) {
			NotificationManager notificationmanager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence tickerText = getString(R.string.notify_title);
			long when = System.currentTimeMillis();
			Notification notification = new Notification(R.drawable.logo,
					tickerText, when);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			if (PreManager.instance(mContext).getMsgVoiceRemind()) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			if (PreManager.instance(mContext).getMsgShakeRemind()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				long[] vibrate = new long[] { 0, 200 };
				notification.vibrate = vibrate;
			}

			Intent intent = null;
			CharSequence contentTitle = null, contentText = null;

			// The count is the list size, so five unread notices give 5 in the notice text.
			int messageCount = noticeMessageList.size();
			contentTitle = getString(R.string.notify_title);
			contentText = String.format(
					getString(R.string.notice_notify_many), messageCount);
			intent = new Intent(mContext, MainActivity.class);
			intent.putExtra("tab_index", 2);
			sendBroadcast(new Intent("action_new_message_hint"));
			int id = (int) (System.currentTimeMillis() & 0xfffffffL);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext,
					id, intent, 0);
			notification.setLatestEventInfo(mContext, contentTitle,
					contentText, contentIntent);

			notificationmanager.notify(NEW_NOTIFY_NOTICE_ID, notification);
			
			
			Intent notify_list = new Intent();
			notify_list
					.setAction("update_new_notify_list");
			mContext.sendBroadcast(notify_list);
			Intent notify_count = new Intent();
			notify_count
					.setAction("update_new_notify_count");
			mContext.sendBroadcast(notify_count);
			Intent mainTab = new Intent();
			mainTab.setAction("update_new_notify_count2");
			mContext.sendBroadcast(mainTab);
		}
	}

	/**
	 * With isKeyOff true, logout_title is used for ticker and title. With false, logout_old_title
	 * is used for both, and the text is logout_msg either way. The notice only plays the default
	 * sound, opens LoginActivity with a "log_out" extra, and is followed by the "action_logout_t"
	 * broadcast.
	 */
	private void noticeLogout(boolean isKeyOff) {
		FLog.i(LOG_TAG, "notice logout");
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence tickerText = getString(R.string.logout_title);
		if (!isKeyOff) {
			tickerText = getString(R.string.logout_old_title) ;
		}
		long when = System.currentTimeMillis();
		Notification notification = new Notification(R.drawable.logo,
				tickerText, when);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND;

		Intent intent = null;
		CharSequence contentTitle = null, contentText = null;

		contentTitle = getString(R.string.logout_title);
		contentText = getString(R.string.logout_msg);
		if (!isKeyOff) {
			contentTitle = getString(R.string.logout_old_title) ;
		}
		intent = new Intent(mContext, LoginActivity.class);
		intent.putExtra("log_out", "log_out");

		PendingIntent contentIntent = PendingIntent.getActivity(
				getBaseContext(), 0, intent, 0);
		notification.setLatestEventInfo(mContext, contentTitle, contentText,
				contentIntent);
		mNotificationManager.notify(LOGOUT_NOTICE_ID, notification);
		
		sendBroadcast(new Intent("action_logout_t"));
	}

	private static final int LOGOUT_NOTICE_ID = 2001;
	
	public static void cancelLogoutNotification(Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(LOGOUT_NOTICE_ID);
	}
	
	/**
	 * 应用退出前处理，如注销MQTT等
	 * 
	 * @param context
	 */
	public static void doLogoutPre(Context context) {
		doLogOutForMQTT(context);
	}
	
	/**
	 * This clears only the pull, connect and watch flags. Unlike doLogOutForMQTT, it keeps
	 * options, isPullRunning and the heartbeat flags.
	 */
	public void stopMQTT(Context context){
		Memory memory = DBAdapter.instance(context)
				.getMemory(PreManager.instance(context).getCurrentMemoryId());
		String subChannel = memory.subChannel;
		Log.i(LOG_TAG, "doLogOutForMQTT--logOut----memory.subChannel = "
				+ subChannel);
		if (subChannel == null || "".equals(subChannel)) {
			LoginUser loginUser = DBAdapter.instance(context)
					.getLoginUser(
							PreManager.instance(context).getCurrentMemoryId());
			subChannel = loginUser.subChannel;
			Log.i(LOG_TAG,
					"doLogOutForMQTT--logOut----loginUser.subChannel = "
							+ subChannel);
		}

		// The client is unsubscribed, disconnected and set to null only when it exists, is
		// connected and a channel is known. Otherwise it stays for the next connect, and the flags
		// below are cleared either way.
		if (mqttClient != null) {
			if (mqttClient.isConnected()) {
				if (subChannel != null && !"".equals(subChannel)) {
					Log.i(LOG_TAG, "释放mqttClient...");
					try {
						mqttClient.unsubscribe(new String[] { subChannel });
						mqttClient.disconnect();
						mqttClient = null;
					} catch (MqttException e) {
						Log.e(LOG_TAG, "unsubscribe/disconnect出错");
						e.printStackTrace();
					}
				}
			}
		}

		messagePulling = false;
		isConnecting = false;
		runnableIsRun = false;
	}
	
	/**
	 * MQTT注销
	 * 
	 * @param context
	 */
	public static void doLogOutForMQTT(Context context) {
		Memory memory = DBAdapter.instance(context)
				.getMemory(PreManager.instance(context).getCurrentMemoryId());
		if (memory != null) {
			String subChannel = memory.subChannel;
			Log.i(LOG_TAG, "doLogOutForMQTT--logOut----memory.subChannel = "
					+ subChannel);
			if (subChannel == null || "".equals(subChannel)) {
				LoginUser loginUser = DBAdapter
						.instance(context)
						.getLoginUser(
								PreManager.instance(context)
										.getCurrentMemoryId());
				subChannel = loginUser.subChannel;
				Log.i(LOG_TAG,
						"doLogOutForMQTT--logOut----loginUser.subChannel = "
								+ subChannel);
			}

			if (mqttClient != null) {
				if (mqttClient.isConnected()) {
					if (subChannel != null && !"".equals(subChannel)) {
						Log.i(LOG_TAG, "释放mqttClient...");
						try {
							mqttClient.unsubscribe(new String[] { subChannel });
							mqttClient.disconnect();
							// With options null, the next connect builds a new MqttConnectOptions.
							mqttClient = null;
							if (options != null) {
								options = null;
							}
						} catch (MqttException e) {
							Log.e(LOG_TAG, "unsubscribe/disconnect出错");
							e.printStackTrace();
						}
					}
				}
			}
			isPullRunning = false;
			messagePulling = false;
			isConnecting = false;
			runnableIsRun = false;
			isHeartRunning = false;
			heartMessagePulling = false;
			
		}
	}

	/**
	 * 应用注销动作
	 * 
	 * @param context
	 */
	public static void doLogout(Context context) {
		PreManager.instance(context).saveAutoLogin(false);
		PreManager.instance(context).setLogin(false);
		PreManager.instance(context).setMyclazz(-1);
		PreManager.instance(context).setPermission(-1);
		MainActivity.mIsParent = true;
		ContactActivity.needRefresh = true;

		LoginUser user = DBAdapter.instance(context).getLoginUser(
				PreManager.instance(context).getCurrentMemoryId());
		if (user != null) {
			PreManager.instance(context).saveType(user.loginName,
					SNSP.SNSPRelativeType.kSelf.getNumber());
		}
		cancelNewMessageNotification(context);
		cancelNewNotifyNotification(context);
	}

	@Override
	public void onDestroy() {
		stopForegroundCompat(FOREGROUND_NOTICE_ID);
		Log.i(LOG_TAG, "销毁service...");
		Intent intent = new Intent(this, ChatService.class); // 重启自己
		PendingIntent sender = PendingIntent.getService(this, 0, intent,
				intent.getFlags());
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		long interval = 1000 * 5;
		am.set(AlarmManager.RTC, System.currentTimeMillis() + interval,
				sender);
		super.onDestroy();
	}

	/**
	 * Binder calls run on the binder thread pool. setUploadActivity keeps the callback for
	 * progress and refresh calls, and sendMsg loads the stored message by id and starts its send
	 * pipeline.
	 */
	private IChatService.Stub mUploadService = new IChatService.Stub() {

		@Override
		public void setUploadActivity(IChatActivity activity)
				throws RemoteException {
			mChatActivity = activity;
		}

		@Override
		public void sendMsg(int msgId) throws RemoteException {
			Message msg = DBAdapter.instance(ChatService.this).getMessage(msgId);
			new SendMessage(msg).start();
		}
	};
	/**
	 * Callback into the bound chat screen. Uses test it for null first, and RemoteExceptions from
	 * it are only logged.
	 */
	private IChatActivity mChatActivity;
	/**
	 * Created while the service is constructed on the main thread, so it posts to the main looper.
	 * SendMessage.retry schedules its delayed tries here.
	 */
	Handler handler = new Handler();

	/**
	 * On any message it shows the logout toast and opens LoginActivity. FLAG_ACTIVITY_NEW_TASK is
	 * needed to start an activity from a service.
	 */
	Handler startLoginHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Toast.makeText(mContext, R.string.logout_msg, Toast.LENGTH_SHORT)
					.show();
			Intent intent = new Intent(mContext, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	};

	/**
	 * Sends one stored message. Types 0 and 1 post "message-add" directly. Types 2 and 3 first
	 * post "file-upload-token", upload the file with the returned token and key, and then post
	 * "message-add" with the key. uri records which request is outstanding, so finishListener and
	 * getReponseClass know how to read the next reply.
	 */
	class SendMessage implements BrataLixAsyncClient.AsyncTcpListener {

		private Message message;
		private int progress;
		private String key;
		private BrataLixAsyncClient client = null;
		private String uri = "message-add";
		private String filePath;
		/**
		 * 1 while the simulated progress thread may run after a file upload succeeds.
		 * finishListener and failedListener set it back to 0, which stops that thread.
		 */
		private int state = 0;

		public SendMessage(Message message) {
			this.message = message;
			client = new BrataLixAsyncClient(mContext, this);
		}

		public void start() {
			progress = 0;
			// Any other messageType sends nothing and leaves the stored status unchanged.
			if (message.messageType == 0
					|| message.messageType == 1) {
				post();
			} else if(message.messageType == 2) {
				// Type 2 uploads the file at nextFilePath after Utils.putNetPicFile prepares it,
				// and reports 0% progress at once. Type 3 uploads filePath unchanged.
				filePath = message.nextFilePath;
				getToken(message.fileName);
				try {
					if (mChatActivity != null) {
						mChatActivity.updateSendProgress(message.id, 0);
					}
				} catch (RemoteException e) {
					FLog.e(LOG_TAG, e, "mChatActivity.updateMsg");
				}				
			} else if (message.messageType == 3) {
				filePath = message.filePath;
				getToken(message.fileName);
			}
		}

		/**
		 * Requests an upload token for the file name. The SNSPFileTokenResult reply supplies the
		 * token and the storage key that later goes into the message.
		 */
		private void getToken(String fileName) {
			FLog.e(LOG_TAG, "begin step 1");
			uri = "file-upload-token";
			SNSP.SNSPString.Builder builder = SNSP.SNSPString.newBuilder();
			builder.setValue(fileName);
			client.postData(uri, builder.build());
		}

		private void post() {
			uri = "message-add";
			SNSP.SNSPMessage.Builder builder = SNSP.SNSPMessage.newBuilder();
			if (message.message_type != 2) {
				builder.setRoomId(message.roomId);
			}
			if (message.messageType == 2) {
				builder.addAttachmentFileKeyOrUrls(key);
			} else if (message.messageType == 0
					|| message.messageType == 1) {
				builder.setContent(ByteString.copyFrom(message.content
						.getBytes()));
			} else if (message.messageType == 3) {
				builder.addAttachmentFileKeyOrUrls(key);
			}

			// The material type is looked up by the message type number, so types 0 to 3 map to
			// the SNSPMaterialType values with those numbers.
			builder.setMaterialType(SNSP.SNSPMaterialType.valueOf(message.messageType));
			client.postData(uri, builder.build());
		}

		@Override
		public void startListener() {

		}

		@Override
		public void finishListener(final com.google.protobuf.Message response) {
			FLog.i(LOG_TAG,
					"send msg finishListener message room id = %d, post memory id = %d, accept memory id = %d, msg = %s",
					message.roomId, message.postMemoryId,
					message.acceptMemoryId, message.content);
			// Branches on the request that was outstanding. A token reply leads to the upload; any
			// other reply is the "message-add" answer that completes the send.
			if (uri.equals("file-upload-token")) {
				FLog.e(LOG_TAG, "finish step 1");
				SNSP.SNSPFileTokenResult tokenResult = (SNSP.SNSPFileTokenResult) response;
				String token = tokenResult.getToken();
				key = tokenResult.getKey();
				FLog.e(LOG_TAG, "begin post file");
				PutExtra putExtra = new PutExtra();
				File f = new File(filePath);
				if (message.messageType == 2) {
					f = Utils.putNetPicFile(mContext, filePath);
				}
				IO.putFile(mContext, token, key, Uri.fromFile(f), putExtra,
						new JSONObjectRet() {

							@Override
							public void onSuccess(JSONObject obj) {
								// post sets uri back to "message-add" first, so the reply to it
								// takes the final branch. The thread then raises progress by one
								// every 10 ms up to 100 while state stays 1; from 70 that takes
								// about 30 steps, roughly 300 ms.
								post();
								state = 1;
								new Thread() {
									public void run() {
										while (progress < 100 && state == 1
												&& mChatActivity != null) {
											try {
												Thread.sleep(10);
												FLog.e(LOG_TAG,
														"updateSendProgress="
																+ progress);
												mChatActivity
														.updateSendProgress(
																message.id,
																progress++);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									};
								}.start();
								FLog.e(LOG_TAG, "onSuccess post file");
								FLog.e(LOG_TAG, "start step 3");
							}

							@Override
							public void onProcess(long current, long total) {
								try {
									if (mChatActivity != null) {
										// Upload progress is scaled to a random ceiling of 60 to
										// 79, so the bar stops short of 100 until the message is
										// posted. A ceiling of 70 with 500 of 1000 bytes sent
										// gives 70 * 500 / 1000 = 35.
										int randomProgress = (int) (Math
												.random() * 20) + 60;
										progress = (int) (randomProgress
												* current / total);
										mChatActivity.updateSendProgress(
												message.id, progress);
									}
								} catch (RemoteException e) {
									FLog.e(LOG_TAG, e,
											"mChatActivity.updateMsg");
								}
							}

							@Override
							public void onFailure(Exception ex) {
								// The cause of the upload exception, which may be null, goes
								// through the same retry rules as a request failure.
								failedListener(ex.getCause());
							}
						});
			} else {
				// Final step: state 0 stops the progress thread and the row is marked finished.
				// The send sound plays if enabled, and the chat screen is set to 100% and
				// refreshed.
				state = 0;
				FLog.e(LOG_TAG, "finish step 3");
				DBAdapter.instance(mContext).updateMessageSendStatus(
						message.id, SysConstants.MESSAGE_FINISH);

				sendBroadcast(new Intent("action_message_notice"));

				if (PreManager.instance(mContext).getMsgVoiceRemind()) {
					mApp.playSendSound();
				}

				if (mChatActivity != null) {
					try {
						mChatActivity.updateSendProgress(message.id, 100);
						mChatActivity.updateSendMsg(message.id);
					} catch (RemoteException e) {
						FLog.e(LOG_TAG, e, "sendMessage finishListener");
					}
				}
			}
		}

		/**
		 * Retries the whole send from start after the delay, including the token request. Without
		 * a network it waits in 10-second steps until a network appears or the message is older
		 * than 3600 * 4 * 1000 = 14400000 ms, four hours. At that point it starts anyway, and any
		 * failure is final.
		 */
		private void retry(long delay) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (Utils.hasActiveNetwork(mContext)) {
						SendMessage.this.start();
					} else {
						if (System.currentTimeMillis() - message.createTime > 3600 * 4 * 1000) {
							SendMessage.this.start();
						} else {
							retry(10 * 1000);
						}
					}

				}
			}, delay);
		}

		@Override
		public void failedListener(Throwable error) {
			state = 0;
			// A message may be retried while it has used fewer than 10 tries and is under four
			// hours old. The counter is raised and saved first.
			if (message.sendRetryTimes < 10
					&& System.currentTimeMillis() - message.createTime < 3600 * 4 * 1000) {
				DBAdapter.instance(mContext).updateMessageSendRetryTimes(
						message.id, ++message.sendRetryTimes);
				// Offline, another try is scheduled in 5 s. Online, the tries are used up (10) and
				// the message fails at once.
				if (!PhoneUtils.isNetworkAvailable(mContext)) {
					retry(5 * 1000);
				} else {
					DBAdapter.instance(mContext).updateMessageSendRetryTimes(
							message.id, 10);
					message.sendRetryTimes = 10;
					failedListener(error);
				}
			} else {
				// Reached once ten tries are used or the message is four hours old. The row is
				// marked failed and the chat screen redraws it.
				DBAdapter.instance(mContext).updateMessageSendStatus(
						message.id, SysConstants.MESSAGE_FAILED);
				if (mChatActivity != null) {
					try {
						mChatActivity.updateSendMsg(message.id);
					} catch (RemoteException e) {
						FLog.e(LOG_TAG, e, "sendMessage failedListener");
					}
				}
			}
		}

		@Override
		public <T extends com.google.protobuf.Message> com.google.protobuf.Message getReponseClass() {
			// The reply type follows uri, so it is read before uri changes for the next request.
			return uri.equals("file-upload-token") ? SNSP.SNSPFileTokenResult
					.getDefaultInstance() : SNSP.SNSPMessage
					.getDefaultInstance();
		}
	}

	/**
	 * Keeps heartMessagePulling true while a keep-alive is outstanding, so the heartbeat loop
	 * sends nothing until the reply or failure arrives.
	 */
	class HeartMessageResponseListener implements BrataLixAsyncClient.AsyncTcpListener {

		@Override
		public void startListener() {
			heartMessagePulling = true;
		}

		@Override
		public void finishListener(com.google.protobuf.Message response) {
			Log.i(LOG_TAG, "HeartMessageResponseListener-----finishListener...");
			SNSP.SNSPString messages = (SNSP.SNSPString) response;
			Log.i(LOG_TAG,
					"HeartMessageResponseListener------messages = "
							+ messages.toString());
			heartMessagePulling = false;
		}

		@Override
		public void failedListener(Throwable error) {
			FLog.e(LOG_TAG, error, "HeartMessageResponseListener failedListener");
			heartMessagePulling = false;
			// The not-login exception is tested first. A message containing "Access denied" also
			// logs out, with the old-login wording. Other BratalixExceptions are ignored.
			if (error instanceof BratalixNotLoginException) {
				FLog.i(LOG_TAG, "BratalixNotLoginException logut out");
				doLogoutPre(mContext);
				doLogout(mContext);

				noticeLogout(true);
			} else if (error.getMessage() != null && error.getMessage().contains("Access denied")) {
				FLog.i(LOG_TAG, "BratalixNotLoginException Access denied");
				doLogoutPre(mContext);
				doLogout(mContext);

				noticeLogout(false);
			} else if (error instanceof BratalixException) {

			}
		}

		@Override
		public <T extends com.google.protobuf.Message> com.google.protobuf.Message getReponseClass() {
			return SNSP.SNSPString.getDefaultInstance();
		}

	}

	/**
	 * Handles a sync reply. It stores the messages, posts the notice-count notice, starts audio
	 * downloads and refreshes an open chat. It then resolves unknown rooms and acknowledges the
	 * chunk ids.
	 */
	class MessageSyncResponseListener implements BrataLixAsyncClient.AsyncTcpListener {

		@Override
		public void startListener() {
			messagePulling = true;
		}

		@Override
		public void finishListener(com.google.protobuf.Message response) {
			SNSP.SNSPMessages messages = (SNSP.SNSPMessages) response;
			Log.e(LOG_TAG,
					"pull new message  count size------>"
							+ messages.getMessagesCount());
			Log.e(LOG_TAG,
					"pull new message  lise size------>"
							+ messages.getMessagesList().size());
			// Audio messages whose file is not yet under FILE_DIR_ROOT are held back for
			// DownAudio, which stores them later. All other messages are converted here and stored
			// together below.
			if (messages.getMessagesCount() > 0) {
				HashSet<Long> roomSet = new HashSet<Long>();
				HashMap<Integer, Long> roomMemoryList = new HashMap<Integer, Long>();
				HashSet<SNSP.SNSPMessage> audioSet = new HashSet<SNSP.SNSPMessage>();
				ArrayList<Message> messageList = new ArrayList<Message>();
				SNSP.SNSPMessage msg = null;
				for (int i = 0; i < messages.getMessagesCount(); i++) {
					msg = messages.getMessages(i);
					if (msg.getMaterialType() == SNSP.SNSPMaterialType.kAudio) {
						File file = new File(SysConstants.FILE_DIR_ROOT
								+ msg.getAttachmentFileKeyOrUrls(0));
						if (!file.exists()) {
							audioSet.add(msg);
						} else {
							messageList.add(Utils.convertToMessage(mContext,
									msg));
						}
					} else {
						messageList.add(Utils.convertToMessage(mContext, msg));
					}
					// Rooms not yet in the database are collected so RoomInfo can fetch their
					// names and members before the new-message notice is shown.
					if (!DBAdapter.instance(mContext).checkRoom(
							msg.getRoomId())) {
						roomSet.add(msg.getRoomId());
					}
					// Maps sender memory id to room id; a later message from the same sender
					// overwrites the room. Only the values are used, to test whether the open room
					// got a message.
					roomMemoryList.put(msg.getMemoryId(),msg.getRoomId());
				}
				Log.e(LOG_TAG, "new message size=" + messageList.size());

				DBAdapter.instance(mContext).insertMessage(messageList);
				roomMemoryList.containsValue(PreManager.instance(mContext).getChatRoomId());
				// notifyNotice runs for every non-empty reply, before the unknown-room lookups.
				notifyNotice();
				
				try {

					if (!audioSet.isEmpty()) {
						new DownAudio(audioSet).start();
					}
					Log.i(LOG_TAG,
							"当前保存的roomId = "
									+ PreManager.instance(mContext)
											.getChatRoomId());
					if (roomMemoryList != null
							&& roomMemoryList.containsValue(PreManager.instance(mContext).getChatRoomId())) {
						try {
							if (mChatActivity != null) {
								mChatActivity.updateMsg();
							}
						} catch (RemoteException e) {
							FLog.e(LOG_TAG, e,
									"finishListener mChatActivity.updateMsg");
						}
					}
					// With unknown rooms, the broadcast and noticeMessage are left to RoomInfo,
					// which makes them after its last room reply succeeds. Otherwise they happen
					// here at once.
					if (!roomSet.isEmpty()) {
						new RoomInfo(roomSet).start();
					} else {
						sendBroadcast(new Intent(
								"action_message_notice"));
						noticeMessage();
					}
				} catch (Exception e) {
					FLog.e(LOG_TAG, e, "ffffff");
				}
			}
			// Runs for empty replies too, and after an exception caught in the block above has
			// been logged.
			pullSyncChunkMessage(messages);
		}

		@Override
		public void failedListener(Throwable error) {
			FLog.e(LOG_TAG, error, "Message2ResponseListener failedListener");
			messagePulling = false;
			if (error instanceof BratalixNotLoginException) {
				FLog.i(LOG_TAG, "BratalixNotLoginException logut out");
				doLogoutPre(mContext);
				doLogout(mContext);

				noticeLogout(true);
			} else if (error.getMessage() != null && error.getMessage().contains("Access denied")) {
				FLog.i(LOG_TAG, "BratalixNotLoginException Access denied");
				doLogoutPre(mContext);
				doLogout(mContext);

				noticeLogout(false);
			} else if (error instanceof BratalixException) {

			}
		}

		@Override
		public <T extends com.google.protobuf.Message> com.google.protobuf.Message getReponseClass() {
			return SNSP.SNSPMessages.getDefaultInstance();
		}

	}

	/**
	 * Handles the chunk acknowledgement reply. messagePulling is cleared on reply and on failure,
	 * and a not-login or "Access denied" failure logs out as the other listeners do.
	 */
	class MessageSyncChunkResponseListener implements
			BrataLixAsyncClient.AsyncTcpListener {

		@Override
		public void startListener() {
			messagePulling = true;
		}

		@Override
		public void finishListener(com.google.protobuf.Message response) {
			Log.i(LOG_TAG, "MessageSyncChunkResponseListener-----finishListener...");
			SNSP.SNSPString messages = (SNSP.SNSPString) response;
			Log.i(LOG_TAG,
					"MessageSyncChunkResponseListener -----messages = "
							+ messages.toString());
			messagePulling = false;
		}

		@Override
		public void failedListener(Throwable error) {
			FLog.e(LOG_TAG, error,
					"MessageSyncChunkResponseListener failedListener");
			messagePulling = false;
			if (error instanceof BratalixNotLoginException) {
				FLog.i(LOG_TAG, "BratalixNotLoginException logut out");
				doLogoutPre(mContext);
				doLogout(mContext);

				noticeLogout(true);
			} else if (error.getMessage() != null && error.getMessage().contains("Access denied")) {
				FLog.i(LOG_TAG, "BratalixNotLoginException Access denied");
				doLogoutPre(mContext);
				doLogout(mContext);

				noticeLogout(false);
			} else if (error instanceof BratalixException) {

			}
		}

		@Override
		public <T extends com.google.protobuf.Message> com.google.protobuf.Message getReponseClass() {
			return SNSP.SNSPString.getDefaultInstance();
		}

	}

	/**
	 * Fetches the named rooms one request at a time. Each reply or failure removes the current id
	 * and posts the next, taking ids in HashSet order. After the last reply, if it succeeds, it
	 * broadcasts and calls noticeMessage.
	 */
	public class RoomInfo implements BrataLixAsyncClient.AsyncTcpListener {

		private HashSet<Long> roomSet = new HashSet<Long>();
		private BrataLixAsyncClient client;
		private SNSP.SNSPRoom.Builder builder;
		private long currentRoomId;

		public RoomInfo(HashSet<Long> rooms) {
			this.roomSet = rooms;
			client = new BrataLixAsyncClient(mContext, this);
			builder = SNSP.SNSPRoom.newBuilder();
		}

		private void post() {
			builder.clear();
			builder.setRoomId(currentRoomId);
			client.postData("room", builder.build());
		}

		public void start() {
			if (!roomSet.isEmpty()) {
				currentRoomId = roomSet.iterator().next();
				post();
			}
		}

		@Override
		public void startListener() {

		}

		@Override
		public void finishListener(com.google.protobuf.Message response) {
			final SNSP.SNSPRoom room = (SNSP.SNSPRoom) response;
			FLog.i(LOG_TAG,
					"get room memory size = %d,room name = %s,roomId = %d",
					room.getMemoriesList().size(), room.getRoomName(),
					room.getRoomId());
			int roomType = 2;
			// The target member is tested first, so a room with target member 9 and target class 4
			// is stored as type 0. Only a class target gives 1, and neither gives 2.
			if (room.hasTargetMemoryId() && room.getTargetMemoryId() > 0) {
				roomType = 0;
			} else if (room.hasTargetClazzId() && room.getTargetClazzId() > 0) {
				roomType = 1;
			}

			DBAdapter.instance(mContext).insertRoom(room.getRoomId(),
					room.getTargetClazzId(), room.getRoomName(), roomType);
			Log.v("log", "get room getMemoriesList():"
					+ room.getMemoriesList().size());
			// Members are inserted on a separate thread, so the next room request is posted
			// without waiting for these database writes.
			new Thread() {
				public void run() {
					Memory memoryData;
					for (SNSP.SNSPMemory memory : room.getMemoriesList()) {
						memoryData = Utils.convertToMemory(memory);
						DBAdapter.instance(mContext).insertMemory(memoryData);
					}
					if (room.hasTargetMemoryId() && room.getTargetMemoryId() > 0) {
						// 有目标成员时将其加入房间
						DBAdapter.instance(mContext).insertRoomMemory(mContext,
								room.getRoomId(), room.getTargetMemoryId());
					}

				};
			}.start();

			roomSet.remove(currentRoomId);
			if (!roomSet.isEmpty()) {
				currentRoomId = roomSet.iterator().next();
				post();
			} else {
				sendBroadcast(new Intent("action_message_notice"));
				// a new room's messages are counted and notified once it has its name
				noticeMessage();
			}
		}

		@Override
		public void failedListener(Throwable error) {
			error.printStackTrace();
			// A failed room is dropped and the rest continue. If it was the last, no broadcast or
			// notice follows.
			roomSet.remove(currentRoomId);
			if (!roomSet.isEmpty()) {
				currentRoomId = roomSet.iterator().next();
				post();
			}
		}

		@Override
		public <T extends com.google.protobuf.Message> com.google.protobuf.Message getReponseClass() {
			return SNSP.SNSPRoom.getDefaultInstance();
		}
	}

	/**
	 * Fetches the members of each class id in turn with "clazz-members", storing each reply's
	 * members in one batch insert. A failure skips that class, and clazzPulling is cleared when
	 * the set runs out.
	 */
	public class PullClassMemorys implements BrataLixAsyncClient.AsyncTcpListener {
		private BrataLixAsyncClient client;
		private SNSP.SNSPClazz.Builder builder;
		private HashSet<Integer> clazzIds = new HashSet<Integer>();
		private int currentClazzId;

		public PullClassMemorys(HashSet<Integer> clazzIds) {
			this.clazzIds = clazzIds;
			client = new BrataLixAsyncClient(mContext, this);
			builder = SNSP.SNSPClazz.newBuilder();
			FLog.i("PullClassMemorys", "clazzIds=" + clazzIds.toString());
		}

		private void post() {
			builder.clear();
			builder.setId(currentClazzId);
			FLog.i("PullClassMemorys", "post currentClazzId=" + currentClazzId);
			client.postData("clazz-members", builder.build());
		}

		public void start() {
			if (!clazzIds.isEmpty()) {
				currentClazzId = clazzIds.iterator().next();
				post();
			} else {
				clazzPulling = false;
			}
		}

		@Override
		public void startListener() {

		}

		@Override
		public void finishListener(com.google.protobuf.Message response) {
			SNSP.SNSPMemories ms = (SNSP.SNSPMemories) response;
			
			ArrayList<Memory> memoryDataList = new ArrayList<Memory>();
			Memory memoryData;
			for (SNSP.SNSPMemory m : ms.getMemoriesList()) {
				memoryData = Utils.convertToMemory(m);
				memoryDataList.add(memoryData);
			}
			DBAdapter.instance(mContext).insertMemory(memoryDataList);

			doNext();
		}

		@Override
		public void failedListener(Throwable error) {
			doNext();
		}

		@Override
		public <T extends com.google.protobuf.Message> com.google.protobuf.Message getReponseClass() {
			return SNSP.SNSPMemories.getDefaultInstance();
		}

		/**
		 * Removes the finished id and posts the next one, or clears clazzPulling when none remain
		 * so later start requests can pull again.
		 */
		private void doNext() {
			clazzIds.remove(currentClazzId);
			if (!clazzIds.isEmpty()) {
				currentClazzId = clazzIds.iterator().next();
				post();
			} else {
				clazzPulling = false;
			}
		}
	}

	/**
	 * Downloads the held-back audio files one at a time, starting each next one from onFinished.
	 */
	class DownAudio implements DownloadTaskListener {
		HashSet<SNSP.SNSPMessage> mAudioSet = new HashSet<SNSP.SNSPMessage>();
		private SNSP.SNSPMessage currentMsg;

		public DownAudio(HashSet<SNSP.SNSPMessage> audioSet) {
			mAudioSet = audioSet;
		}

		public void start() {
			FLog.v(LOG_TAG, "down audio size = %d", mAudioSet.size());
			if (mAudioSet.size() > 0) {
				currentMsg = mAudioSet.iterator().next();
				post();
			}
		}

		private void post() {
			String url = currentMsg.getAttachmentFileKeyOrUrls(0);
			try {
				// The file is saved under FILE_DIR_ROOT plus the URL's path, so a URL path
				// "/a/b.amr" gives FILE_DIR_ROOT + "/a/b.amr".
				String filePath = SysConstants.FILE_DIR_ROOT
						+ new URL(url).getPath();
				// When the path leaves the root, nothing is downloaded and the chain stops,
				// leaving the rest of the set unfetched. A malformed URL, or an IOException from
				// the path check, stops it the same way.
				if (!isInsideDir(SysConstants.FILE_DIR_ROOT, filePath)) {
					FLog.e(LOG_TAG, "audio path outside file root: " + url);
					return;
				}
				new DownloadTask(url, filePath, this).execute();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Compares canonical paths, which resolve ".", ".." and symbolic links. With base "/root",
		 * "/root/a/../b" becomes "/root/b" and passes. "/root2/x" fails, because the prefix tested
		 * is "/root/" with its separator.
		 */
		private boolean isInsideDir(String baseDir, String path)
				throws IOException {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(base)
					|| target.startsWith(base.endsWith(File.separator) ? base
							: base + File.separator);
		}

		@Override
		public void onStartDownload() {

		}

		@Override
		public void onProgress(long downloaded, long fileSize) {

		}

		@Override
		public void onFinished(int resultCode, String fileUri) {
			// resultCode 0 only drops the message and moves on, storing nothing. Any other code
			// stores the message and sends the refresh broadcasts. If the message is for the open
			// room, the phone vibrates and the chat screen refreshes; then the next download
			// starts.
			if (resultCode == 0) {
				mAudioSet.remove(currentMsg);

				if (!mAudioSet.isEmpty()) {
					currentMsg = mAudioSet.iterator().next();
					post();
				}
			} else {
				int id = DBAdapter.instance(mContext).insertMessage(mContext,
						currentMsg);
				Intent notify_list = new Intent();
				notify_list
						.setAction("update_new_notify_list");
				mContext.sendBroadcast(notify_list);
				Intent notify_count = new Intent();
				notify_count
						.setAction("update_new_notify_count");
				mContext.sendBroadcast(notify_count);
				Intent mainTab = new Intent();
				mainTab.setAction("update_new_notify_count2");
				mContext.sendBroadcast(mainTab);
				FLog.i(LOG_TAG,
						"down audio finish fileUri = %s,update audio file path msg id = %d,",
						fileUri, id);
				mAudioSet.remove(currentMsg);
				
				if (currentMsg.getRoomId() == PreManager.instance(mContext).getChatRoomId()) {
					if (PreManager.instance(mContext).getMsgShakeRemind()) {
						Vibrator mVibrator = (Vibrator) getApplication()
								.getSystemService(
										Service.VIBRATOR_SERVICE);
						long[] vibrate = new long[] { 0, 400, 200, 400 };
						mVibrator.vibrate(vibrate, -1);
					}
					try {
						if (mChatActivity != null) {
							mChatActivity.updateMsg();
						}
					} catch (RemoteException e) {
						FLog.e(LOG_TAG, e, "mChatActivity.updateMsg");
					}
				}
				sendBroadcast(new Intent("action_message_notice"));
				if (!mAudioSet.isEmpty()) {
					currentMsg = mAudioSet.iterator().next();
					post();
				}

			}
		}

	}

	/**
	 * Looked up by reflection in onStartCommand. They are null when the platform lacks these
	 * methods, which sends the compat wrappers to their fallback.
	 */
	private Method mStartForeground;
	private Method mStopForeground;
	private static final Class[] mStartForegroundSignature = new Class[] {
			int.class, Notification.class };
	private static final Class[] mStopForegroundSignature = new Class[] { boolean.class };

	private NotificationManager mNM;
	/**
	 * Argument arrays reused by the reflective calls.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	private void startForegroundCompat(int id, Notification notification) {
		// If we have the new startForeground API, then use it.
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return;
		}

		// Fall back on the old API.
		stopForeground(true);
		// Without startForeground, the notice is posted as an ordinary notification under the same
		// id.
		mNM.notify(id, notification);
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	private void stopForegroundCompat(int id) {
		// If we have the new stopForeground API, then use it.
		if (mStopForeground != null) {
			// TRUE makes stopForeground remove the foreground notice as well.
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return;
		}

		// Fall back on the old API.
		mNM.cancel(id);
		stopForeground(false);
	}
}
