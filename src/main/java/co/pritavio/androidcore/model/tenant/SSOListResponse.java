/*
 * Response wrapper holding SSO configurations, an empty list unless filled.
 */
package co.pritavio.androidcore.model.tenant;

import java.util.ArrayList;
import java.util.List;

public class SSOListResponse {
    public List<SSO> sso_configs = new ArrayList<>();
}
