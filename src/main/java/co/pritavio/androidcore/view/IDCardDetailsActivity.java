/*
 * Shows one ID card, either read-only when started with a Card extra, or as a form where the user
 * photographs the front and back with a camera app and saves the result to CardDatabase. A photo
 * request goes through takePhoto, which may first ask for the camera permission and then resume in
 * onRequestPermissionsResult using the remembered side. It then creates a private jpg file, hands
 * its FileProvider URI to the camera and picks the picture up in onActivityResult. The photo URIs
 * and the pending side survive recreation through onSaveInstanceState. Saving or deleting ends the
 * activity with RESULT_OK and an extra that tells the caller which list change to make.
 */
package co.pritavio.androidcore.view;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.idcards.Card;
import co.pritavio.androidcore.model.idcards.CardDatabase;
import co.pritavio.androidcore.view.custom.IconDrawable;
import co.pritavio.androidcore.view.custom.MyDialog;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconButton;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IDCardDetailsActivity extends AppCompatActivity implements MyDialog.OnDialogResultListener
{
    private final static String TAG = IDCardDetailsActivity.class.getCanonicalName();

    /**
     * Key of the Parcelable Card extra; whether it is present decides between view mode and
     * new-card mode, both in onCreate and again in onCreateOptionsMenu.
     */
    private static final String       EXTRA_CARD                 = "IDCardDetailsActivity.Card";
    /**
     * Code of the camera permission request, checked in onRequestPermissionsResult; it is a
     * separate channel from the activity request codes below.
     */
    private static final int          REQUEST_CAMERA_PERMISSION  = 1;
    /**
     * The camera request code carries the photographed side, so onActivityResult knows which URI
     * and button to update without reading mCardSide.
     */
    private static final int          REQUEST_TAKE_PICTURE_FRONT = 2;
    private static final int          REQUEST_TAKE_PICTURE_BACK  = 3;
    /**
     * Passed to MyDialog in its arguments and handed back in onDialogResult to identify the delete
     * prompt.
     */
    private static final int          REQUEST_CODE_DELETE        = 4;
    /**
     * Bundle keys written in onSaveInstanceState; onCreate reads them back only in new-card mode.
     */
    private static final String       STATE_CARD_SIDE            = "IDCardDetailsActivity.CardSide";
    private static final String       STATE_FRONT_URI            = "IDCardDetailsActivity.FrontURI";
    private static final String       STATE_BACK_URI             = "IDCardDetailsActivity.BackURI";
    private static final String       STATE_PHOTO_URI            = "IDCardDetailsActivity.PhotoURI";

    private PreferenceHelper mPrefs;
    private Toolbar          mToolbar;
    private IconButton       mFrontButton;
    private IconButton       mBackButton;
    private EditText         mCardTitle;
    private EditText         mCardDescription;

    /**
     * Side currently being photographed, set at the start of takePhoto so a permission prompt can
     * resume with the same side; null until the first tap.
     */
    private CardSide mCardSide;
    /**
     * Set from mPhotoURI once the camera returns a picture; for an existing card it is parsed from
     * the stored string.
     */
    private Uri mFrontURI;
    /**
     * Same role as mFrontURI for the back side; stays null in new-card mode until a back photo
     * succeeds, and saveCard then stores an empty string.
     */
    private Uri mBackURI;
    /**
     * Set in takePhoto before the camera starts, because the camera writes to this URI rather than
     * returning the image.
     */
    private Uri mPhotoURI;

    /**
     * Without a card the activity opens in new-card mode, where the menu offers only saving.
     */
    public static Intent newIntent(Context context)
    {
        return new Intent(context, IDCardDetailsActivity.class);
    }

    /**
     * If set, the existing card will be shown instead of creating a new one
     *
     * @param context the context to use for creating the intent
     * @param card the card that will be shown
     * @return the intent that can be used to launch the activity
     */
    public static Intent newIntent(Context context, Card card)
    {
        Intent intent = new Intent(context, IDCardDetailsActivity.class);
        intent.putExtra(EXTRA_CARD, card);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_idcard_details);

        mPrefs = PreferenceHelper.getInstance(this);
        mToolbar             = findViewById(R.id.toolbar);
        mCardTitle           = findViewById(R.id.card_title);
        mCardDescription     = findViewById(R.id.card_description);
        mFrontButton         = findViewById(R.id.card_front);
        mBackButton          = findViewById(R.id.card_back);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The card arrives from IDCardsFragment's row click, together with its list position under
        // EXTRA_CARD_POSITION.
        Card card = getIntent().getParcelableExtra(EXTRA_CARD);
        if (card != null)
        {
            setTitle(R.string.view_card);
            mCardTitle.setText(card.title);
            // View mode is read-only: the fields are disabled and the buttons get no click
            // listeners below, so a stored card can only be viewed or deleted.
            mCardTitle.setEnabled(false);
            mCardDescription.setText(card.description);
            mCardDescription.setEnabled(false);
            // These strings are the ones saveCard built from the camera URIs, so parsing them
            // gives back the FileProvider URIs.
            mFrontURI = Uri.parse(card.frontImageUri);
            mBackURI = Uri.parse(card.backImageUri);

            setPhoto(CardSide.FRONT);
            setPhoto(CardSide.BACK);

            // The photos now fill the button backgrounds, so the labels are cleared to keep them
            // from covering the images.
            mFrontButton.setText(null);
            mBackButton.setText(null);
        }
        else
        {
            setTitle(R.string.new_card);
            mFrontButton.setText(R.string.front_of_card);
            mBackButton.setText(R.string.back_of_card);
            // The primary colour stands in as the background until a photo for that side replaces
            // it in setPhoto.
            mFrontButton.setBackground(new ColorDrawable(ColorHelper.getPrimaryColor(this)));
            mBackButton.setBackground(new ColorDrawable(ColorHelper.getPrimaryColor(this)));

            mFrontButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    takePhoto(CardSide.FRONT);
                }
            });

            mBackButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    takePhoto(CardSide.BACK);
                }
            });

            mCardDescription.setOnEditorActionListener(new EnterListener()
            {
                @Override
                public void onEnterPressed()
                {
                }
            });

            // Recreated, for example while the camera app is open: keep the photos taken so far
            // and the side and file the camera is writing.
            if (savedInstanceState != null)
            {
                mCardSide = (CardSide) savedInstanceState.getSerializable(STATE_CARD_SIDE);
                mFrontURI = savedInstanceState.getParcelable(STATE_FRONT_URI);
                mBackURI = savedInstanceState.getParcelable(STATE_BACK_URI);
                mPhotoURI = savedInstanceState.getParcelable(STATE_PHOTO_URI);
                // Only sides that already have a URI are redrawn; the others keep the
                // primary-colour background set above.
                if (mFrontURI != null)
                {
                    setPhoto(CardSide.FRONT);
                }
                if (mBackURI != null)
                {
                    setPhoto(CardSide.BACK);
                }
            }
        }

        // Applies the app's colours to the toolbar after the mode-specific setup.
        Utils.setColors(this, null, mToolbar);
    }

    /**
     * mPhotoURI must be saved as well: the camera result can arrive after recreation, and
     * onActivityResult copies this URI into the front or back field.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_CARD_SIDE, mCardSide);
        outState.putParcelable(STATE_FRONT_URI, mFrontURI);
        outState.putParcelable(STATE_BACK_URI, mBackURI);
        outState.putParcelable(STATE_PHOTO_URI, mPhotoURI);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.idcard_details_menu, menu);

        MenuItem deleteItem = menu.findItem(R.id.delete_card);
        MenuItem saveItem = menu.findItem(R.id.save_card);
        // The mode is decided from the intent extra again, as in onCreate, so the menu and the
        // form always agree.
        if (getIntent().getParcelableExtra(EXTRA_CARD) != null)
        {
            // existing card: only allow deleting
            deleteItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_trash)
                    .colorRes(this, R.color.actionBarIconDark)
                    .actionBarSize(this));
            deleteItem.setVisible(true);
            saveItem.setVisible(false);
        }
        else
        {
            // new card: only allow saving
            saveItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_floppy_o)
                    .colorRes(this, R.color.actionBarIconDark)
                    .actionBarSize(this));
            saveItem.setVisible(true);
            deleteItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Save and delete are the mutually exclusive items from onCreateOptionsMenu; Up finishes
        // without setting a result, so the caller sees RESULT_CANCELED and changes nothing.
        int i = item.getItemId();
        if (i == R.id.delete_card)
        {
            showDeleteDialog();
            return true;
        }
        else if (i == R.id.save_card)
        {
            saveCard();
            return true;
        }
        else if (i == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only asks for confirmation; the deletion itself happens in onDialogResult when the user
     * answers yes.
     */
    private void showDeleteDialog()
    {
        MyDialog dialog = new MyDialog();
        Bundle args = new Bundle();
        args.putString(MyDialog.ARG_MESSAGE,     getString(R.string.delete_card_prompt));
        args.putString(MyDialog.ARG_YES_MESSAGE, getString(android.R.string.yes));
        args.putString(MyDialog.ARG_NO_MESSAGE,  getString(android.R.string.cancel));
        args.putInt(MyDialog.ARG_REQUEST_CODE,   REQUEST_CODE_DELETE);

        dialog.setArguments(args);
        dialog.setCancelable(true);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, "delete_card");
        // commitAllowingStateLoss lets the dialog be added even after the state has been saved, at
        // the cost of the dialog not being restored if the activity is recreated.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onDialogResult(int requestCode, boolean yes, Intent intent)
    {
        // Only the delete prompt is handled; a "no" answer or any other request code leaves the
        // card untouched.
        switch (requestCode)
        {
            case REQUEST_CODE_DELETE:
                if (yes)
                {
                    // delete the card
                    deleteCard(getIntent().getParcelableExtra(EXTRA_CARD));
                }
                break;
        }
    }

    /**
     * Removes the card from the database, then returns the list position that IDCardsFragment put
     * in the launch intent so the fragment can drop that row; an absent position is sent back as
     * 0.
     */
    private void deleteCard(Card card)
    {
        CardDatabase.getDatabase(this).delete(card);

        Intent resultIntent = new Intent();
        resultIntent.putExtra(IDCardsFragment.EXTRA_CARD_POSITION, getIntent().getIntExtra(IDCardsFragment.EXTRA_CARD_POSITION, 0));
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Missing photos become empty strings. The owner is "guest" when there is no user or the app
     * is the base app, which is the same id IDCardsFragment uses to load the list, so the new card
     * shows up there.
     */
    private void saveCard()
    {
        // create card, add to DB, return to caller
        Card card = new Card(mCardTitle.getText().toString(),
                mCardDescription.getText().toString(),
                mFrontURI == null ? "" : mFrontURI.toString(),
                mBackURI == null ? "" : mBackURI.toString(),
                mPrefs.getUser() == null || mPrefs.isBaseApp() ? "guest" : mPrefs.getUser().id);
        // insert returns the new row id as a long; it is narrowed to int and stored so the card
        // handed back to the list carries its database id.
        card.id = (int)CardDatabase.getDatabase(this).insert(card);

        Intent data = new Intent();
        // The key belongs to IDCardsFragment, whose onActivityResult reads the card and appends it
        // to the adapter.
        data.putExtra(IDCardsFragment.EXTRA_CARD, card);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so the first result is the camera one; an interrupted
        // request gives an empty array. On denial nothing happens, and the user can tap again to
        // be asked once more.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // Resumes with the side remembered before the prompt, so the user does not have to tap
            // again.
            takePhoto(mCardSide);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // On a non-OK result only a toast is shown, and the side keeps its earlier photo.
            case REQUEST_TAKE_PICTURE_FRONT:
                if (resultCode == RESULT_OK)
                {
                    // With EXTRA_OUTPUT the camera writes the image into the prepared file, so the
                    // file's URI is taken from mPhotoURI rather than from data.
                    mFrontURI = mPhotoURI;
                    setPhoto(CardSide.FRONT);
                }

                else
                {
                    Toast.makeText(IDCardDetailsActivity.this, R.string.error_very_generic, Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_TAKE_PICTURE_BACK:
                if (resultCode == RESULT_OK)
                {
                    mBackURI = mPhotoURI;
                    setPhoto(CardSide.BACK);
                }

                else
                {
                    Toast.makeText(IDCardDetailsActivity.this, R.string.error_very_generic, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Loads the side's URI through the content resolver and sets it as the button background. If
     * reading fails, the bitmap stays null, and the BitmapDrawable then draws nothing, which
     * replaces the primary-colour background.
     */
    private void setPhoto(CardSide cardSide)
    {
        Uri uri = cardSide == CardSide.FRONT ? mFrontURI : mBackURI;
        Bitmap bitmap = null;
        try
        {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        }
        catch (IOException e)
        {
            Log.e(TAG, String.format("unable to read bitmap from mediastore, %s", uri.getPath()));
        }


        if (cardSide == CardSide.FRONT)
        {
            mFrontButton.setBackground(new BitmapDrawable(getResources(), bitmap));
        }
        else
        {
            mBackButton.setBackground(new BitmapDrawable(getResources(), bitmap));
        }
    }

    /**
     * The side is stored before the permission check because a permission prompt ends this call,
     * and onRequestPermissionsResult then calls back here with mCardSide.
     */
    private void takePhoto(CardSide cardSide)
    {
        mCardSide = cardSide;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_DENIED) {
            // Returns without starting the camera; the flow continues in
            // onRequestPermissionsResult if the permission is granted.
            ActivityCompat.requestPermissions(IDCardDetailsActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
        else {
            Intent image_capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // the camera app writes the picture into this file
            File photoFile = null;
            try {
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    Log.e(TAG, ex.getLocalizedMessage());
                    Toast.makeText(this, R.string.error_very_generic, Toast.LENGTH_SHORT).show();
                }

                // A failed file creation has already shown a toast, so the camera is simply not
                // started.
                if(photoFile != null)
                {
                    // The authority must match the FileProvider the app declares, and the files
                    // directory must be one of its shared paths, otherwise getUriForFile throws
                    // and the generic-error toast below is shown.
                    Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile);
                    // Kept in a field because the camera result does not return this URI, and
                    // onActivityResult needs it to know which file was written.
                    mPhotoURI = photoURI;
                    image_capture.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(image_capture, cardSide == CardSide.FRONT ? REQUEST_TAKE_PICTURE_FRONT : REQUEST_TAKE_PICTURE_BACK);
                }
            }
            catch(ActivityNotFoundException ex)
            {
                // Raised when no app can handle the capture intent, which is reported as having no
                // camera.
                Toast.makeText(this, R.string.error_no_camera, Toast.LENGTH_SHORT).show();
            } catch(Exception e)
            {
                Toast.makeText(this, R.string.error_very_generic, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Creates an empty file in the app's private files directory, named
     * "IDCARD_<timestamp>_<random digits>.jpg". createTempFile appends the digits, so two photos
     * taken in the same second still get different files.
     */
    private File createImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IDCARD_" + timeStamp + "_";
        File storageDir = getFilesDir();

        return File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /** Helper object for keeping the logic of selecting the front/back side of a card */
    private enum CardSide
    {
        /**
         * The side decides which URI field, which button and which camera request code are used.
         */
        FRONT,
        BACK
    }
}
