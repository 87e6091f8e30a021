/*
 * Field-only holder of claim values, with no methods and no constructor of its own.
 */
package co.pritavio.androidcore.model.user;

public class Claims {
    public String iss;
    public String sub;
    public long iat;
    public long exp;
    public int tenant;
    public String type;
}
