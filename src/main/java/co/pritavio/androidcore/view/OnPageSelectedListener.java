/*
 * Navigation callbacks the hosting activity implements; MessagesFragment casts its attached
 * Context to this type in onAttach.
 */
package co.pritavio.androidcore.view;

import co.pritavio.androidcore.model.Menu;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.Page;

public interface OnPageSelectedListener {
    void onMenuSelected(Menu menu, Page page);
    void onPageSelected(Page page);
    void onPageSelected(Page page, Page fromPage);
    /**
     * Called when a tapped message's deep link resolves to a page.
     */
    void onPageSelected(Page page, Message message);
    /**
     * MessagesFragment passes a null page and its screen title each time it resumes.
     */
    void onPageResumed(Page page, String title);
}
