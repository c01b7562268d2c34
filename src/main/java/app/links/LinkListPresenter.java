package app.links;

import app.base.LifecycleCallback;

import java.util.UUID;

public interface LinkListPresenter extends LifecycleCallback, LinkListAdapter.LinkActionListener {
    void onAddLinkClicked();

    /*
     * Обновляет информацию об изменённой связи
     */
    void onLinkUpdated(UUID linkId);

    /**
     * Only records the link as current, without redrawing or animating.
     */
    void restoreSelectedLink(Link link);

    /**
     * Selects the link with this id in the list and records it as current; an unknown id clears
     * the selection.
     */
    void selectLinkById(UUID linkId);
}
