/*
 * Serializable menu node that forms a tree through children. Each node carries display data (name,
 * color, glyph or glyph Image), a single page value and a list of page values. As in InboxMessage,
 * equality and hashing use only id, so a menu with a null id equals any other menu with a null id.
 */
package co.pritavio.androidcore.model;

import co.pritavio.androidcore.model.component.Image;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Menu implements Serializable {
    public String                   id;
    public String                   name;
    public String                   key;
    public String                   color;
    public String                   glyph;
    public Image                    glyph_image;
    public String                   page;
    public List<String>             pages                   = new ArrayList<>();
    public List<Menu>               children                = new ArrayList<>();

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("id: ").append(id).append(", ");
        builder.append("name: ").append(name);
        return builder.toString();
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Menu)) {
            return false;
        }

        Menu menu = (Menu) object;
        return Objects.equals(menu.id, id);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Uses the same formula as the other models, so a null id gives 159.
        hash = 53 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }
}
