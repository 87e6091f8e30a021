/*
 * User record with name parts, avatar, locale, birthday, activity flag and username; group_ids
 * starts as an empty list rather than null.
 */
package co.pritavio.androidcore.model.user;

import java.util.ArrayList;
import java.util.List;

public class User {
    public String id; // user id
    public String title;
    public String first_name;
    public String middle_name;
    public String last_name;
    public String avatar_url;
    public String locale;
    public String birthday;
    public List<String> group_ids = new ArrayList<>();
    public boolean active;
    public String username;
}
