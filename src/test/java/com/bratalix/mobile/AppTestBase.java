package com.bratalix.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.bratalix.mobile.client.NetHelper;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.service.ChatService;
import com.bratalix.mobile.ui.ChatActivity;
import com.bratalix.mobile.ui.SelectStatusActivity;
import com.bratalix.mobile.util.AppUpdateService;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.standin.StandInServer;
import com.google.protobuf.Message;
import com.qiniu.auth.JSONObjectRet;
import com.qiniu.io.IO;
import com.qiniu.io.PutExtra;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Base of the app's tests: the server stand-in runs in-process on free ports and the app is pointed
 * at it as config.conf points a real run at it. The app keeps process-wide singletons and service
 * flags in static fields; Robolectric gives each test a new Application, so they are reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Created anew in every startServer and closed in stopServer; serverCall and the second-phone
     * helpers call it directly.
     */
    protected StandInServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // Cleared first, before anything below can reach PreManager, DBAdapter or ChatService.
        resetStatics();
        Properties settings = new Properties();
        settings.setProperty("rpc.port", "0");
        settings.setProperty("http.port", "0");
        // a channel of its own on the shared broker, so that runs side by side don't cross
        settings.setProperty("mqtt.channel.prefix", "test/" + UUID.randomUUID() + "/");
        server = new StandInServer(settings);
        NetHelper.SERVER_HOST = NetHelper.SERVER_HOST_OLDER = server.getHost();
        NetHelper.SERVER_PORT = NetHelper.SERVER_PORT_OLDER = server.getRpcPort();
        System.setProperty("qiniu.up.host", "http://" + server.getHost() + ":" + server.getHttpPort());
        // Assigned through setStatic, which opens the field by reflection.
        setStatic(AppUpdateService.class, "UPDATE_URL", "http://" + server.getHost() + ":" + server.getHttpPort() + "/update.php");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws Exception {
        ChatService.doLogoutPre(app);
        endServiceThreads();
        server.close();
        DBAdapter.instance(app).close();
    }

    private static void resetStatics() throws Exception {
        setStatic(PreManager.class, "preManager", null);
        setStatic(DBAdapter.class, "instance", null);
        // The ORMLite helper and its use count are reset together, so the helper manager starts as
        // if no helper had been handed out.
        OpenHelperManager.setHelper(null);
        setStatic(OpenHelperManager.class, "instanceCount", 0);
        // All six ChatService loop and connection flags start false in each test.
        for (String flag : new String[] {"isPullRunning", "messagePulling", "isHeartRunning", "heartMessagePulling",
                "isConnecting", "runnableIsRun"}) {
            setStatic(ChatService.class, flag, false);
        }
        setStatic(ChatService.class, "mqttClient", null);
        NetHelper.isGoto = false;
        com.bratalix.mobile.ui.ContactActivity.needRefresh = true;
        com.bratalix.mobile.ui.ContactListActivity.mapClazzConnected.clear();
    }

    /**
     * Ends the threads of this test's ChatService. Its MQTT watch loop sleeps 30 s between checks
     * and, woken in a later test, would go on with the old service and take over the new MQTT client.
     */
    private static void endServiceThreads() throws Exception {
        // The flag is cleared before any thread is interrupted, so a thread woken by the interrupt
        // already sees it false.
        setStatic(ChatService.class, "runnableIsRun", false);
        // A thread counts as the service's when any frame of its stack lies in a nested or
        // anonymous class of ChatService, named ChatService$ followed by more.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : t.getValue()) {
                if (e.getClassName().startsWith(ChatService.class.getName() + "$")) {
                    // Waits at most 2 s for the thread to end; break moves on to the next thread,
                    // so a thread with several matching frames is handled once.
                    t.getKey().interrupt();
                    t.getKey().join(2000);
                    break;
                }
            }
        }
    }

    /**
     * Works on static fields only, hence the null target; it throws NoSuchFieldException when the
     * class does not itself declare the name.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds (the app's network replies arrive on other threads). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 20 s of wall time. Each round runs the main looper's pending tasks
        // before testing, then sleeps 20 ms so that other threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // Reached only after the deadline; it fails the test, naming what was awaited.
        assertTrue("timed out waiting for " + what, false);
    }

    /** The next activity the given one started, waiting for it. */
    protected static Intent nextStarted(final Activity from) throws Exception {
        // A one-element array lets the anonymous Callable hand the intent out.
        // getNextStartedActivity takes each intent off Robolectric's queue, so repeated calls
        // yield the following starts.
        final Intent[] found = new Intent[1];
        waitFor("an activity started by " + from.getClass().getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                found[0] = shadowOf(from).getNextStartedActivity();
                return found[0] != null;
            }
        });
        return found[0];
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        // setup runs create, start, post-create, resume and visible, so onPostCreate work such as
        // tab selection has already happened.
        return c.setup().get();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // Fails when the id is not on screen or performClick returns false, which it does when the
        // view has no click listener.
        assertTrue("no view " + id, v != null && v.performClick());
    }

    /** Logs in through the login screen as a user does and returns the screen it opens. */
    protected Intent login(String name, String password) throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.etLoginUserID, name);
        type(login, R.id.etLoginPasswd, password);
        click(login, R.id.btnLogin);
        // Returns the intent the login screen started instead of starting it, so the caller
        // chooses which activity class to build from it.
        return nextStarted(login);
    }

    /** Logs in to a child account as the relative at that place of the status grid (0 is 爸爸); the screen it opens. */
    protected Intent loginAsRelative(String name, String password, int place) throws Exception {
        SelectStatusActivity status = start(SelectStatusActivity.class, login(name, password));
        GridView grid = (GridView) status.findViewById(R.id.gvStatus);
        // Clicks the cell at place, passing place as both position and id, before confirming with
        // the finish button; getChildAt needs the cell to be on screen.
        grid.performItemClick(grid.getChildAt(place), place, place);
        click(status, R.id.btnFinish);
        return nextStarted(status);
    }

    /**
     * Starts the tabs a login opened and runs the ChatService they ask for, bindable by the chat
     * screen, until it has subscribed (a trigger sent before is lost).
     */
    protected MainActivity withService(Intent main) throws Exception {
        // Starting the tabs starts ChatService, which Robolectric only records. The recorded
        // intent builds the service here and runs onCreate and onStartCommand with flags 0 and
        // start id 1.
        MainActivity tabs = start(MainActivity.class, main);
        ChatService service = Robolectric.buildService(ChatService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        // Registers the service's binder so that a later bindService for ChatService, such as the
        // chat screen's, connects to this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class),
                service.onBind(null));
        // Waits for a ChatService log line beginning with 4*, taken here as the sign that
        // subscribing is done.
        waitFor("the subscription", () -> ShadowLog.getLogsForTag("ChatService").stream().anyMatch(l -> l.msg.startsWith("4*")));
        return tabs;
    }

    /** The chat with that memory, opened from the tabs as a profile's "send message" opens it; waits for its room. */
    protected ChatActivity chatWith(MainActivity tabs, final int memoryId, String name) throws Exception {
        // invoke only records a start from the tabs; the recorded intent is then built into a real
        // ChatActivity.
        ChatActivity.invoke(tabs, SNSP.SNSPMemory.newBuilder().setMemoryId(memoryId).setName(name).build());
        ChatActivity chat = start(ChatActivity.class, nextStarted(tabs));
        // The room id reaches the database asynchronously; a value above 0 shows the room exists.
        waitFor("the room", () -> DBAdapter.instance(app).getRoomId(app, memoryId) > 0);
        return chat;
    }

    /** A finger down and up at x on the list row at that list position, moved by dx between. */
    protected static void touchRow(ListView list, int position, float x, float dx) {
        // A list's children are only its visible rows, so the list position is shifted by the
        // first visible one.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() * 0.5f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // With dx 0 no move is sent and the gesture is a tap. Otherwise two moves go to half and
        // full dx 10 ms apart; for x 100 and dx -80 they land at 60, then 20.
        for (int i = 1; dx != 0 && i <= 2; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 2, y, 0));
        }
        // Released at x + dx, 30 ms after the down.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** Pulls the list down at its top and lets go, then waits out the second the app takes to load. */
    protected static void pullDown(ListView list) {
        // Scrolls to the first row and lets layout run, so the pull starts at the top of the list.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // Eight moves from y 50 to 400 in 50 px steps, their times rising with y; with the release
        // at 400 after 500 ms this makes a 390 px drag from the down at y 10.
        for (int y = 50; y <= 400; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, 400, 0));
        // Advances the looper clock by 1100 ms, just past the one-second load, running the tasks
        // posted for that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** A second client of the server (another person's phone): logs in and returns its auth key. */
    protected String otherSession(String name, String password, int relativeType) {
        SNSP.SNSPUser.Builder user = SNSP.SNSPUser.newBuilder().setLoginName(name).setPassword(password)
                .setRelativeType(SNSP.SNSPRelativeType.forNumber(relativeType));
        return ((SNSP.SNSPMemory) serverCall(null, "login", user.build(), SNSP.SNSPMemory.getDefaultInstance()))
                .getAuthKey();
    }

    /** Another person's phone sends a text to the given memory through the server; the room's id. */
    protected long sendText(String authKey, int target, String text) {
        // Asks for a room with the target, then posts the text as the UTF-8 content of a kMessage
        // in that room.
        SNSP.SNSPRoom room = (SNSP.SNSPRoom) serverCall(authKey, "room-create",
                SNSP.SNSPRoomMaterial.newBuilder().setTargetMemoryId(target).build(), SNSP.SNSPRoom.getDefaultInstance());
        serverCall(authKey, "message-add", SNSP.SNSPMessage.newBuilder().setRoomId(room.getRoomId())
                .setMaterialType(SNSP.SNSPMaterialType.kMessage).setContent(com.google.protobuf.ByteString.copyFromUtf8(text))
                .build(), SNSP.SNSPMessage.getDefaultInstance());
        return room.getRoomId();
    }

    /** The messages the server holds for that session (another phone's sync). */
    protected SNSP.SNSPMessages sync(String authKey) {
        return (SNSP.SNSPMessages) serverCall(authKey, "sync-messages-by-conversation-ids",
                SNSP.SNSPString.newBuilder().setValue("1").build(), SNSP.SNSPMessages.getDefaultInstance());
    }

    /** One request to the server stand-in under the given session; the parsed reply. */
    protected Message serverCall(String authKey, String uri, Message request, Message prototype) {
        // A null key becomes an empty string because protobuf builders reject null, so login can
        // be called before any session exists.
        SNSP.Request.Builder r = SNSP.Request.newBuilder().setUri(uri)
                .setHeader(SNSP.Header.newBuilder().setUserAgent("test").setAuthKey(authKey == null ? "" : authKey));
        if (request != null) {
            // A null request sends no content at all.
            r.setContent(request.toByteString());
        }
        SNSP.Response response = server.call(r.build());
        // Any status other than OK fails the test, naming the uri and the status.
        assertTrue(uri + " answered " + response.getStatus(), response.getStatus() == SNSP.ResponseStatus.OK);
        try {
            // The reply bytes are parsed into a new message of the prototype's type; a parse
            // failure becomes an unchecked exception.
            return prototype.newBuilderForType().mergeFrom(response.getContent()).build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A picture uploaded from that session as the app uploads one; its key. */
    protected String upload(String authKey, File picture) throws Exception {
        // The token call returns both the upload token and the key the file is stored under.
        SNSP.SNSPFileTokenResult token = (SNSP.SNSPFileTokenResult) serverCall(authKey, "file-upload-token",
                SNSP.SNSPString.newBuilder().setValue(picture.getName()).build(), SNSP.SNSPFileTokenResult.getDefaultInstance());
        boolean[] done = new boolean[1];
        // The upload runs asynchronously and only onSuccess marks it done, so a failure leaves
        // done false and waitFor fails after its 20 s.
        IO.putFile(app, token.getToken(), token.getKey(), Uri.fromFile(picture), new PutExtra(), new JSONObjectRet() {
            public void onProcess(long current, long total) {
            }

            public void onSuccess(JSONObject obj) {
                done[0] = true;
            }

            public void onFailure(Exception ex) {
            }
        });
        waitFor("the upload", () -> done[0]);
        return token.getKey();
    }
}
