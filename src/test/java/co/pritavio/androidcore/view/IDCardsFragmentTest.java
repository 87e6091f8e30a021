/*
 * Tests the ID cards list HomeActivity shows from its options menu, and IDCardDetailsActivity,
 * which the list starts for a result to add, view or delete a card. Robolectric does not run an
 * activity started for a result, so details builds one from the started intent and returnResult
 * hands its result code and data back to HomeActivity; tests call them in that order. Cards are
 * seeded straight into CardDatabase under an owner id, and the camera is simulated by answering
 * the capture intent whose output uri comes from the app's FileProvider. A @Before step empties
 * FileProvider's static root cache before each test.
 */
package co.pritavio.androidcore.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.AppTestBase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.idcards.Card;
import co.pritavio.androidcore.model.idcards.CardDatabase;
import co.pritavio.androidcore.view.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class IDCardsFragmentTest extends AppTestBase {

    /**
     * Owner id under which the tests expect the signed-in user's cards to be stored; seeded cards
     * and CardDatabase.getAll queries use it.
     */
    private static final String JSMITH = "u-1001";
    /**
     * Prefix of the seeded photo uris; photoOf's assertions expect a shown bitmap's description to
     * contain the full uri.
     */
    private static final String PHOTOS = "content://co.pritavio.androidapp.greenplains.provider/files/";

    /**
     * The same Application the activities run in, so permissions granted and the database opened
     * through it are the ones the screens use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider keeps each authority's roots in a static cache, but each test has its own
        // files directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection opens it; emptied, the cache makes the next uri lookup
        // resolve roots against this test's files directory, where takePicture checks the captured
        // file exists.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** HomeActivity for the session, with its options menu's ID cards item tapped. */
    private HomeActivity openCards(Intent home) {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // clickMenuItem returns true only when the menu item was handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.idcards));
        // Lets the fragment transaction the item starts commit before the container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof IDCardsFragment);
        return activity;
    }

    private static RecyclerView list(HomeActivity home) {
        return home.findViewById(R.id.recycler_view);
    }

    /** The details screen the list started for a result, created as Android would. */
    private static IDCardDetailsActivity details(ShadowActivity.IntentForResult started) {
        // Checks the list really started the details screen before building it from that same
        // intent, so the extras the list put on it carry over.
        assertEquals(IDCardDetailsActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(IDCardDetailsActivity.class, started.intent).setup().get();
    }

    /** Hands the finished details screen's result back to the list. */
    private static void returnResult(HomeActivity home, ShadowActivity.IntentForResult started, IDCardDetailsActivity details) {
        // A result is handed back only from a finished screen, as Android would deliver it after
        // finish.
        assertTrue(details.isFinishing());
        // receiveResult matches the pending request by its intent, so the very intent popped when
        // the details screen started must be passed back; idle lets the list reload before counts
        // are asserted.
        shadowOf(home).receiveResult(started.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Card putCard(String title, String userID) {
        // The title also names the description and photos: putCard("gym", ...) gives description
        // "gym card" and front uri PHOTOS + "gym-front.jpg".
        Card card = new Card(title, title + " card", PHOTOS + title + "-front.jpg", PHOTOS + title + "-back.jpg", userID);
        // insert returns the new row id as a long; it is stored on the card, narrowed to int.
        card.id = (int) CardDatabase.getDatabase(app).insert(card);
        return card;
    }

    private static String photoOf(Drawable drawable) {
        // Works only for a BitmapDrawable; any other drawable throws ClassCastException.
        return shadowOf(((BitmapDrawable) drawable).getBitmap()).getDescription();
    }

    private static String photoOf(ImageView view) {
        return photoOf(view.getDrawable());
    }

    @Test
    public void listShowsTheSignedInUsersCardsWithTheirPhotos() {
        // Three owners, so the single listed row proves neither another user's card nor a guest
        // card is shown.
        putCard("library", JSMITH);
        putCard("badge", "u-1002");
        putCard("gym", "guest");

        HomeActivity home = openCards(signIn("jsmith", "password1"));

        RecyclerView list = list(home);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, home.findViewById(R.id.empty_view).getVisibility());
        // getChildAt(0) is the first laid-out row, which is the only card here.
        View row = list.getChildAt(0);
        assertTrue(photoOf((ImageView) row.findViewById(R.id.card_front)).contains(PHOTOS + "library-front.jpg"));
        assertTrue(photoOf((ImageView) row.findViewById(R.id.card_back)).contains(PHOTOS + "library-back.jpg"));
    }

    @Test
    public void addTakesBothPhotosAndSavesTheCard() {
        HomeActivity home = openCards(signIn("jsmith", "password1"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_view).getVisibility());

        shadowOf(home).clickMenuItem(R.id.add);
        // Popped once and reused both to build the details screen and to return its result.
        ShadowActivity.IntentForResult add = shadowOf(home).getNextStartedActivityForResult();
        IDCardDetailsActivity details = details(add);
        ((EditText) details.findViewById(R.id.card_title)).setText("Library");
        ((EditText) details.findViewById(R.id.card_description)).setText("City library card");

        // the first tap asks for the camera; once allowed, the capture goes ahead
        details.findViewById(R.id.card_front).performClick();
        // The first tap asks for the camera instead of starting a capture, since the permission
        // isn't granted yet.
        ShadowActivity.PermissionsRequest request = shadowOf(details).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertLatestStartIsThePermissionRequest(details);
        // Granted on the application first so the permission check made after
        // onRequestPermissionsResult passes and the capture starts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        details.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        String front = takePicture(details);

        details.findViewById(R.id.card_back).performClick();
        String back = takePicture(details);
        // retaken, but the camera is cancelled: the first photo stays
        details.findViewById(R.id.card_front).performClick();
        // Pops the cancelled retake's capture request and answers RESULT_CANCELED, so the
        // background assertions below show the first front photo still kept.
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertTrue(photoOf(details.findViewById(R.id.card_front).getBackground()).contains(front));
        assertTrue(photoOf(details.findViewById(R.id.card_back).getBackground()).contains(back));

        assertTrue(shadowOf(details).clickMenuItem(R.id.save_card));
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        // Save must have set RESULT_OK before the result is returned, or the list would not
        // reload.
        returnResult(home, add, details);

        assertEquals(1, list(home).getAdapter().getItemCount());
        assertEquals(View.GONE, home.findViewById(R.id.empty_view).getVisibility());
        // Read straight from the database under the owner id, so the card's owner, text and both
        // uris are checked beyond what the list shows.
        List<Card> stored = CardDatabase.getDatabase(app).getAll(JSMITH);
        assertEquals(1, stored.size());
        assertEquals("Library", stored.get(0).title);
        assertEquals("City library card", stored.get(0).description);
        assertEquals(front, stored.get(0).frontImageUri);
        assertEquals(back, stored.get(0).backImageUri);
    }

    @Test
    public void aPhotoTakenWhileTheScreenIsRecreatedIsSaved() {
        HomeActivity home = openCards(signIn("jsmith", "password1"));
        shadowOf(home).clickMenuItem(R.id.add);
        ActivityController<IDCardDetailsActivity> controller =
                Robolectric.buildActivity(IDCardDetailsActivity.class, shadowOf(home).getNextStartedActivityForResult().intent).setup();
        // Granted beforehand, so the tap starts the capture directly with no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        controller.get().findViewById(R.id.card_front).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(controller.get()).getNextStartedActivityForResult();

        // the camera app is open when the screen is recreated
        IDCardDetailsActivity details = controller.recreate().get();
        // Delivered to the new instance with the request code the old one used; the photo only
        // shows if the pending output uri was restored.
        shadowOf(details).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, new Intent());
        // The uri the camera was told to write to is what the saved card must store.
        String front = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString();
        assertTrue(photoOf(details.findViewById(R.id.card_front).getBackground()).contains(front));
        assertTrue(shadowOf(details).clickMenuItem(R.id.save_card));
        assertEquals(front, CardDatabase.getDatabase(app).getAll(JSMITH).get(0).frontImageUri);
    }

    /** No capture has started since the permission was asked for. */
    private static void assertLatestStartIsThePermissionRequest(IDCardDetailsActivity details) {
        // peek returns the most recently started request without removing it; if that is still the
        // permission request, no capture has started since.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(details).peekNextStartedActivityForResult().intent.getAction());
    }

    /**
     * The camera app gets a FileProvider uri of a new file in the app's files and answers
     * RESULT_OK; returns the uri.
     */
    private String takePicture(IDCardDetailsActivity details) {
        // Pops the newest request, which is the capture because the permission request was started
        // before it.
        ShadowActivity.IntentForResult capture = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri must come from the app's FileProvider authority, its package name plus
        // ".provider".
        assertEquals(app.getPackageName() + ".provider", output.getAuthority());
        // The file must already exist, named by the uri's last path segment directly under
        // getFilesDir, before the camera answers.
        assertTrue(new File(app.getFilesDir(), output.getLastPathSegment()).exists());
        // RESULT_OK with an empty intent: the screen has to rely on the output uri it chose, not
        // on returned data.
        shadowOf(details).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        return output.toString();
    }

    @Test
    public void viewShowsTheCardReadOnlyAndDeleteRemovesItAfterThePrompt() {
        Card card = putCard("library", JSMITH);
        HomeActivity home = openCards(signIn("jsmith", "password1"));

        // Tapping a row opens the card in view mode, again started for a result.
        list(home).getChildAt(0).performClick();
        ShadowActivity.IntentForResult view = shadowOf(home).getNextStartedActivityForResult();
        IDCardDetailsActivity details = details(view);
        EditText title = details.findViewById(R.id.card_title);
        EditText description = details.findViewById(R.id.card_description);
        assertEquals("library", title.getText().toString());
        assertEquals("library card", description.getText().toString());
        // Disabled fields show the card can't be edited in view mode.
        assertFalse(title.isEnabled());
        assertFalse(description.isEnabled());
        assertTrue(photoOf(details.findViewById(R.id.card_front).getBackground()).contains(card.frontImageUri));
        assertTrue(photoOf(details.findViewById(R.id.card_back).getBackground()).contains(card.backImageUri));
        // performClick returns false when no click listener is set, so the photo cannot be retaken
        // in view mode.
        assertFalse(details.findViewById(R.id.card_front).performClick());

        assertTrue(shadowOf(details).clickMenuItem(R.id.delete_card));
        shadowOf(Looper.getMainLooper()).idle();
        // The delete prompt is a DialogFragment found by its "delete_card" tag once idle has
        // committed it.
        DialogFragment prompt = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("delete_card");
        // The screen stays open until the prompt is confirmed.
        assertFalse(details.isFinishing());
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming finishes the screen, and its result makes the list reload without the card.
        returnResult(home, view, details);

        assertEquals(0, list(home).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_view).getVisibility());
        assertTrue(CardDatabase.getDatabase(app).getAll(JSMITH).isEmpty());
    }

    @Test
    public void aVersion1DatabaseIsUpgradedAndKeepsItsCards() {
        // version 1 of the schema: cards had no owner
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("card_database"), null);
        // This table has no owner column; CardDatabase has to upgrade it when it first opens the
        // file.
        v1.execSQL("CREATE TABLE `Card` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `description` TEXT, `front_image_uri` TEXT, `back_image_uri` TEXT)");
        v1.execSQL("INSERT INTO `Card` (`title`, `description`, `front_image_uri`, `back_image_uri`) VALUES (?, ?, ?, ?)",
                new Object[]{"library", "library card", PHOTOS + "library-front.jpg", PHOTOS + "library-back.jpg"});
        // The schema version CardDatabase's upgrade starts from.
        v1.setVersion(1);
        // Closed so CardDatabase can open and upgrade the file itself.
        v1.close();

        HomeActivity home = openCards(signIn("jsmith", "password1"));

        // the signed-in user owns the cards kept from version 1
        assertEquals(1, list(home).getAdapter().getItemCount());
        assertTrue(photoOf((ImageView) list(home).getChildAt(0).findViewById(R.id.card_front)).contains(PHOTOS + "library-front.jpg"));
        assertEquals("library", CardDatabase.getDatabase(app).getAll(JSMITH).get(0).title);
    }

    @Test
    public void theBaseAppListsAndSavesGuestCards() {
        putCard("gym", "guest");
        putCard("library", JSMITH);
        // With this tenant id, LoginActivity is expected to start the next screen by itself;
        // waitUntil polls until it has.
        PreferenceHelper.getInstance(app).setMultiTenantId("baseco");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

        // Builds HomeActivity from the intent login started, so the list shows only the one guest
        // card, not the card owned by JSMITH.
        HomeActivity home = openCards(shadowOf(login).getNextStartedActivity());
        assertEquals(1, list(home).getAdapter().getItemCount());

        // saving here once threw: there is no user to own the card
        shadowOf(home).clickMenuItem(R.id.add);
        ShadowActivity.IntentForResult add = shadowOf(home).getNextStartedActivityForResult();
        IDCardDetailsActivity details = details(add);
        ((EditText) details.findViewById(R.id.card_title)).setText("pool");
        // Saving with only a title set; the card has no photos.
        assertTrue(shadowOf(details).clickMenuItem(R.id.save_card));
        returnResult(home, add, details);

        // The seeded gym card plus the new pool card, both owned by guest.
        assertEquals(2, list(home).getAdapter().getItemCount());
        assertEquals(2, CardDatabase.getDatabase(app).getAll("guest").size());
    }

    @Test
    public void photosNeedTheCameraPermissionAndACameraApp() {
        HomeActivity home = openCards(signIn("jsmith", "password1"));
        shadowOf(home).clickMenuItem(R.id.add);
        IDCardDetailsActivity details = details(shadowOf(home).getNextStartedActivityForResult());

        // declined: no picture is taken
        details.findViewById(R.id.card_front).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(details).getLastRequestedPermission();
        // A denied answer must start no capture, which the next check confirms.
        details.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertLatestStartIsThePermissionRequest(details);

        // allowed, but nothing on the device takes pictures
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // checkActivities(true) makes starting an intent that no activity resolves fail, and
        // nothing here answers the capture action, so the screen must show
        // R.string.error_no_camera in a toast.
        shadowOf(app).checkActivities(true);
        details.findViewById(R.id.card_back).performClick();
        assertEquals(app.getString(R.string.error_no_camera), ShadowToast.getTextOfLatestToast());
    }
}
