/*
 * Holds the row, icon and name views of a custom drawer row, looked up once so that bindViewHelper
 * can set them on every bind.
 */
package co.pritavio.androidcore.view.custom;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.R;

/**
 * Views of a drawer row built from R.layout.material_drawer_custom. The icon sits in a
 * LinearLayout, so its layout params are LinearLayout.LayoutParams.
 */
public class CustomBaseViewHolder extends RecyclerView.ViewHolder {
    protected View view;
    protected ImageView icon;
    protected TextView name;

    public CustomBaseViewHolder(View view) {
        super(view);
        // The same object as itemView, kept under this name for the drawer item's binding code.
        this.view = view;
        this.icon = view.findViewById(R.id.material_drawer_icon);
        this.name = view.findViewById(R.id.material_drawer_name);
    }
}
