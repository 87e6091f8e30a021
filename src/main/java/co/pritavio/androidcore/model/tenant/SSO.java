/*
 * One SSO configuration: id, reauthenticate flag, selected index and URLs.
 */
package co.pritavio.androidcore.model.tenant;

import java.util.List;

public class SSO {
    public String id;
    public boolean reauthenticate;
    public int selectedIndex;
    public List<String> urls;
}
