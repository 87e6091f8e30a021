/*
 * Plain holder for an error reply's detail, status and code strings.
 */
package co.pritavio.androidcore.model;

public class ErrorBody {
    public String                   detail;
    public String                   status;
    public String                   code;
}
