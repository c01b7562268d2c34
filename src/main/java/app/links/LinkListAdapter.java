/*
 * Feeds the links list into a RecyclerView, one row per link, each showing its title, a formatted
 * sensor count and a delete button. selectedPosition decides which row is drawn selected; the list
 * fragment changes it and notifies the affected rows. Clicks reach actionListener through two
 * listener classes: row clicks report selection and delete-button clicks report deletion.
 * actionListener must be set before the first click.
 */
package app.links;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.device.ContextHelper;
import ru.rl.rl4.R;

public class LinkListAdapter extends RecyclerView.Adapter<LinkListAdapter.LinkViewHolder> {
    /**
     * NO_POSITION means no row is shown as selected.
     */
    public int selectedPosition = RecyclerView.NO_POSITION;
    public List<Link> links = new ArrayList<>();
    public LinkActionListener actionListener;

    @NonNull
    @Override
    public LinkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.layout_link_rel, parent, false);

        LinkViewHolder viewHolder = new LinkViewHolder(view);
        view.setOnClickListener(new LinkSelectClickListener(this, viewHolder)); // чтобы ловить позицию элемента в списке в момент клика
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull LinkViewHolder holder, int position) {
        Link link = links.get(position);

        // A new listener is attached on every bind because a recycled holder may now show a
        // different link.
        holder.settingsButton.setOnClickListener(new LinkDeleteClickListener(this, link));

        holder.captionView.setText(link.title);
        String sensorCountFmt = ContextHelper.getInstance().formatLinkCount(link.sensors.size());
        // The count is passed both to pick the format and to fill it, so the format can vary with
        // the number.
        holder.sensorCountView.setText(String.format(sensorCountFmt, link.sensors.size()));
        holder.rootView.setSelected(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return links.size();
    }

    public static class LinkViewHolder extends RecyclerView.ViewHolder {
        public ImageView settingsButton;
        public TextView captionView;
        public TextView sensorCountView;
        public View rootView;

        public LinkViewHolder(View view) {
            super(view);
            settingsButton = view.findViewById(R.id.button_settings);
            // The layout's settings button serves as the delete button here; only its icon is
            // swapped.
            settingsButton.setImageResource(R.drawable.ic_delete_link);
            captionView = view.findViewById(R.id.text_link_caption);
            sensorCountView = view.findViewById(R.id.text_sensor_count);
            rootView = view;
        }
    }

    public interface LinkActionListener {
        void onLinkSelected(Link link);
        void onLinkDeleted(Link link);
    }
}
