/*
 * Serializable response that wraps only the MFA details.
 */
package co.pritavio.androidcore.model.user;

import java.io.Serializable;

public class TokenResponseMFA implements Serializable {
    public MFA mfa;
}
