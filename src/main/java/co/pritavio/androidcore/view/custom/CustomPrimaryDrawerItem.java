/*
 * A drawer row built on CustomBasePrimaryDrawerItem that can show an expand arrow and indent its
 * icon. Fluent with* setters set the arrow colour, rotation angles, expandability and indentation;
 * bindView applies them each time the row is bound. A click on the arrow container animates the
 * arrow and toggles expansion through the ExpandableExtension of the FastAdapter given to the
 * constructor. That adapter is also how the item finds its own position. The IClickable listener
 * getters and setters return null.
 */
package co.pritavio.androidcore.view.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import co.pritavio.androidcore.R;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IClickable;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.expandable.ExpandableExtension;
import com.mikepenz.fastadapter.listeners.OnClickListener;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.holder.ColorHolder;
import com.mikepenz.materialdrawer.icons.MaterialDrawerFont;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.List;

/**
 * DrawerItem which holds a simple primary item
 */
public class CustomPrimaryDrawerItem extends CustomBasePrimaryDrawerItem<CustomPrimaryDrawerItem, CustomPrimaryDrawerItem.ViewHolder> implements IClickable {
  /**
   * When null, bindView tints the arrow with the item's icon colour.
   */
  protected ColorHolder arrowColor;
  /**
   * Rotation in degrees: the start angle applies while collapsed and the end angle while expanded.
   */
  protected int arrowRotationAngleStart = 0;
  protected int arrowRotationAngleEnd = 180;
  protected boolean expandable = false;
  protected boolean secondary = false;

  /**
   * Must be the adapter holding this item; it supplies the item's position and the
   * ExpandableExtension when the arrow is clicked.
   */
  private final FastAdapter<IDrawerItem> adapter;

  public CustomPrimaryDrawerItem(FastAdapter<IDrawerItem> adapter) {
    this.adapter = adapter;
  }

  public CustomPrimaryDrawerItem withArrowColor(int color) {
    this.arrowColor = ColorHolder.fromColor(color);
    return this;
  }

  public CustomPrimaryDrawerItem withArrowColorRes(int colorResId) {
    this.arrowColor = ColorHolder.fromColorRes(colorResId);
    return this;
  }

  public CustomPrimaryDrawerItem withArrowRotationAngleStart(int arrowRotationAngleStart) {
    this.arrowRotationAngleStart = arrowRotationAngleStart;
    return this;
  }

  public CustomPrimaryDrawerItem withArrowRotationAngleEnd(int arrowRotationAngleEnd) {
    this.arrowRotationAngleEnd = arrowRotationAngleEnd;
    return this;
  }

  public CustomPrimaryDrawerItem withExpandable(boolean expandable) {
    this.expandable = expandable;
    return this;
  }

  public CustomPrimaryDrawerItem withSecondary(boolean secondary) {
    this.secondary = secondary;
    return this;
  }

  @Override
  public int getType() {
    return R.id.material_drawer_item_custom_url_item;
  }

  @Override
  public int getLayoutRes() {
    return R.layout.material_drawer_custom;
  }

  /**
   * Overridden so chained calls keep the CustomPrimaryDrawerItem type.
   */
  @Override
  public CustomPrimaryDrawerItem withOnDrawerItemClickListener(Drawer.OnDrawerItemClickListener onDrawerItemClickListener) {
    this.mOnDrawerItemClickListener = onDrawerItemClickListener;
    return this;
  }

  @Override
  public OnClickListener getOnPreItemClickListener() {
    return null;
  }

  @Override
  public IItem withOnItemPreClickListener(OnClickListener onItemPreClickListener) {
    return null;
  }

  @Override
  public OnClickListener getOnItemClickListener() {
    return null;
  }

  @Override
  public IItem withOnItemClickListener(OnClickListener onItemClickListener) {
    return null;
  }

  @Override
  public void bindView(final ViewHolder viewHolder, List payloads) {
    super.bindView(viewHolder, payloads);

    //get the context
    final Context ctx = viewHolder.itemView.getContext();

    //bind the basic view parts
    bindViewHelper(viewHolder);

    //set the arrow and handle the state
    if (expandable) {
      viewHolder.arrow.setVisibility(View.VISIBLE);
      // Only an IconicsDrawable can be tinted here; the ViewHolder installs one, and any other
      // drawable keeps its own colour.
      if (viewHolder.arrow.getDrawable() instanceof IconicsDrawable) {
        ((IconicsDrawable) viewHolder.arrow.getDrawable()).color(arrowColor != null ? arrowColor.color(ctx) : getIconColor(ctx));
      }

      //we have set the arrow we want to set the rotation to it
      viewHolder.arrow.clearAnimation();
      viewHolder.arrow.setRotation(isExpanded() ? arrowRotationAngleEnd : arrowRotationAngleStart);

      // Set again on every bind, replacing the listener left by the holder's previous item.
      viewHolder.itemView.findViewById(R.id.material_drawer_arrow_container).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (isEnabled()) {
            // The arrow animates only for enabled items with sub items, but the toggle below runs
            // in every case.
            if (getSubItems() != null) {
              //isExpanded true is used because this is invoked before the state change
              if (isExpanded()) {
                ViewCompat.animate(viewHolder.arrow).rotation(arrowRotationAngleStart).start();
              } else {
                ViewCompat.animate(viewHolder.arrow).rotation(arrowRotationAngleEnd).start();
              }
            }
          }

          // The position is looked up at click time, so it stays current after items above it
          // expand or collapse.
          int position = adapter.getPosition(CustomPrimaryDrawerItem.this);
          ExpandableExtension ext = adapter.getExtension(ExpandableExtension.class);
          ext.toggleExpandable(position);
        }
      });
    } else {
      viewHolder.arrow.setVisibility(View.GONE);
    }

    // Secondary items indent the icon by the drawer's vertical padding; other items reset it to
    // zero because a recycled holder may carry the indent.
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.icon.getLayoutParams();
    if (secondary) {
      Resources resources = viewHolder.view.getResources();

      params.setMargins(resources.getDimensionPixelSize(R.dimen.material_drawer_vertical_padding), 0, 0, 0);
    } else {
      params.setMargins(0, 0, 0, 0);
    }

    //call the onPostBindView method to trigger post bind view actions (like the listener to modify the item if required)
    onPostBindView(this, viewHolder.itemView);
  }

  @Override
  public ViewHolder getViewHolder(View v) {
    return new ViewHolder(v);
  }

  /**
   * The arrow icon is created once per holder at 16dp with 2dp padding and stays black until
   * bindView tints it.
   */
  public class ViewHolder extends CustomBaseViewHolder {
    public ImageView arrow;

    public ViewHolder(View view) {
      super(view);
      this.arrow = view.findViewById(R.id.material_drawer_arrow);

      IconicsDrawable icon = new IconicsDrawable(view.getContext(), MaterialDrawerFont.Icon.mdf_expand_more).sizeDp(16).paddingDp(2).color(Color.BLACK);
      this.arrow.setImageDrawable(icon);
    }
  }
}
