/*
 * Turns a click on a list row into a selection of the link at that row's current adapter position.
 */
package app.links;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class LinkSelectClickListener implements View.OnClickListener {
    public final LinkListAdapter adapter;
    public final LinkListAdapter.LinkViewHolder holder;

    public LinkSelectClickListener(LinkListAdapter adapter, LinkListAdapter.LinkViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // Хоть это и маловероятно, но элемент может исчезнуть пока
        // ожидался клик
        int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition == RecyclerView.NO_POSITION)
            return;

        // The position is read at click time, so rows shifted by inserts or removals since binding
        // still map to the right link.
        Link link = adapter.links.get(adapterPosition);
        adapter.actionListener.onLinkSelected(link);
    }
}
