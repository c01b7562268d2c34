/*
 * Presents the link list. It reads links from the LinkManager singleton, pushes them to the list
 * fragment and tracks the link the user is on as currentLink. The fragment is stored as
 * LinkListScreen but cast to LinkListFragment in every call. The constructor registers this
 * presenter on the fragment, so the presenter must be created before the fragment's view. The view
 * field drives selection animations and refreshes; it is not assigned here and must be set before
 * any action that uses it.
 */
package app.links;

import app.device.LinkManager;
import app.sensor.list.SharedState;
import app.touch.SwipeDirection;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class LinkListPresenterImpl implements LinkListPresenter {
    public LinkListView view;
    public Link currentLink;
    public LinkListScreen fragment;

    public LinkListPresenterImpl(LinkListScreen fragment) {
        this.currentLink = null;
        this.fragment = fragment;
        ((LinkListFragment)this.fragment).presenter = this;
    }

    @Override
    public void onReady() {
        if (LinkManager.getInstance().copyLinks().size() == 0) {
            ((LinkListFragment) fragment).showEmptyState();
        } else {
            List<Link> links = LinkManager.getInstance().copyLinks();
            ((LinkListFragment) fragment).setLinks(links);
            ((LinkListFragment) fragment).selectLinkInList(links.get(0));
        }
    }

    @Override
    public void onAddLinkClicked() {
        Link newLink = LinkManager.getInstance().createLink();
        ((LinkListFragment) fragment).addLinkToList(newLink);
        ((LinkListFragment) fragment).selectLinkInList(newLink);
        view.animateLinkSelection(SwipeDirection.BOTTOM_TO_TOP, newLink);
        this.currentLink = newLink;
    }

    @Override
    public void onLinkSelected(Link link) {
        // Reference comparison: reselecting the same object does nothing.
        if (link == this.currentLink)
            return;

        // Направление зависит от того, что встретится в списке раньше: текущая связь или выбранная
        SwipeDirection direction = this.currentLink == null ? SwipeDirection.TOP_TO_BOTTOM : SwipeDirection.BOTTOM_TO_TOP;
        // For example, with links [A, B, C], moving from A to C meets A first and gives
        // BOTTOM_TO_TOP; moving from C to A also meets A first and gives TOP_TO_BOTTOM.
        for (Link l: LinkManager.getInstance().copyLinks()) {
            if (this.currentLink != null && l.uuid.equals(this.currentLink.uuid)) {
                direction = SwipeDirection.BOTTOM_TO_TOP;
                break;
            }
            if (l.uuid.equals(link.uuid)) {
                direction = SwipeDirection.TOP_TO_BOTTOM;
                break;
            }
        }

        ((LinkListFragment) fragment).selectLinkInList(link);
        view.animateLinkSelection(direction, link);
        this.currentLink = link;
    }

    @Override
    public void onLinkDeleted(Link link) {
        LinkManager manager = LinkManager.getInstance();
        // Removal runs while holding the manager's lock and drops every entry with this uuid, not
        // only the first.
        synchronized (manager.lock) {
            Iterator<Link> it = manager.links.iterator();
            while (it.hasNext()) {
                if (it.next().uuid.equals(link.uuid)) {
                    it.remove();
                }
            }
            // The shared state is reset only when it is at version 2 and holds this very link
            // object, compared by reference.
            if (SharedState.getInstance().version == 2 && SharedState.getInstance().data == link) {
                SharedState state = SharedState.getInstance();
                state.version = 1;
                state.data = null;
            }
        }
        view.refreshLinkList();
    }

    @Override
    public void onLinkUpdated(UUID linkId) {
        // Обновляем список при изменении связи
        Link link = LinkManager.getInstance().findLink(linkId);
        // When the manager no longer finds the id, the whole list is rebuilt: either the empty
        // state is shown, or the first link becomes current and is selected.
        if (link == null){
            if (LinkManager.getInstance().copyLinks().size() == 0) {
                view.showEmptyState();
                ((LinkListFragment) fragment).showEmptyState();
            } else {

                List<Link> links = LinkManager.getInstance().copyLinks();
                ((LinkListFragment) fragment).setLinks(links);

                this.currentLink = links.get(0);
                ((LinkListFragment) fragment).selectLinkInList(this.currentLink);
                view.animateLinkSelection(SwipeDirection.TOP_TO_BOTTOM, this.currentLink);
            }
            return;
        }

        LinkListAdapter adapter = ((LinkListFragment) fragment).adapter;
        int position = -1;
        for (int i = 0, size = adapter.links.size(); i < size; i++) {
            Link l = adapter.links.get(i);
            if (l.uuid.equals(link.uuid)) {
                // The entry is replaced with the manager's object so the row shows its current
                // fields; an id that is not in the adapter changes nothing.
                adapter.links.set(i, link);
                position = i;
                break;
            }
        }
        if (position > -1)
            adapter.notifyItemChanged(position);
    }

    @Override
    public void restoreSelectedLink(Link link) {
        this.currentLink = link;
    }

    @Override
    public void selectLinkById(UUID linkId) {
        Link link = LinkManager.getInstance().findLink(linkId);
        ((LinkListFragment) fragment).selectLinkInList(link);
        restoreSelectedLink(link);
    }
}
