/*
 * Checks the contacts screens through Robolectric against the test server: the contacts tab's
 * groups, class and staff member lists, local and server name searches, profiles with follow and
 * unfollow, and the cache used when the server is closed. Most tests start from `contactsTab` or a
 * plain login. They start each next screen from the intent its predecessor fired, captured by
 * `nextStarted`. They then poll with `waitFor` for network results and read server state back
 * through `serverCall` with the logged-in key. `ContactActivity.needRefresh` and
 * `ContactListActivity.mapClazzConnected` are static and outlive a screen, so the cache test
 * resets them itself. The picture tests write files under `SysConstants.FILE_DIR_ROOT`, which
 * later tests also see.
 */
package com.bratalix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bratalix.mobile.data.Classes;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.service.ChatService;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.ui.AddContactActivity;
import com.bratalix.mobile.ui.ChatActivity;
import com.bratalix.mobile.ui.ContactActivity;
import com.bratalix.mobile.ui.ContactListActivity;
import com.bratalix.mobile.ui.SearchNameActivity;
import com.bratalix.mobile.ui.SerachContactActivity;
import com.bratalix.mobile.ui.UserInfoActivity;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.SysConstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs J16 to J19, J37, J38: contacts, class and staff chat, searches, profiles and follows. */
public class ContactTest extends AppTestBase {

    /** The teacher's contacts tab once the contacts have come from the server. */
    private ContactActivity contactsTab() throws Exception {
        // Logs in as the teacher and switches to the second tab, the contacts.
        MainActivity tabs = start(MainActivity.class, login("wanglaoshi", "123456"));
        tabs.getTabHost().getTabWidget().getChildAt(1).performClick();
        ContactActivity contacts = (ContactActivity) tabs.getLocalActivityManager().getActivity("tab_contact");
        // The static flag is cleared once the fetch has ended, so polling it waits for the server.
        waitFor("the contacts", () -> !ContactActivity.needRefresh);
        return contacts;
    }

    private static ExpandableListView groups(Activity contacts) {
        return (ExpandableListView) contacts.findViewById(R.id.elContacts);
    }

    private static AdapterView<?> grid(Activity a, int id) {
        return (AdapterView<?>) a.findViewById(id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static SNSP.SNSPMemory member(AdapterView<?> grid, int i) {
        return (SNSP.SNSPMemory) grid.getAdapter().getItem(i);
    }

    /** Opens the group at that position and waits for the member list it opens to be filled. */
    private ContactListActivity openGroup(Activity contacts, int position, int gridId) throws Exception {
        ExpandableListView list = groups(contacts);
        // Clicks the group row, using its position as both position and id.
        list.performItemClick(list.getChildAt(position), position, position);
        ContactListActivity members = start(ContactListActivity.class, nextStarted(contacts));
        // The member grid gets an adapter only when the members have arrived. Class groups fill
        // `gvChild` and the staff group fills `gvContact`, hence the grid id parameter.
        waitFor("the members", () -> grid(members, gridId).getAdapter() != null);
        return members;
    }

    private boolean followed(int memoryId) {
        // Asks the server for the member as the logged-in account, so the follow state checked is
        // the server's, not the screen's.
        return ((SNSP.SNSPMemory) serverCall(PreManager.instance(app).getAuthKey(), "memory",
                SNSP.SNSPMemory.newBuilder().setMemoryId(memoryId).build(),
                SNSP.SNSPMemory.getDefaultInstance())).getIsFollowed();
    }

    private UserInfoActivity profile(int memoryId) throws Exception {
        // Passes only the member id, so the profile screen must load the rest; the wait below
        // watches its name field fill.
        Intent it = new Intent(app, UserInfoActivity.class).putExtra("come_from", UserInfoActivity.CONTACT_LIST_ACTIVITY)
                .putExtra("memory", SNSP.SNSPMemory.newBuilder().setMemoryId(memoryId).build());
        UserInfoActivity user = start(UserInfoActivity.class, it);
        waitFor("the profile", () -> text(user, R.id.tvUser).length() > 0);
        return user;
    }

    /** Opens the chat screen with the chat service bound, as Android binds it. */
    private void openChat(Intent chat) {
        // Robolectric does not start a service for `bindService`. The binder of a created
        // `ChatService` is registered for that component, so the chat's bind connects to it.
        ChatService service = Robolectric.buildService(ChatService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class), service.onBind(chat));
        start(ChatActivity.class, chat);
    }

    @Test
    public void teacherSeesHerClassAndItsMembersAndOpensTheClassChat() throws Exception {
        ContactActivity contacts = contactsTab();
        ExpandableListAdapter a = groups(contacts).getExpandableListAdapter();
        // Three groups: the own class, the staff, then the classes.
        assertEquals(3, a.getGroupCount());
        assertEquals(app.getString(R.string.my_clazz), ((Classes) a.getGroup(0)).user);
        assertEquals("教职工", ((Classes) a.getGroup(1)).user);
        assertEquals(app.getString(R.string.clazzes), ((Classes) a.getGroup(2)).user);

        ContactListActivity members = openGroup(contacts, 0, R.id.gvChild);
        assertEquals("大一班", text(members, R.id.tvTitleLeft));
        // The class counts three people: one teacher and two children.
        assertEquals("3人", text(members, R.id.btnTitleRight));
        assertEquals("王老师", member(grid(members, R.id.gvTeacher), 0).getName());
        assertEquals(2, grid(members, R.id.gvChild).getCount());
        assertEquals("小明", member(grid(members, R.id.gvChild), 0).getName());

        // J17: the class chat opens and finds its room on the server
        click(members, R.id.btnInChatRoom);
        Intent chat = nextStarted(members);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The class chat carries class 301 and is not the staff group chat.
        assertEquals(301, chat.getIntExtra("class_id", 0));
        assertFalse(chat.getBooleanExtra("isGroupChat", true));
        openChat(chat);
        // Opening it finds the class room on the server and stores its id.
        waitFor("the class room", () -> DBAdapter.instance(app).getRoomId(301) > 0);
    }

    @Test
    public void staffGroupListsTheStaffAndOpensTheTeacherRoom() throws Exception {
        ContactListActivity staff = openGroup(contactsTab(), 1, R.id.gvContact);
        // The staff group has two people; the other teacher is second.
        assertEquals("2人", text(staff, R.id.btnTitleRight));
        assertEquals("李老师", member(grid(staff, R.id.gvContact), 1).getName());

        click(staff, R.id.btnInChatRoom);
        Intent chat = nextStarted(staff);
        assertTrue(chat.getBooleanExtra("isGroupChat", false));
        openChat(chat);
        // The staff chat's room id is kept in `PreManager`, not in the room store.
        waitFor("the teacher room", () -> PreManager.instance(app).getGroupChatRoomId() > 0);
    }

    /** The search of the contacts tab, once the chat service has pulled the class members it searches. */
    private SerachContactActivity search(String words) throws Exception {
        ContactActivity contacts = contactsTab();
        // the contacts tab has the chat service pull the class members into the local store
        Intent pull;
        // Skips services started earlier until the one carrying the member-pull command.
        do {
            pull = shadowOf(app).getNextStartedService();
        } while (pull.getIntExtra("cmd", 0) != ChatService.CMD_GET_CLAZZ_MEMORY);
        // Robolectric does not run started services, so the command is delivered by hand.
        Robolectric.buildService(ChatService.class, pull).create().startCommand(0, 1);
        // Member 3001 stored locally shows that the pull has finished.
        waitFor("the class members", () -> DBAdapter.instance(app).getMemory(3001) != null);

        click(contacts, R.id.serach_layout);
        SerachContactActivity search = start(SerachContactActivity.class, nextStarted(contacts));
        type(search, R.id.serach_words, words);
        return search;
    }

    private void headPicture(String authKey, String key) {
        // Sets the account's head picture key on the server.
        serverCall(authKey, "profile-picture", SNSP.SNSPString.newBuilder().setValue(key).build(),
                SNSP.SNSPSimpleUser.getDefaultInstance());
    }

    @Test
    public void localSearchFindsAClassMemberByPinyin() throws Exception {
        // The pinyin initials `xm` match 小明 only.
        SerachContactActivity search = search("xm");
        AdapterView<?> found = grid(search, R.id.search_contact);
        assertEquals(1, found.getCount());
        assertEquals("小明", ((Memory) found.getAdapter().getItem(0)).name);

        found.performItemClick(null, 0, 0);
        Intent open = nextStarted(search);
        // The profile is told it was opened from the contact search.
        assertEquals(UserInfoActivity.SEARCH_CONTACT_ACTIVITY, open.getIntExtra("come_from", 0));
        UserInfoActivity user = start(UserInfoActivity.class, open);
        waitFor("the profile", () -> text(user, R.id.tvAddrContent).length() > 0);
        // The address arrives only after the profile's server call, hence the wait.
        assertEquals("北京", text(user, R.id.tvAddrContent));
    }

    /** 小明's head picture is uploaded to the server, 小红's is one the server doesn't have; his key. */
    private String headPictures() throws Exception {
        String xiaoming = otherSession("xiaoming", "123456", 1);
        // Uploads a real image as 小明 and takes the key the server returns for it.
        String his = upload(xiaoming, new File("src/main/res/drawable/default_img.png"));
        headPicture(xiaoming, his);
        // 小红's key names a file never uploaded.
        headPicture(otherSession("xiaohong", "123456", 1), "xh.png");
        new File(SysConstants.FILE_DIR_ROOT + his + "_min").delete(); // left by an earlier test
        return his;
    }

    /**
     * With 小红's picture downloaded before, binds 小明's row, binds that row view to her before the
     * address of his picture comes, and binds him a row of his own: his picture goes to his file only.
     */
    private static void reuseRowOfHim(AdapterView<?> list, int him, String his) throws Exception {
        File picture = new File("src/main/res/drawable/head_girl.png");
        // A head thumbnail is stored as the picture key with `_min` appended, in the app's file
        // directory.
        File hers = new File(SysConstants.FILE_DIR_ROOT + "xh.png_min");
        hers.getParentFile().mkdirs();
        // Her thumbnail is on disk already, so binding her row needs no download.
        Files.copy(picture.toPath(), hers.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Adapter rows = list.getAdapter();
        // Binding his row starts the fetch of his picture. The same view is then bound to her, the
        // other of the two matches, and he gets a fresh view.
        View row = rows.getView(him, null, list);
        rows.getView(1 - him, row, list);
        rows.getView(him, null, list);
        // His thumbnail appearing means his download has ended.
        waitFor("his picture", () -> new File(SysConstants.FILE_DIR_ROOT + his + "_min").exists());
        long late = System.currentTimeMillis() + 1000; // and a second for a reply still on its way
        waitFor("a second", () -> System.currentTimeMillis() > late);
        // Her file must still hold the girl's picture. A download for his row, written to the
        // reused view's current member, would overwrite it.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(hers.toPath()));
    }

    @Test
    public void aSearchCellReusedForAnotherMemberBeforeItsPictureCameKeepsThatMembersPicture() throws Exception {
        String his = headPictures();
        AdapterView<?> found = grid(search("x"), R.id.search_contact);
        // `x` matches both 小明 and 小红.
        assertEquals(2, found.getCount());
        // Their order is not fixed, so his position is looked up first.
        reuseRowOfHim(found, "小明".equals(((Memory) found.getItemAtPosition(0)).name) ? 0 : 1, his);
    }

    @Test
    public void aNameSearchRowReusedForAnotherMemberBeforeItsPictureCameKeepsThatMembersPicture() throws Exception {
        String his = headPictures();
        // Only logs in; the add-contact screen is started on its own, without the tabs.
        login("wanglaoshi", "123456");
        AddContactActivity add = start(AddContactActivity.class, null);
        click(add, R.id.rlcontent);
        SearchNameActivity search = start(SearchNameActivity.class, nextStarted(add));
        type(search, R.id.etSearch, "小");
        AdapterView<?> list = grid(search, R.id.lvSearch);
        list.setVisibility(View.GONE); // its rows are bound below only, not by a layout pass first
        // The title's right button runs the name search on the server.
        click(search, R.id.btnTitleRight);
        waitFor("the matches", () -> list.getAdapter() != null);
        assertEquals(2, list.getCount());
        reuseRowOfHim(list, "小明".equals(member(list, 0).getName()) ? 0 : 1, his);
    }

    @Test
    public void followShowsInTheProfileAndOnTheServerAndUnfollowRemovesIt() throws Exception {
        login("wanglaoshi", "123456");
        UserInfoActivity user = profile(3001);
        assertEquals("小明", text(user, R.id.tvUser));
        assertEquals("学生", text(user, R.id.tvCapcity));
        // The member is not followed yet, so the button offers to follow.
        assertEquals(app.getString(R.string.btn_attention), text(user, R.id.btnAttention));
        click(user, R.id.btnAttention);
        // The label changes only after the server has taken the follow.
        waitFor("the follow", () -> app.getString(R.string.btn_no_attention).equals(text(user, R.id.btnAttention)));
        assertTrue(followed(3001));

        // A new profile reads the follow state back from the server.
        UserInfoActivity again = profile(3001);
        assertEquals(app.getString(R.string.btn_no_attention), text(again, R.id.btnAttention));
        click(again, R.id.btnAttention);
        waitFor("the unfollow", () -> app.getString(R.string.btn_attention).equals(text(again, R.id.btnAttention)));
        assertFalse(followed(3001));

        click(again, R.id.btnSendMsg);
        Intent chat = nextStarted(again);
        // Sending a message passes the member on to the chat.
        assertEquals(3001, ((SNSP.SNSPMemory) chat.getSerializableExtra("memory")).getMemoryId());
        // A follow change marks the follows as changed for the contacts screens.
        assertTrue(PreManager.instance(app).getAttentionChanged());
    }

    @Test
    public void aFollowedProfileSeenInASkinShowsItsColourAndChangesNoFollow() throws Exception {
        login("wanglaoshi", "123456");
        // Follows 1002 on the server directly, without any screen.
        serverCall(PreManager.instance(app).getAuthKey(), "follow", SNSP.SNSPMemory.newBuilder().setMemoryId(1002).build(),
                SNSP.SNSPMemory.getDefaultInstance());
        // Clears the flag, so the check at the end sees only what this profile does.
        PreManager.instance(app).setAttentionChanged(false);
        // Chooses skin 2 before the profile is built.
        app.getSharedPreferences("change_skin", 0).edit().putInt("change_skin_skin", 2).commit();
        UserInfoActivity user = profile(1002);
        assertEquals(app.getString(R.string.btn_no_attention), text(user, R.id.btnAttention));
        // In this skin a followed member's button takes the default colour of
        // `button_text_selector3`.
        assertEquals(app.getResources().getColorStateList(R.drawable.button_text_selector3).getDefaultColor(),
                ((TextView) user.findViewById(R.id.btnAttention)).getCurrentTextColor());
        click(user, R.id.btnTitleLeft);
        assertTrue(user.isFinishing());
        // Leaving without changing the follow leaves the flag clear.
        assertFalse(PreManager.instance(app).getAttentionChanged());
    }

    @Test
    public void aFollowMadeAfterTheContactsLoadedReachesTheNextContactsScreen() throws Exception {
        contactsTab();
        UserInfoActivity user = profile(1002);
        click(user, R.id.btnAttention);
        waitFor("the follow", () -> app.getString(R.string.btn_no_attention).equals(text(user, R.id.btnAttention)));
        click(user, R.id.btnTitleLeft);

        // A new contacts screen must fetch again and show the follow made after the last load.
        ContactActivity again = start(ContactActivity.class, null);
        waitFor("the contacts fetched again", () -> ((Classes) groups(again).getExpandableListAdapter().getGroup(1))
                .memoryList.stream().anyMatch(m -> m.getMemoryId() == 1002 && m.getIsFollowed()));
    }

    @Test
    public void theInvokeHelperOpensTheGivenProfileAndAHeadTapWithoutAProfileOpensNothing() throws Exception {
        login("wanglaoshi", "123456");
        AddContactActivity from = start(AddContactActivity.class, null);
        // The helper starts the profile from the given activity with the member it is given.
        UserInfoActivity.invoke(from, SNSP.SNSPMemory.newBuilder().setMemoryId(1002).build());
        UserInfoActivity user = start(UserInfoActivity.class, nextStarted(from));
        waitFor("the profile", () -> "李老师".equals(text(user, R.id.tvUser)));

        // With the server closed, the next profile cannot load.
        server.close();
        UserInfoActivity unknown = start(UserInfoActivity.class, new Intent(app, UserInfoActivity.class)
                .putExtra("come_from", UserInfoActivity.CHAT_ACTIVITY).putExtra("memory_id", 3001));
        waitFor("the failure", () -> app.getString(R.string.user_info_failed_msg).equals(ShadowToast.getTextOfLatestToast()));
        click(unknown, R.id.ivHead);
        // With no loaded profile, tapping the head starts no screen.
        assertTrue(shadowOf(unknown).getNextStartedActivity() == null);
    }

    @Test
    public void theSearchScreenRecreatedWithAnEmptyFieldStaysUsable() throws Exception {
        // Built without an intent or login, and then recreated with its field empty.
        ActivityController<SerachContactActivity> search = Robolectric.buildActivity(SerachContactActivity.class).setup();
        search.recreate();
        type(search.get(), R.id.serach_words, "xm");
        // No members were loaded, so nothing is found; typing after the recreate must still work.
        assertEquals(0, grid(search.get(), R.id.search_contact).getCount());
    }

    @Test
    public void nameSearchOnTheServerOpensTheProfileOfAMatch() throws Exception {
        login("wanglaoshi", "123456");
        AddContactActivity add = start(AddContactActivity.class, null);
        click(add, R.id.rlcontent);
        SearchNameActivity search = start(SearchNameActivity.class, nextStarted(add));
        // `李` matches one staff member on the server.
        type(search, R.id.etSearch, "李");
        click(search, R.id.btnTitleRight);
        AdapterView<?> list = grid(search, R.id.lvSearch);
        waitFor("the matches", () -> list.getAdapter() != null);
        assertEquals(1, list.getCount());
        // The match is also stored locally.
        assertEquals("李老师", DBAdapter.instance(app).getMemory(1002).name);

        list.performItemClick(null, 0, 0);
        Intent open = nextStarted(search);
        assertEquals(UserInfoActivity.SEARCH_NAME_ACTIVITY, open.getIntExtra("come_from", 0));
        // The profile is told it came from the name search and gets the match's member.
        assertEquals(1002, ((SNSP.SNSPMemory) open.getSerializableExtra("memory")).getMemoryId());
    }

    @Test
    public void batchFollowFollowsEveryMemberOfTheClass() throws Exception {
        ContactListActivity members = openGroup(contactsTab(), 0, R.id.gvChild);
        // Runs the batch follow on the class members directly.
        members.onclickBtn1();
        // Waits for one child's follow, then checks the other's.
        waitFor("the batch follow", () -> followed(3101));
        assertTrue(followed(3001));
        assertTrue(PreManager.instance(app).getAttentionChanged());
        // a profile looked at afterwards, unchanged, leaves the follows marked changed
        click(profile(3001), R.id.btnTitleLeft);
        assertTrue(PreManager.instance(app).getAttentionChanged());
    }

    @Test
    public void withoutTheServerTheContactsComeFromTheCache() throws Exception {
        ContactActivity contacts = contactsTab();
        // Opening the class once stores its members locally.
        openGroup(contacts, 0, R.id.gvChild);
        // Closes the server, then resets the static state so the next screens try a fresh fetch.
        server.close();
        ContactActivity.needRefresh = true;
        ContactListActivity.mapClazzConnected.clear();

        ContactActivity again = start(ContactActivity.class, null);
        // The three groups still come from the cache.
        assertEquals(3, groups(again).getExpandableListAdapter().getGroupCount());
        String slow = app.getString(R.string.net_slowly);
        // The failed fetch shows the slow-network toast.
        waitFor("the failure", () -> slow.equals(ShadowToast.getTextOfLatestToast()));

        // Clears past toasts, so the check below sees only the member list's.
        ShadowToast.reset();
        ContactListActivity members = openGroup(again, 0, R.id.gvChild);
        assertEquals(2, grid(members, R.id.gvChild).getCount());
        // The class members come from the cache and no toast appears.
        assertTrue(ShadowToast.getTextOfLatestToast() == null);
    }
}
