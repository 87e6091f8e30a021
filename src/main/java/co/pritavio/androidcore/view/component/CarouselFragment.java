/*
 * Shows a carousel of images with the current slide's title and caption, where a slide can open
 * another app page or an external URL when tapped. newInstance stores the Carousel model in the
 * arguments, onCreate restores it and fetches the preference helper, and onAttach takes the host
 * activity as the listener for page navigation. onCreateView configures the CarouselView from the
 * model. The view then calls the image listener for each slide position and the view-changed
 * listener when the current slide changes, and both index into the same item list.
 */
package co.pritavio.androidcore.view.component;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Carousel;
import co.pritavio.androidcore.model.component.Link;
import co.pritavio.androidcore.model.component.PageLink;
import co.pritavio.androidcore.view.BaseFragment;
import co.pritavio.androidcore.view.OnPageSelectedListener;
import co.pritavio.androidcore.view.custom.carousel.CarouselView;
import co.pritavio.androidcore.view.custom.carousel.OnCarouselViewChanged;

import com.squareup.picasso.Picasso;
import com.synnapps.carouselview.ImageListener;

/**
 * Use the {@link CarouselFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CarouselFragment extends BaseFragment {
    // the fragment initialization parameters
    private static final String ARG_CAROUSEL = "CarouselFragment.Carousel";

    /**
     * Set from the host context in onAttach; taps on page-link slides are forwarded to it.
     */
    private OnPageSelectedListener mPageSelectedListener;

    // carousel
    private Carousel mCarousel;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CarouselFragment.
     */
    public static CarouselFragment newInstance(Carousel carousel) {
        CarouselFragment fragment = new CarouselFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CAROUSEL, carousel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mPrefs is needed later by page-link taps, to resolve pages, and by action logging.
        mPrefs = PreferenceHelper.getInstance(getActivity());
        if (getArguments() != null) {
            mCarousel = (Carousel) getArguments().getSerializable(ARG_CAROUSEL);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement
        // OnPageSelectedListener, so every host of this fragment must implement it.
        mPageSelectedListener = (OnPageSelectedListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // setup the view
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_carousel, container, false);
        final CarouselView carouselView = view.findViewById(R.id.carousel_view);

        AccessibilityManager accessibilityManager =
                (AccessibilityManager)getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // While touch exploration is on, a fixed large interval replaces the configured one, so
        // slides do not advance on the configured schedule while the user explores them.
        if (accessibilityManager.isTouchExplorationEnabled()) {
            carouselView.setSlideInterval(1000000);
        }
        else{
            // scroll_interval is multiplied by 1000 before it is passed on; for example, a value
            // of 5 becomes 5000.
            carouselView.setSlideInterval(mCarousel.fields.scroll_interval * 1000);
        }

        // The page count is the item count, and the positions passed to both listeners below are
        // used directly as indexes into items.
        carouselView.setPageCount(mCarousel.fields.items.size());
        carouselView.setFillColor(ColorHelper.getPrimaryColor(getActivity()));

        carouselView.setPageTransformer(CarouselView.PAGE_TRANSFORMER_FLOW);

        // The first item's title and caption are set up front, so text shows before any slide
        // change is reported. This requires items to have at least one entry, since get(0) throws
        // on an empty list.
        carouselView.setTitle(mCarousel.fields.items.get(0).fields.title);
        carouselView.setCaption(mCarousel.fields.items.get(0).fields.caption);

        carouselView.setImageListener(new ImageListener()
        {
            @Override
            public void setImageForPosition(int position, ImageView imageView) {

                // Runs once per slide position and sets the accessibility description, the image
                // and the tap behavior on the supplied ImageView.
                Carousel.Fields.CarouselItem item = mCarousel.fields.items.get(position);

                // Joins the title and caption with a dot; for example, title "Menu" and caption
                // "Today" give "Menu.Today".
                imageView.setContentDescription(item.fields.title +"."+item.fields.caption);

                // load image
                if (item.fields.image !=null) {
                    // Picasso loads the image asynchronously and shows the spinning progress
                    // drawable until it arrives; slides without an image get no load request.
                    Picasso.with(getActivity())
                            .load(item.fields.image.fields.url)
                            .placeholder(R.drawable.spinning_progress)
                            .into(imageView);
                }

                // check for link
                if (item.fields.link != null)
                {
                    // Linked slides get a description that starts with the two-finger swipe hint,
                    // replacing the one set above.
                    imageView.setContentDescription("Multi-page view. swipe with two fingers to switch pages."+item.fields.title +"."+item.fields.caption);

                    // handle deep links within the application
                    if (item.fields.link instanceof PageLink) {
                        // A PageLink stays inside the app. The tap logs the action, resolves the
                        // target page from its page_id through mPrefs, and hands that page and the
                        // current page to the host listener.
                        final PageLink link = (PageLink) item.fields.link;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // log action
                                mCarousel.recordActionEvent(mAnalytics, mPrefs);

                                // build page
                                final Page page = mPrefs.getPageById(link.fields.page_id);

                                // handle click in container activity
                                mPageSelectedListener.onPageSelected(page, mPrefs.getCurrentPage());
                            }
                        });
                    }
                    // handle open a url externally
                    else if (item.fields.link instanceof Link){
                        // PageLink is checked first, so this branch takes only Link items that are
                        // not PageLinks. It logs the action and passes the URL to handleLink.
                        final Link link = (Link) item.fields.link;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // log action
                                mCarousel.recordActionEvent(mAnalytics, mPrefs);
                                // handle click
                                handleLink(link.fields.url);
                            }
                        });
                    }
                }
            }
        });

        // Keeps the title and caption in step with the index the carousel reports as current.
        carouselView.setOnViewChangedListener(new OnCarouselViewChanged() {
            @Override
            public void onViewChanged(int index) {

                carouselView.setTitle(mCarousel.fields.items.get(index).fields.title);
                carouselView.setCaption(mCarousel.fields.items.get(index).fields.caption);
            }
        });

        return view;
    }

}
