/*
 * Response wrapper holding application versions, an empty list unless filled.
 */
package co.pritavio.androidcore.model.tenant;

import java.util.ArrayList;
import java.util.List;

public class ApplicationVersionsResponse {
    public List<ApplicationVersion> applications = new ArrayList<>();
}
