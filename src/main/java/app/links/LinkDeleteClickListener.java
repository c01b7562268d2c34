/*
 * Forwards a click on a row's delete button to the adapter's action listener, passing the link
 * captured when the row was bound.
 */
package app.links;

import android.view.View;

public class LinkDeleteClickListener implements View.OnClickListener {
    public final LinkListAdapter adapter;
    public final Link link;

    public LinkDeleteClickListener(LinkListAdapter adapter, Link link) {
        this.adapter = adapter;
        this.link = link;
    }

    @Override
    public void onClick(View view) {
        adapter.actionListener.onLinkDeleted(link);
    }
}
