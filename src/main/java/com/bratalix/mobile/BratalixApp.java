/*
 * Sets up process-wide state when the app starts. It keeps a static instance for getInstance and
 * preloads three short sounds into a SoundPool for the play methods. It installs a
 * push-notification click handler and sets up file logging with a crash handler. It also registers
 * a minute-tick receiver that starts ChatService whenever no running service matches its class
 * name. Everything here is prepared in onCreate, so getInstance and the play methods rely on
 * onCreate having run first.
 */
package com.bratalix.mobile;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;

import com.andruby.logutils.FLog;
import com.andruby.logutils.FLogLevel;
import com.andruby.logutils.FileLogger;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.service.ChatService;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.SysConstants;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class BratalixApp extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the Application has been created.
     */
    private static BratalixApp mInstance = null;
    private PushAgent mPushAgent;
    private SoundPool soundPool;
    private int pressSoundId;
    private int releaseSoundId;
    private int sendSoundId;

    @Override
    public void onCreate() {
        try {
            // Load AsyncTask early on the main thread
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }
        super.onCreate();
        mInstance = this;

        // Up to three streams may play at once. load is asynchronous and returns the ids used by
        // the play methods, so a play call made before decoding finishes may be silent.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC,0);
        pressSoundId = soundPool.load(this, R.raw.press,1);
        releaseSoundId = soundPool.load(this,R.raw.release,1);
        sendSoundId = soundPool.load(this,R.raw.send,1);

        //友盟
        mPushAgent = PushAgent.getInstance(this);

        // launchApp sends a user who is logged in, with a stored record, to dealWithCustomAction.
        // Anyone else gets the library's default launch behaviour.
        mPushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
            public void dealWithCustomAction(Context context, UMessage msg) {
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                CharSequence tickerText = msg.title;
                long when = System.currentTimeMillis();
                Notification notification = new Notification(R.drawable.logo, tickerText, when);
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                CharSequence contentTitle = msg.title;
                CharSequence contentText = msg.text;
                Intent notificationIntent = new Intent(context,LoginActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                notificationIntent.putExtra("tab_index", 0);
                //发送广播
                sendBroadcast(new Intent("action_new_message_hint"));

                // Masking keeps the low 28 bits, so the request code is always a non-negative int
                // below 268435456. Clicks a millisecond or more apart get distinct PendingIntents
                // instead of reusing an earlier one.
                int nowTime = (int) (System.currentTimeMillis() & 0xfffffff);
                PendingIntent contentIntent = PendingIntent.getActivity(context,nowTime, notificationIntent, 0);
                notification.setLatestEventInfo(context, contentTitle, contentText,contentIntent);
                // A fixed id means each new notification replaces the one still shown rather than
                // stacking.
                final int NOTIFY_ID = 2000;

                mNotificationManager.notify(NOTIFY_ID, notification);
            }

            public void launchApp(Context context, UMessage msg) {
                // Both the login flag and a stored user for the current memory id must be present;
                // a flag without a database row falls back to the default launch.
                if (PreManager.instance(BratalixApp.this).isLogin()
                        && DBAdapter.instance(BratalixApp.this).getLoginUser(PreManager.instance(BratalixApp.this).getCurrentMemoryId()) != null) {
                    dealWithCustomAction(context, msg);
                    return;
                }
                super.launchApp(context, msg);
            }
        });

        try {
            FLog.setDebugEnable(true);
            FileLogger fileLogger = new FileLogger(new File(SysConstants.APP_DIR_ROOT));
            // 5 * 1024 * 1024 = 5,242,880 bytes per log file, and only error-level entries are
            // written to it.
            fileLogger.setMaxFileSize(5 * 1024 * 1024);
            fileLogger.setLogLevel(FLogLevel.E);
            FLog.setFileLogger(fileLogger);

            FLog.initCrashHandler(getBaseContext());
        } catch (IOException ex) {

        }

        // ACTION_TIME_TICK arrives once a minute and can only be received by a receiver registered
        // at runtime. Registering it on the Application ties it to the process lifetime.
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        registerReceiver(receiver,filter);
    }

    /**
     * A field initializer, so the receiver exists before onCreate registers it.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(
                        Context.ACTIVITY_SERVICE);
                // Every running service is checked by class name, and ChatService is started only
                // when none matches. A service that has stopped is therefore brought back within
                // about a minute.
                List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

                boolean isServiceRunning = false;
                for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
                    if (ChatService.class.getName().equals(serviceInfo.service.getClassName())) {
                        isServiceRunning = true;
                    }
                }
                if (!isServiceRunning) {
                    Intent i = new Intent(context, ChatService.class);
                    context.startService(i);
                }
            }
        }
    };

    public static BratalixApp getInstance() {
        return mInstance;
    }

    public void playPressSound() {
        soundPool.play(pressSoundId,1,1,1,0,1);
    }
    
    public void playReleaseSound() {
        soundPool.play(releaseSoundId,1,1,1,0,1);
    }
    
    public void playSendSound() {
        soundPool.play(sendSoundId,1,1,1,0,1);
    }
}
