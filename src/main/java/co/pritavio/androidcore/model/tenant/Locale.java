/*
 * One locale entry: code, name, URL, version string and default flag.
 */
package co.pritavio.androidcore.model.tenant;

public class Locale {
    public String code;
    public String name;
    public String url;
    public String version;
    public boolean is_default;
}
