/*
 * Nested response shape: a login type plus a regular section that carries a URL.
 */
package co.pritavio.androidcore.model.user;

public class SSOLogin {
    public class Login {
        public String type;
        public Regular regular;
    }

    public class Regular {
        public String url;
    }

    public Login login;
}
