/*
 * Lazily created singleton registry that maps component key strings to their classes, so code can
 * pick which class to build for a key. The constructor seeds the built-in types, and
 * registerComponents adds entries or overrides them. getComponentClass falls back to
 * ErrorComponent for any key it does not find.
 */
package co.pritavio.androidcore.model.component;

import java.util.HashMap;
import java.util.Map;

public class ComponentSet {
    private static ComponentSet mInstance;
    private final Map<String, Class<? extends Component>> mComponentSet = new HashMap<>();

    public static ComponentSet getInstance() {
        if (mInstance == null) {
            mInstance = new ComponentSet();
        }
        return mInstance;
    }

    private ComponentSet() {
        // Keys come from each class's KEY constant; note that Html registers under "HTML", not
        // "Html".
        mComponentSet.put(CalendarEvent.KEY,        CalendarEvent.class);
        mComponentSet.put(Carousel.KEY,             Carousel.class);
        mComponentSet.put(ChildrenCollection.KEY,   ChildrenCollection.class);
        mComponentSet.put(ComponentCollection.KEY,  ComponentCollection.class);
        mComponentSet.put(Markdown.KEY,             Markdown.class);
        mComponentSet.put(Email.KEY,                Email.class);
        mComponentSet.put(File.KEY,                 File.class);
        mComponentSet.put(Hero.KEY,                 Hero.class);
        mComponentSet.put(Html.KEY,                 Html.class);
        mComponentSet.put(Image.KEY,                Image.class);
        mComponentSet.put(Link.KEY,                 Link.class);
        mComponentSet.put(LinkCollection.KEY,       LinkCollection.class);
        mComponentSet.put(PageLink.KEY,             PageLink.class);
        mComponentSet.put(Phone.KEY,                Phone.class);
        mComponentSet.put(PointOfInterest.KEY,      PointOfInterest.class);
        mComponentSet.put(Video.KEY,                Video.class);
    }

    /**
     * A null or unknown key yields ErrorComponent.class rather than null.
     */
    public Class getComponentClass(String key) {
        Class componentClass = mComponentSet.get(key);
        if (componentClass == null) {
            componentClass = ErrorComponent.class;
        }
        return componentClass;
    }

    public void registerComponents(Map<String, Class<? extends Component>> componentMap) {
        // putAll replaces any built-in entry with the same key, so a caller can swap in a
        // different class for a key such as "Image".
        mComponentSet.putAll(componentMap);
    }
}
