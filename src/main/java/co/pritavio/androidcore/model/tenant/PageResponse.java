/*
 * Response wrapper holding a single Page in the member page.
 */
package co.pritavio.androidcore.model.tenant;

import co.pritavio.androidcore.model.Page;

public class PageResponse {
    public Page page;
}
