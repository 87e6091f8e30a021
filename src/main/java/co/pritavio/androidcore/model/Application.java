/*
 * Serializable model of one app's configuration: display text, a Theme, two policy links, a home
 * value, and its menus and pages, each held both as an ordered list and as a map keyed by string.
 * Nothing here keeps each map and its list in step, so whoever fills them must do so.
 */
package co.pritavio.androidcore.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Application implements Serializable {
    public String                   about;
    public Theme                    theme;
    public String                   name;
    public String                   terms_of_use_url;
    public String                   privacy_policy_url;
    public String                   home;
    public List<String>             homePages               = new ArrayList<>();
    public Map<String,Menu>         structureMap            = new HashMap<>();
    public Map<String,Page>         pageMap                 = new HashMap<>();
    public List<Menu>               structures              = new ArrayList<>();
    public List<Page>               pages                   = new ArrayList<>();
}
