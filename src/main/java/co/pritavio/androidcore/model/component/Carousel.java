/*
 * Carousel component whose Fields hold a style, a scroll interval and a list of items. Each item
 * nests its own title, caption, label, Image and an optional linked Component. It renders through
 * CarouselFragment, and hasRequiredData checks the image of every item.
 */
package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.CarouselFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Carousel extends Component {
    public static final String KEY = "Carousel";
    public Fields               fields = new Fields();

    public class Fields implements Serializable {
        public String           style;
        public int              scroll_interval;
        public List<CarouselItem> items           = new ArrayList<>();
        public class CarouselItem implements Serializable {
            public CarouselItemFields fields     = new CarouselItemFields();
            public class CarouselItemFields implements Serializable {
                public String   title;
                public String   caption;
                public String   accessibility_label;
                public Image    image;
                /**
                 * hasRequiredData does not check this link, so it may be null.
                 */
                public Component link;
            }
        }
    }

    @Override
    public Fragment getFragment() {
        return CarouselFragment.newInstance(this);
    }

    @Override
    public boolean hasRequiredData() {
        // The data is valid only if the base check passes, the item list is non-empty, and every
        // item has an Image that passes its own check. One bad item rejects the whole carousel:
        // for example, three items where the second has no image returns false.
        boolean hasRequiredData = super.hasRequiredData();
        if (hasRequiredData) {
            if (fields.items == null || fields.items.isEmpty()) {
                return false;
            }
            for (Fields.CarouselItem item : fields.items) {
                if (item.fields.image == null) {
                    return false;
                }
                if (!item.fields.image.hasRequiredData()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
