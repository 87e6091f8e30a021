/*
 * One app version entry: version number, hash defaulting to empty, and URL.
 */
package co.pritavio.androidcore.model.tenant;

public class ApplicationVersion {
    public int version;
    public String hash = "";
    public String url;
}
