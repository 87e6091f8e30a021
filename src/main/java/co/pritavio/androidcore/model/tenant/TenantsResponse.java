/*
 * Response wrapper holding the tenant list, which stays null unless assigned.
 */
package co.pritavio.androidcore.model.tenant;

import java.util.List;

public class TenantsResponse {
    public List<Tenant> tenants;
}
