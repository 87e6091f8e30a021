/*
 * Tests the messages list HomeActivity shows from its options menu against the backend at
 * BackendServer.BASE_URL, whose inbox the tests read back through the app's own user service.
 * openMessages must run first: it fills mHome and mList, which every other helper reads. Work that
 * finishes off the main thread is awaited by waitUntil polls, and rows are reached through row,
 * which scrolls the list so the view holder exists before it is read. Refresh, read marks and
 * deletions are each checked both on the adapter's dataset and on the server's inbox.
 */
package co.pritavio.androidcore.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.pritavio.androidcore.AppTestBase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.InboxMessage;
import co.pritavio.androidcore.model.InboxResponse;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.parser.GsonHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.backend.BackendServer;

public class MessagesFragmentTest extends AppTestBase {

    private HomeActivity mHome;
    private RecyclerView mList;

    /** Signs in as jsmith and opens the messages item of HomeActivity's options menu. */
    private void openMessages() {
        mHome = Robolectric.buildActivity(HomeActivity.class, signIn("jsmith", "password1")).setup().get();
        shadowOf(mHome).clickMenuItem(R.id.messages);
        shadowOf(Looper.getMainLooper()).idle();
        mList = mHome.findViewById(R.id.recycler_view);
    }

    private SwipeRefreshLayout refreshLayout() {
        return mHome.findViewById(R.id.swipe_refresh_layout);
    }

    private void refreshFromMenu() {
        shadowOf(mHome).clickMenuItem(R.id.refresh);
        // The menu refresh sets the layout refreshing, so waiting until it stops means the fetch
        // has answered and the list was updated.
        waitUntil(() -> !refreshLayout().isRefreshing());
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // Down at (x0, y0), ten moves 10 ms apart each i/10 of the way, up at 120 ms; dragging y
        // from 20 to 400 moves 38 px per step. A second of looper time then lets swipes and
        // animations settle.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        // Reads the adapter's dataset field directly, so rows not laid out are counted too.
        for (Message message : ((MessagesFragment.MessagesAdapter) mList.getAdapter()).mDataset) {
            ids.add(message.id);
        }
        return ids;
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position with no bound holder, so the
        // list is scrolled and idled first.
        mList.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return mList.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private String token() {
        // The same token the app sends, so the direct API calls below act on the signed-in user's
        // inbox.
        return PreferenceHelper.getInstance(mHome).getApiToken().getTokenForAuthorization();
    }

    /** The stand-in's inbox as the app's API reads it: message id to read status, newest first. */
    private Map<String, Boolean> serverInbox() {
        // LinkedHashMap keeps the server's order, so its keys can be compared with ids() in order.
        Map<String, Boolean> inbox = new LinkedHashMap<>();
        try {
            // Fetched through the app's own service and parsed with the app's Gson setup, so the
            // map shows what the app itself would read.
            String body = Utils.getUserService(mHome).getInbox(token(), "", 0, 0, "en").execute().body().string();
            InboxResponse response = GsonHelper.getInstance().getObjectFromJson(body, InboxResponse.class);
            // A body that parses to null counts as an empty inbox, which is what lets the
            // clear-all test's final wait pass.
            for (InboxMessage message : response == null ? new ArrayList<InboxMessage>() : response.inbox_messages) {
                inbox.put(message.id, message.read_status);
            }
        } catch (Exception e) {
            // Any network or parse failure fails the test, even when thrown inside a waitUntil
            // condition.
            throw new AssertionError(e);
        }
        return inbox;
    }

    private Intent nextStarted() {
        // The launch may come only after asynchronous work, so this polls rather than reading
        // once.
        waitUntil(() -> shadowOf(mHome).peekNextStartedActivity() != null);
        return shadowOf(mHome).getNextStartedActivity();
    }

    @Test
    public void refreshShowsTheInboxNewestFirstKeepsItUnchangedAndShowsTheEmptyState() throws Exception {
        openMessages();
        View empty = mHome.findViewById(R.id.empty_view);
        // Empty before any refresh, since nothing was stored.
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Pull down. Robolectric draws no frames, so the spinner's animation is ended as a frame would.
        drag(refreshLayout(), 100, 20, 100, 400);
        assertTrue(refreshLayout().isRefreshing());
        // getChildAt(1) is taken to be the spinner view; calling its onAnimationEnd by reflection
        // lets the refresh go on to the fetch.
        ReflectionHelpers.callInstanceMethod(refreshLayout().getChildAt(1), "onAnimationEnd");
        waitUntil(() -> !refreshLayout().isRefreshing());
        assertEquals(Arrays.asList("m-101", "m-102", "m-103", "m-104"), ids());
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("Open enrollment starts", text(0, R.id.title));
        // Times are shown relative to now, one row per unit: minutes, hours and days.
        assertEquals("5 minutes ago", text(0, R.id.time));
        assertEquals("3 hours ago", text(1, R.id.time));
        assertEquals("2 days ago", text(2, R.id.time));
        assertEquals("30 days ago", text(3, R.id.time));

        // Same inbox hash: the stand-in answers an empty 200 and the list stays.
        refreshFromMenu();
        assertEquals(Arrays.asList("m-101", "m-102", "m-103", "m-104"), ids());

        // Emptied elsewhere: the next refresh shows the empty state.
        assertEquals(200, Utils.getUserService(mHome).deleteAllMessages(token()).execute().code());
        refreshFromMenu();
        assertEquals(0, mList.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void tapMarksReadAndOpensTheWebLinkTheSsoLinkOrTheDeepLinkPage() {
        openMessages();
        refreshFromMenu();

        // m-102 links into the benefits SSO: opened through the stand-in's SSO login.
        row(1).performClick();
        // Only the prefix is checked because the query the launch url carries varies.
        assertTrue(nextStarted().getDataString().startsWith(BackendServer.BASE_URL + "sso/sso-benefits/launch?"));
        // m-104 is a plain web link.
        row(3).performClick();
        assertEquals("https://www.example.org/wellness", nextStarted().getDataString());

        // m-101 links to the medical page, which HomeActivity shows.
        row(0).performClick();
        waitUntil(() -> mHome.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PageFragment);
        assertEquals("Medical", mHome.getSupportActionBar().getTitle());

        // After the three taps every stored message is marked read locally; the wait below checks
        // the server caught up.
        for (Message message : PreferenceHelper.getInstance(mHome).getMessages()) {
            assertTrue(message.id, message.read);
        }
        waitUntil(() -> !serverInbox().containsValue(false));

        // The page is opened once (the stored page comes at once, the fetched one later): back
        // returns to the list.
        shadowOf(Looper.getMainLooper()).idle();
        mHome.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mHome.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MessagesFragment);
    }

    @Test
    public void ssoLinkNeedingReauthenticationOpensOnceThePasswordIsConfirmed() {
        Message payslip = new Message();
        payslip.id = "p-1";
        payslip.title = "Payslip";
        payslip.message = "Your payslip is ready.";
        payslip.web_link = "https://payroll.example.com/payslips";
        payslip.date = System.currentTimeMillis();
        // Stored before the screen opens, so the list shows it without a refresh.
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).addMessage(payslip);
        openMessages();

        row(0).performClick();
        Intent prompt = nextStarted();
        assertEquals(PasswordActivity.class.getName(), prompt.getComponent().getClassName());
        // Confirming the password with RESULT_OK and no data is enough for the launch to go ahead.
        shadowOf(mHome).receiveResult(prompt, Activity.RESULT_OK, null);
        assertTrue(nextStarted().getDataString().startsWith(BackendServer.BASE_URL + "sso/sso-payroll/launch?"));
    }

    @Test
    public void swipeLongPressAndClearAllDeleteLocallyAndOnTheStandIn() {
        openMessages();
        refreshFromMenu();

        // Swipe the first row to the left.
        View first = row(0);
        // Drags from 10 px inside the row's right edge to x 5 within the row's height, a leftward
        // swipe; the 2 px vertical drift keeps it horizontal.
        drag(mList, first.getWidth() - 10, first.getTop() + 20, 5, first.getTop() + 22);
        assertEquals("Message deleted", ((TextView) mHome.findViewById(R.id.snackbar_text)).getText().toString());
        assertEquals(Arrays.asList("m-102", "m-103", "m-104"), ids());
        waitUntil(() -> new ArrayList<>(serverInbox().keySet()).equals(ids()));

        // Long press one row, tap another, delete both from the selection bar.
        row(0).performLongClick();
        row(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The selection bar's delete button lives outside the activity's content, so it is looked
        // up from the decor view.
        mHome.getWindow().getDecorView().findViewById(R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting m-102 and m-103 leaves only m-104.
        assertEquals(Arrays.asList("m-104"), ids());
        waitUntil(() -> new ArrayList<>(serverInbox().keySet()).equals(ids()));

        // Clear all asks first.
        shadowOf(mHome).clickMenuItem(R.id.clear_all);
        shadowOf(Looper.getMainLooper()).idle();
        // Clear all shows a plain AlertDialog, found as the latest dialog shown.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mList.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, mHome.findViewById(R.id.empty_view).getVisibility());
        // Clearing empties both the adapter and the stored messages before the server is checked.
        assertTrue(PreferenceHelper.getInstance(mHome).getMessages().isEmpty());
        waitUntil(() -> serverInbox().isEmpty());
    }
}
