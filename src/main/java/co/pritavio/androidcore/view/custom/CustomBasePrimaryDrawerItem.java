/*
 * Binds custom MaterialDrawer rows the way primary items are bound. bindViewHelper is protected so
 * subclasses can call it with their CustomBaseViewHolder. It applies the item's selected and
 * enabled state, background, text colours, typeface, icons and level padding to the holder's
 * views. Colours are resolved on every bind from the item and the row's context. Tapping the row
 * never expands the item.
 */
package co.pritavio.androidcore.view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import com.mikepenz.materialdrawer.holder.ImageHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.BaseDrawerItem;
import com.mikepenz.materialdrawer.util.DrawerUIUtils;

/**
 * Base of drawer items bound to a CustomBaseViewHolder: binds the name, icon, colours and the
 * selected background the way MaterialDrawer's primary items do.
 */
public abstract class CustomBasePrimaryDrawerItem<T, VH extends CustomBaseViewHolder> extends BaseDrawerItem<T, VH> {

    /**
     * A tap on the row does not expand the item; only the arrow does (see CustomPrimaryDrawerItem).
     */
    @Override
    public boolean isAutoExpanding() {
        return false;
    }

    /**
     * Binds the basic parts of the row: selection and enabled state, background, name and icon.
     */
    protected void bindViewHelper(CustomBaseViewHolder viewHolder) {
        // The row's own context, so colours and drawables resolve against the theme the row was
        // inflated with.
        Context ctx = viewHolder.itemView.getContext();

        // the id lets the drawer restore its selection
        viewHolder.itemView.setId(hashCode());
        viewHolder.itemView.setSelected(isSelected());
        viewHolder.itemView.setEnabled(isEnabled());

        int selectedColor = getSelectedColor(ctx);
        // This state list switches between the normal and selected text colour as the row's
        // selected state changes, so it depends on the setSelected call above.
        ColorStateList textColor = getTextColorStateList(getColor(ctx), getSelectedTextColor(ctx));
        int iconColor = getIconColor(ctx);
        int selectedIconColor = getSelectedIconColor(ctx);

        // the background, with its selected state
        DrawerUIUtils.themeDrawerItem(ctx, viewHolder.view, selectedColor, isSelectedBackgroundAnimated());

        StringHolder.applyTo(getName(), viewHolder.name);
        viewHolder.name.setTextColor(textColor);
        // A null typeface is not applied, so the name keeps whatever typeface the view already
        // has, including one left by an earlier bind of a recycled row.
        if (getTypeface() != null) {
            viewHolder.name.setTypeface(getTypeface());
        }

        // An icon or drawable gets a selected variant; an image from a url is loaded, or the view
        // hidden when there is no icon at all.
        Drawable icon = ImageHolder.decideIcon(getIcon(), ctx, iconColor, isIconTinted(), 1);
        if (icon != null) {
            // The selected icon is resolved only when a normal icon exists; applyMultiIconTo then
            // swaps between the two as the row's selected state changes.
            Drawable selectedIcon = ImageHolder.decideIcon(getSelectedIcon(), ctx, selectedIconColor, isIconTinted(), 1);
            ImageHolder.applyMultiIconTo(icon, iconColor, selectedIcon, selectedIconColor, isIconTinted(), viewHolder.icon);
        } else {
            ImageHolder.applyDecidedIconOrSetGone(getIcon(), viewHolder.icon, iconColor, isIconTinted(), 1);
        }

        // Vertical padding is chosen from the item's level.
        DrawerUIUtils.setDrawerVerticalPadding(viewHolder.view, level);
    }
}
