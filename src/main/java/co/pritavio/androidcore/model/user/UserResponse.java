/*
 * Wraps a list of users that starts empty rather than null.
 */
package co.pritavio.androidcore.model.user;

import java.util.ArrayList;
import java.util.List;

public class UserResponse {
    public List<User> users = new ArrayList<>();
}
