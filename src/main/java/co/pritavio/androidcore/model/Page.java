/*
 * Serializable page model with a name, a theme, group names and a component list; equals and
 * hashCode depend on id alone, so sets, maps and list lookups treat pages with the same id as one
 * page.
 */
package co.pritavio.androidcore.model;

import co.pritavio.androidcore.model.component.Component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Page implements Serializable {
    public String                   id;
    public String                   name;
    public Theme                    theme;
    public List<String>             groups                  = new ArrayList<>();
    public List<Component>          components              = new ArrayList<>();

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Page)) {
            return false;
        }

        Page page = (Page) object;
        // Equality by id only, so a page read back from JSON matches the stored favourite.
        return page.id.equals(id);
    }

    @Override
    public int hashCode() {
        // Equal ids give equal hashes, as equals needs; a null id hashes to 53 * 3 = 159.
        int hash = 3;
        hash = 53 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }
}
