/*
 * Tenant with external id and name; toString returns just the name, possibly null.
 */
package co.pritavio.androidcore.model.tenant;

public class Tenant {
    public String external_id;
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
