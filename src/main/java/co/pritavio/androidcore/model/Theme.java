/*
 * Serializable theme holding a key, a name, and primary, secondary and tertiary colors as strings.
 */
package co.pritavio.androidcore.model;

import java.io.Serializable;

public class Theme implements Serializable {
    public String                   key;
    public String                   name;
    public String                   primary_color;
    public String                   secondary_color;
    public String                   tertiary_color;
}
