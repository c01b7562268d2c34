/*
 * Shows the list of links with an empty-state prompt and forwards user actions to its presenter.
 * The presenter must be assigned before the view is created, because onViewCreated hands it to the
 * adapter and then calls its onReady. onReady fills the list through setLinks or showEmptyState.
 * After that the presenter drives the screen through addLinkToList, selectLinkInList and the two
 * list-replacement methods, which also toggle the three empty-state texts.
 */
package app.links;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseFragment;
import app.loop.Host;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

public class LinkListFragment extends BaseFragment implements LinkListScreen {
    public static final int SCREEN_ID;

    static {
        SCREEN_ID = 0;
    }

    public static String getCanonicalClassName() {
        return LinkListFragment.class.getCanonicalName();
    }
    public LinkListPresenter presenter;
    public RecyclerView linkList;
    public LinkListAdapter adapter;
    public Host host;
    public TextView noLinkText;
    public TextView noLinkAddText;
    public TextView noLinkDescriptionText;

    @Override
    public void onResume() {
        super.onResume();
        // host is cast to MainActivity, so when it is not null it must be that activity.
        if (host != null) {
            ((MainActivity) host).showControlTitle(R.string.TOP_LEFT_LINK);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Context context = getContext();
        if (context == null) {
            // Without a context nothing is wired: the adapter stays null and the presenter is not
            // told the view is ready.
            return;
        }

        noLinkText = view.findViewById(R.id.text_no_link);

        noLinkAddText = view.findViewById(R.id.text_no_link_add);
        noLinkAddText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onAddLinkClicked();
            }
        });

        noLinkDescriptionText = view.findViewById(R.id.text_no_link_description);

        linkList = view.findViewById(R.id.recycler_link_list);
        // Turning off change animations lets the selection payload updates redraw rows without a
        // crossfade.
        if (linkList.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) linkList.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        linkList.setLayoutManager(layoutManager);
        adapter = new LinkListAdapter();
        adapter.actionListener = presenter;
        linkList.setAdapter(adapter);

        // Called last because the presenter uses the adapter and the empty-state texts set up
        // above straight away.
        presenter.onReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_link_list, container, false);
    }

    /*******************************************************
     * Экран
     ******************************************************/

    public void addLinkToList(Link link) {
        adapter.links.add(link);
        adapter.notifyItemInserted(adapter.links.size() - 1);
        noLinkText.setVisibility(View.GONE);
        noLinkAddText.setVisibility(View.GONE);
        noLinkDescriptionText.setVisibility(View.GONE);
        // The appended link also becomes the presenter's current link, but the highlighted row
        // does not change.
        presenter.restoreSelectedLink(link);
    }

    public void selectLinkInList(Link link) {
        int lastPosition = adapter.selectedPosition;
        int position;
        if (link != null) {
            int size = adapter.links.size();
            for (int i = 0; i < size; i++) {
                Link l = adapter.links.get(i);
                // If no row has this uuid, selectedPosition keeps its old value and the same row
                // stays highlighted.
                if (l.uuid.equals(link.uuid)) {
                    adapter.selectedPosition = i;
                    break;
                }
            }
            // Passing a payload object asks for a partial rebind of the old and new rows. For
            // example, with row 0 selected and the link at row 2 chosen, rows 0 and 2 are rebound
            // and the list scrolls to 2.
            adapter.notifyItemRangeChanged(lastPosition, 1, new Object());
            adapter.notifyItemRangeChanged(adapter.selectedPosition, 1, new Object());
            position = adapter.selectedPosition;
        } else {
            adapter.notifyItemChanged(lastPosition);
            adapter.selectedPosition = RecyclerView.NO_POSITION;
            position = RecyclerView.NO_POSITION;
        }
        linkList.scrollToPosition(position);
    }

    public void showEmptyState() {
        // A fresh empty list replaces the old one instead of clearing it, so a list handed over
        // earlier through setLinks is left untouched.
        adapter.links = new ArrayList<>();
        adapter.notifyDataSetChanged();
        adapter.notifyItemRangeInserted(0, adapter.links.size());
        noLinkText.setVisibility(View.VISIBLE);
        noLinkAddText.setVisibility(View.VISIBLE);
        noLinkDescriptionText.setVisibility(View.VISIBLE);
    }

    public void setLinks(List<Link> links) {
        // The adapter keeps this exact list, so later add and set calls on adapter.links change
        // the caller's list too.
        adapter.links = links;
        adapter.notifyDataSetChanged();
        adapter.notifyItemRangeInserted(0, adapter.links.size());
        noLinkText.setVisibility(View.GONE);
        noLinkAddText.setVisibility(View.GONE);
        noLinkDescriptionText.setVisibility(View.GONE);
    }
}
