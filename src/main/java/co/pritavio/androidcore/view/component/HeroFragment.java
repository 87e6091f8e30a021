/*
 * Renders a hero component by putting its nested content, either a single image or an
 * auto-advancing carousel, into the hero layout's container. onAttach keeps the host activity as
 * the page-selection listener, onCreate restores the hero from the arguments set by newInstance,
 * and onCreateView picks a builder by the nested component's type. Tapping a carousel image first
 * records an action event. A page link then switches pages through the host, and a plain link goes
 * to handleLink.
 */
package co.pritavio.androidcore.view.component;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Carousel;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.Hero;
import co.pritavio.androidcore.model.component.Image;
import co.pritavio.androidcore.model.component.Link;
import co.pritavio.androidcore.model.component.PageLink;
import co.pritavio.androidcore.view.BaseFragment;
import co.pritavio.androidcore.view.OnPageSelectedListener;
import co.pritavio.androidcore.view.custom.PresizedImageView;
import co.pritavio.androidcore.view.custom.carousel.CarouselView;
import co.pritavio.androidcore.view.custom.carousel.OnCarouselViewChanged;

import com.squareup.picasso.Picasso;
import com.synnapps.carouselview.ImageListener;

/**
 * A fragment that displays an {@link Hero} component.
 */
public class HeroFragment extends BaseFragment {

    private static final String ARG_HERO = "HeroFragment.Hero";

    private OnPageSelectedListener mPageSelectedListener;

    private Hero mHero;

    public HeroFragment() {}

    public static HeroFragment newInstance(Hero hero) {
        HeroFragment fragment = new HeroFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_HERO, hero);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mHero = (Hero) getArguments().getSerializable(ARG_HERO);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnPageSelectedListener; any other host makes this cast
        // throw a ClassCastException on attach.
        mPageSelectedListener = (OnPageSelectedListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the view
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_hero, container, false);
        final ViewGroup layoutContainer = view.findViewById(R.id.layout_container);

        // get the component
        Component heroComponent = mHero.fields.component;

        View componentView = null;
        // Only Image and Carousel are handled. Any other nested component, or none, leaves the
        // container empty, and the hero layout is still returned.
        if (heroComponent instanceof Image) {
            componentView = getImageView(getActivity(), container, (Image) heroComponent);
        } else if (heroComponent instanceof Carousel) {
            componentView = getCarouselView(getActivity(), container, (Carousel) heroComponent);
        }

        // add the component
        if (componentView != null) {
            layoutContainer.addView(componentView);
        }

        return view;
    }

    /**
     * INTERNAL: Returns a {@link View} that represents an image {@link Component}.
     *
     * @param context   context
     * @param parent    parent
     * @param image     the image component
     *
     * @return {@link View} that represents an image {@link Component}
     */
    private View getImageView(Context context, ViewGroup parent, Image image) {
        // inflate the view
        final View view = LayoutInflater.from(context).inflate(R.layout.layout_image, parent, false);
        final PresizedImageView imageView = view.findViewById(R.id.image);

        // The accessibility label and component are set before Picasso starts loading; a spinner
        // drawable shows until the image arrives.
        imageView.setContentDescription(image.getAccessibilityLabel());
        imageView.setImageComponent(image);
        Picasso.with(context)
                .load(image.fields.url)
                .placeholder(R.drawable.spinning_progress)
                .into(imageView);

        return view;
    }

    /**
     * INTERNAL: Returns a {@link View} that represents a carousel {@link Component}.
     *
     * @param context   context
     * @param parent    parent
     * @param carousel  the carousel component
     *
     * @return {@link View} that represents a carousel {@link Component}
     */
    private View getCarouselView(Context context, final ViewGroup parent, final Carousel carousel) {
        // inflate the view
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_carousel, parent, false);
        final CarouselView carouselView = view.findViewById(R.id.carousel_view);

        // The component gives the interval in seconds and the view takes milliseconds, so a value
        // of 5 becomes 5000.
        carouselView.setSlideInterval(carousel.fields.scroll_interval * 1000);
        carouselView.setPageCount(carousel.fields.items.size());
        carouselView.setFillColor(ColorHelper.getPrimaryColor(getActivity()));
        carouselView.setPageTransformer(CarouselView.PAGE_TRANSFORMER_FLOW);
        // Title, caption and content description start from the first item, so an empty item list
        // makes get(0) throw here.
        carouselView.setTitle(carousel.fields.items.get(0).fields.title);
        carouselView.setCaption(carousel.fields.items.get(0).fields.caption);
        carouselView.setContentDescription(carousel.fields.items.get(0).fields.caption);
        carouselView.setImageListener(new ImageListener() {
            @Override
            public void setImageForPosition(int position, ImageView imageView) {
                // position indexes straight into the item list, so it must stay below the count
                // passed to setPageCount.
                Carousel.Fields.CarouselItem item = carousel.fields.items.get(position);

                // image
                if (item.fields.image != null) {
                    // Items without an image get no load and no content description.
                    imageView.setContentDescription(item.fields.image.getAccessibilityLabel());
                    Picasso.with(getActivity())
                            .load(item.fields.image.fields.url)
                            .placeholder(R.drawable.spinning_progress)
                            .into(imageView);
                }

                // link
                if (item.fields.link != null) {
                    // PageLink is tested before Link. A link of any other type gets no click
                    // listener.
                    if (item.fields.link instanceof PageLink) {
                        final PageLink link = (PageLink) item.fields.link;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                carousel.recordActionEvent(mAnalytics, mPrefs);
                                // Resolves the page id through the preferences and passes that
                                // page to the host together with the current page.
                                Page page = mPrefs.getPageById(link.fields.page_id);
                                mPageSelectedListener.onPageSelected(page, mPrefs.getCurrentPage());
                            }
                        });
                    } else if (item.fields.link instanceof Link) {
                        final Link link = (Link) item.fields.link;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                carousel.recordActionEvent(mAnalytics, mPrefs);
                                handleLink(link.fields.url);
                            }
                        });
                    }
                }
            }
        });
        carouselView.setOnViewChangedListener(new OnCarouselViewChanged() {
            @Override
            public void onViewChanged(int position) {
                // Keeps title, caption and content description in step with the visible slide,
                // indexing the same item list as the image listener.
                carouselView.setTitle(carousel.fields.items.get(position).fields.title);
                carouselView.setCaption(carousel.fields.items.get(position).fields.caption);
                carouselView.setContentDescription(carousel.fields.items.get(position).fields.caption);
            }
        });

        return view;
    }
}
