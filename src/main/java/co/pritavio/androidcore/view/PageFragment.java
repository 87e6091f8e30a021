/*
 * Shows one content page: it reads the page, its menu, the page it was opened from and an optional
 * originating message from the fragment arguments, and adds a child fragment for each usable
 * component of the page. On every resume it records the current menu and page in the preferences,
 * sets the action bar title, notifies the host activity and starts a timer. On every pause it
 * sends a page-viewed event with the seconds elapsed since that resume.
 */
package co.pritavio.androidcore.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Menu;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Component;

public class PageFragment extends BaseFragment {

    private static final String TAG = "co.pritavio.androidcore.view.PageFragment";

    private Page mPage;
    private Menu mMenu;
    /**
     * Origin page and message are only forwarded to the page-viewed event in onPause; either may
     * be null.
     */
    private Page mFromPage;
    private Message mFromMessage;

    private PreferenceHelper mPrefs;

    private OnPageSelectedListener mPageListener;
    /**
     * Wall-clock millis of the latest onResume; stays 0 until the first resume.
     */
    private long mEnterTime;

    /**
     * These keys are written by newInstance and read back in onCreate, so both sides must use the
     * same constants.
     */
    private static final String ARG_PAGE = "PageFragment.Page";
    private static final String ARG_MENU = "PageFragment.Menu";
    private static final String ARG_FROM_PAGE = "PageFragment.FromPage";
    private static final String ARG_FROM_MESSAGE = "PageFragment.FromMessage";

    /**
     * Fragments need a public no-arg constructor so the framework can recreate them; all state
     * comes from the arguments instead.
     */
    public PageFragment() {}

    /**
     * Same as the four-argument factory with the originating message stored as null.
     */
    public static PageFragment newInstance(Page page, Menu menu, Page fromPage) {
        return newInstance(page, menu, fromPage, null);
    }

    /**
     * The values go into the arguments bundle as Serializable so they survive the fragment being
     * destroyed and recreated by the system.
     */
    public static PageFragment newInstance(Page page, Menu menu, Page fromPage, Message fromMessage) {
        PageFragment f = new PageFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_PAGE, page);
        args.putSerializable(ARG_MENU, menu);
        args.putSerializable(ARG_FROM_PAGE, fromPage);
        args.putSerializable(ARG_FROM_MESSAGE, fromMessage);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences are fetched first because the arguments read below are immediately stored
        // into them.
        mPrefs = PreferenceHelper.getInstance(getActivity());

        mEnterTime = 0;

        // Arguments are read without a null check, so the fragment must be built through
        // newInstance.
        mPage =     (Page) getArguments().getSerializable(ARG_PAGE);
        mMenu =     (Menu) getArguments().getSerializable(ARG_MENU);
        mFromPage = (Page) getArguments().getSerializable(ARG_FROM_PAGE);
        mFromMessage = (Message) getArguments().getSerializable(ARG_FROM_MESSAGE);
        // Stored here and again in onResume, so coming back to this fragment from another page
        // restores it as the current one.
        mPrefs.setCurrentMenu(mMenu);
        mPrefs.setCurrentPage(mPage);

        // Only on first creation; after recreation the child fragment manager restores the
        // component fragments itself, and adding them again would duplicate them.
        if( savedInstanceState == null ) {
            for (Component component : mPage.components) {
                // Components without their required data are skipped and only logged, so the page
                // simply shows fewer components.
                if( component.hasRequiredData() ) {
                    // Each component goes into component_container from fragment_page with its id
                    // as tag; commitAllowingStateLoss commits even if state was already saved, at
                    // the cost of the transaction possibly not being restored.
                    getChildFragmentManager().beginTransaction()
                            .add(R.id.component_container, component.getFragment(), component.id )
                            .commitAllowingStateLoss();
                } else {
                    Log.d(TAG, "component does not have required fields. name: "+component.name+", type: "+component.key);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnPageSelectedListener, otherwise this cast throws
        // ClassCastException.
        mPageListener = (OnPageSelectedListener) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        mPrefs.setCurrentMenu(mMenu);
        mPrefs.setCurrentPage(mPage);

        // Set title
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Requires an AppCompatActivity host with a support action bar; without one this returns
        // null.
        ActionBar supportActionBar = activity.getSupportActionBar();
        supportActionBar.setTitle( mPage.name );

        // Pages without a menu report an empty string as the menu name.
        mPageListener.onPageResumed(mPage, mMenu == null ? "" : mMenu.name );

        mEnterTime = System.currentTimeMillis();
    }

    @Override
    public void onPause() {
        super.onPause();

        long exitTime = System.currentTimeMillis();
        // Millis to seconds, e.g. entered at 10000 and left at 12500 gives 2500 / 1000 = 2.5.
        double pageViewDuration = (double) (exitTime - mEnterTime) / 1000;

        // Sent on every pause, so each resume/pause cycle yields its own event.
        mAnalytics.sendPageViewedEvent( mPage, mFromPage, mFromMessage, pageViewDuration );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager inserts the returned view into the
        // container itself.
        return inflater.inflate(R.layout.fragment_page, container, false);
    }

}
