/*
 * Reports an asynchronous page lookup: the page found, or a bare failure.
 */
package co.pritavio.androidcore.view;

import co.pritavio.androidcore.model.Page;

public interface OnPageRetrievedCallback {
    void onPageRetrieved(Page linkedPage);
    void onPageRetrieveFailed();
}
