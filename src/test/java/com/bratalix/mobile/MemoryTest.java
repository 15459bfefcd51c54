/*
 * Robolectric tests that drive the memory screens against the test server behind AppTestBase and
 * check both what the screens show and what the server then holds. Each test logs the app in and
 * may open a second session whose protocol calls, made through serverCall, set up or inspect
 * server state directly. The small helpers read list rows through the adapter, fetch the
 * follower's moments, and follow the next activity a screen starts. Every change made on screen is
 * awaited with waitFor, because requests finish asynchronously and a plain assertion right after a
 * click would race them.
 */
package com.bratalix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.ui.DetailsActivity;
import com.bratalix.mobile.ui.FavoriteActivity;
import com.bratalix.mobile.ui.PostCommetActivity;
import com.bratalix.mobile.ui.PostMediaRememberActivity;
import com.bratalix.mobile.ui.PostRememberActivity;
import com.bratalix.mobile.ui.RememberGradeActivity;
import com.bratalix.mobile.ui.SonMsgListActivity;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.SysConstants;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs J31 to J36: memories, their visibility, moments, post detail, comments, praise, favourites. */
public class MemoryTest extends AppTestBase {
    /**
     * The path is relative to the working directory; tests copy this image into the cache under a
     * name of their own, because the upload check derives the app's copy from that name.
     */
    private static final File PICTURE = new File("src/main/res/drawable/default_img.png");

    /**
     * Throws if the view is missing or is not a TextView, which fails the test where a layout id
     * is wrong.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row at that place of a list, as its adapter binds it. */
    private static View row(Activity a, int listId, int position) {
        AdapterView<?> list = (AdapterView<?>) a.findViewById(listId);
        // A null convert view makes the adapter build a fresh row, so a position can be checked
        // even if the list never laid it out.
        return list.getAdapter().getView(position, null, list);
    }

    private static int count(Activity a, int listId) {
        // Counts entries through the adapter, so it works before the list has drawn any child
        // views.
        return ((AdapterView<?>) a.findViewById(listId)).getAdapter().getCount();
    }

    private List<SNSP.SNSPPost> moments(String authKey) {
        // Always sends the same request for the first page from the head of timeline 1; callers
        // only count its entries or take the first one, so each test keeps at most one post
        // visible.
        SNSP.SNSPTimeline t = SNSP.SNSPTimeline.newBuilder().setTimeline(1).setMotionEvent(SNSP.SNSPMotionEvent.kHead).build();
        // serverCall parses the reply as the type of the default instance it is given, which is
        // why the cast to SNSPPosts holds.
        return ((SNSP.SNSPPosts) serverCall(authKey, "moments", t, SNSP.SNSPPosts.getDefaultInstance())).getPostsList();
    }

    private void follow(String authKey, int memoryId) {
        // The reply is discarded; only the server-side follow matters, and it is what lets this
        // session see that memory's posts in its moments.
        serverCall(authKey, "follow", SNSP.SNSPMemory.newBuilder().setMemoryId(memoryId).build(), SNSP.SNSPMemory.getDefaultInstance());
    }

    private <T extends Activity> T opened(Activity from, Class<T> type) throws Exception {
        // The component is checked before the activity is built from this same intent, so the new
        // screen receives every extra the previous one attached.
        Intent it = nextStarted(from);
        assertEquals(type.getName(), it.getComponent().getClassName());
        return start(type, it);
    }

    /** A button of the post's action menu (the popup under the detail's menu icon). */
    private void menu(DetailsActivity detail, int id) throws Exception {
        // Clicking the menu icon opens a popup; the lookup below assumes that popup is the newest
        // one in the app.
        click(detail, R.id.ivMsg);
        // performClick returns true only when a listener ran, so this also fails if the button has
        // no handler.
        assertTrue(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick());
    }

    @Test
    public void aMemoryShowsInAFollowersMomentsWhileItsAuthorKeepsMemoriesPublic() throws Exception {
        // The follower is a second session; the app itself acts as the author whose visibility the
        // checkbox switches.
        login("wanglaoshi", "123456");
        String follower = otherSession("lilaoshi", "123456", 1);
        follow(follower, 1001);

        PostRememberActivity post = start(PostRememberActivity.class, new Intent());
        type(post, R.id.etContent, "今天春游");
        click(post, R.id.btnTitleRight);
        waitFor("the memory posted", post::isFinishing);
        assertEquals(app.getString(R.string.post_success_msg), ShadowToast.getTextOfLatestToast());
        // Right after posting, the follower's moments are still empty, since this author's
        // memories are not yet public.
        assertEquals(0, moments(follower).size());

        RememberGradeActivity grade = start(RememberGradeActivity.class, new Intent());
        CheckBox visible = (CheckBox) grade.findViewById(R.id.cb);
        visible.performClick();
        // Polls the server until the checkbox's request has taken effect; a second click then
        // reverses it.
        waitFor("the memories made public", () -> moments(follower).size() == 1);
        assertEquals("今天春游", moments(follower).get(0).getContent());
        visible.performClick();
        waitFor("the memories made private", () -> moments(follower).isEmpty());
        // The stored preference has to follow the last switch, so after two clicks it is false
        // again.
        assertFalse(PreManager.instance(app).getRemVisible());
    }

    @Test
    public void aVisibilityTheServerDidNotTakeIsNotKept() throws Exception {
        login("wanglaoshi", "123456");
        RememberGradeActivity grade = start(RememberGradeActivity.class, new Intent());
        // Closing the server before the click makes the visibility request fail.
        server.close();
        CheckBox visible = (CheckBox) grade.findViewById(R.id.cb);
        visible.performClick();
        waitFor("the failure", () -> app.getString(R.string.net_slowly).equals(ShadowToast.getTextOfLatestToast()));
        // Both the checkbox and the stored preference must stay as they were when the server never
        // answered.
        assertFalse(visible.isChecked());
        assertFalse(PreManager.instance(app).getRemVisible());
    }

    @Test
    public void aFollowerCommentsPraisesAndKeepsAMemoryAmongHisFavourites() throws Exception {
        // The author here is a second session, made public and given a post through direct calls,
        // so the app logs in as the follower.
        String author = otherSession("wanglaoshi", "123456", 1);
        serverCall(author, "profile-visible", SNSP.SNSPMemory.newBuilder().setPolicy(SNSP.SNSPMemoryPolicy.kPublic).build(),
                SNSP.SNSPMessage.getDefaultInstance());
        serverCall(author, "post-add", SNSP.SNSPPost.newBuilder().setContent("今天春游").build(), SNSP.SNSPPost.getDefaultInstance());
        login("lilaoshi", "123456");
        // The app's own key lets the test read the server as the follower who praises and keeps
        // the post.
        String key = PreManager.instance(app).getAuthKey();
        follow(key, 1001);

        // J33: the moments list
        SonMsgListActivity moments = start(SonMsgListActivity.class, new Intent());
        waitFor("the moments", () -> count(moments, R.id.lvMsg) == 1);
        assertEquals("王老师", text(row(moments, R.id.lvMsg, 0), R.id.tvUserMsgItem));
        assertEquals("今天春游", text(row(moments, R.id.lvMsg, 0), R.id.tvContentMsgItem));

        // J34: the detail; praised from its menu, then a comment typed below it shows at once
        assertTrue(shadowOf((AdapterView<?>) moments.findViewById(R.id.lvMsg)).performItemClick(0));
        DetailsActivity detail = opened(moments, DetailsActivity.class);
        // The detail loads asynchronously; searching the decor view finds the author field
        // wherever it sits in the window.
        waitFor("the author", () -> "王老师".equals(text(detail.getWindow().getDecorView(), R.id.tvUserMsgItem)));
        assertEquals("今天春游", text(detail.getWindow().getDecorView(), R.id.tvContentMsgItem));
        menu(detail, R.id.llPraise);
        // The praise is checked on the server through the praise count of the follower's first
        // moment.
        waitFor("the praise", () -> moments(key).get(0).getPraiseCount() == 1);
        EditText comment = (EditText) detail.findViewById(R.id.etSendmessage);
        comment.setText("真好");
        // The send action on the keyboard submits the comment, and the discussion list must show
        // it without reopening the screen.
        comment.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor("the comment", () -> count(detail, R.id.lvDiscuss) == 1);
        assertEquals("李老师", text(row(detail, R.id.lvDiscuss, 0), R.id.tvUserMsgItem));
        assertEquals("真好", text(row(detail, R.id.lvDiscuss, 0), R.id.tvContentMsgItem));
        // This llPraise is the detail's own view, not the popup button of the same id, and it
        // becomes visible once praised.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.llPraise).getVisibility());

        // a comment on its own screen, and a favourite
        menu(detail, R.id.llCommet);
        PostCommetActivity second = opened(detail, PostCommetActivity.class);
        type(second, R.id.etContent, "下次还去");
        click(second, R.id.btnTitleRight);
        waitFor("the second comment", second::isFinishing);
        menu(detail, R.id.llFavorite);
        // The favourite asks for confirmation first; the dialog's first button confirms it.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog1).performClick());
        waitFor("the favourite kept", () -> moments(key).get(0).getIsFavorite());

        // J35: the favourites list, and the detail it opens with the praise and both comments
        FavoriteActivity favourites = start(FavoriteActivity.class, new Intent());
        waitFor("the favourite", () -> count(favourites, R.id.lvFavorite) == 1);
        assertEquals("今天春游", text(row(favourites, R.id.lvFavorite, 0), R.id.tvContentMsgItem));
        assertTrue(shadowOf((AdapterView<?>) favourites.findViewById(R.id.lvFavorite)).performItemClick(0));
        DetailsActivity kept = opened(favourites, DetailsActivity.class);
        // The reopened detail reloads from the server, so both comments arrive, and row 1 holding
        // the second one shows they are listed in the order they were posted.
        waitFor("the comments", () -> count(kept, R.id.lvDiscuss) == 2);
        assertEquals("下次还去", text(row(kept, R.id.lvDiscuss, 1), R.id.tvContentMsgItem));
        assertEquals(View.VISIBLE, kept.findViewById(R.id.llPraise).getVisibility());
        // The praise line lists the praising user's name.
        assertEquals("李老师", ((TextView) kept.findViewById(R.id.tvPraise)).getText().toString());
    }

    @Test
    public void aMemoryWithPicturesUploadsThemAndCarriesTheirKeys() throws Exception {
        login("wanglaoshi", "123456");
        File first = new File(app.getCacheDir(), "first.png");
        Files.copy(PICTURE.toPath(), first.toPath());
        // The first picture arrives through the photo extra, so the grid starts with that picture
        // plus one add cell.
        PostMediaRememberActivity post = start(PostMediaRememberActivity.class, new Intent().putExtra("photo", first.getPath()));

        // a second picture from the album: the grid's last cell, then the second button
        File second = new File(app.getCacheDir(), "second.png");
        Files.copy(PICTURE.toPath(), second.toPath());
        AdapterView<?> grid = (AdapterView<?>) post.findViewById(R.id.gvPost);
        // With one picture the grid has two cells, so position 1 is the add cell.
        grid.performItemClick(null, 1, 1);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog2).performClick());
        Intent album = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        // Delivers the album's answer as the file Uri of the second picture.
        shadowOf(post).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(second)));
        // 3 cells means two pictures plus the add cell.
        assertEquals(3, grid.getAdapter().getCount());

        type(post, R.id.etContent, "春游的照片");
        click(post, R.id.btnTitleRight);
        waitFor("the memory posted", post::isFinishing);
        SNSP.SNSPPost sent = moments(PreManager.instance(app).getAuthKey()).get(0);
        assertEquals(SNSP.SNSPMaterialType.kImageMessage, sent.getMaterialType());
        assertEquals(2, sent.getMultimediasCount());
        // the server holds the reduced copy that the app sends of the first picture
        byte[] uploaded = Files.readAllBytes(new File(SysConstants.FILE_DIR_ROOT + "net_" + first.getName()).toPath());
        try (InputStream in = new URL(sent.getMultimedias(0).getMiniFileUrl()).openStream()) {
            assertArrayEquals(uploaded, in.readAllBytes());
        }
    }

    @Test
    public void anEmptyOrRefusedCommentKeepsItsScreen() throws Exception {
        login("lilaoshi", "123456");
        // The test expects the server to refuse a comment on post id 99.
        PostCommetActivity comment = start(PostCommetActivity.class, new Intent().putExtra("postid", 99L));
        // With nothing typed, the send is rejected on the screen with the post_null toast.
        click(comment, R.id.btnTitleRight);
        assertEquals(app.getString(R.string.post_null), ShadowToast.getTextOfLatestToast());
        type(comment, R.id.etContent, "真好");
        click(comment, R.id.btnTitleRight);
        waitFor("the refusal", () -> app.getString(R.string.post_failed_msg).equals(ShadowToast.getTextOfLatestToast()));
        // A refused comment leaves the screen open so the text can be sent again.
        assertFalse(comment.isFinishing());
    }
}
