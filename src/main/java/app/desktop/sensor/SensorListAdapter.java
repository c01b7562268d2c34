/*
 * Shows devices and their sensors as one flat RecyclerView list built from ListItem entries, where
 * the isSensor flag picks a device header row (view type 0) or a sensor row (type 1). At bind time
 * each row looks up the live Channel or Device by uuid through LibHelper's manager, and stops
 * binding if none is found. Row styling depends on neighbours: a sensor row's separator and
 * last-in-group state come from the next item, and a device row's top margin depends on whether it
 * is first. Taps are forwarded with the item's uuid to the DeviceListPresenter in listener.
 */
package app.desktop.sensor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.device.BleDevice2;
import app.bus.DeviceType;
import app.core.Channel;
import app.core.Device;
import app.device.ContextHelper;
import app.device.LibHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.rl.rl4.R;
import ru.rl.rl4android.ui.StyleableLayout;

@SuppressWarnings("NullableProblems")
public class SensorListAdapter extends RecyclerView.Adapter {

    /**
     * Holds the device row's container, caption and logging icon, looked up once per inflated
     * view.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;
        public TextView caption;
        public ImageView loggingIcon;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.layout_container);
            caption = itemView.findViewById(R.id.text_device_caption);
            loggingIcon = itemView.findViewById(R.id.image_logging);
        }

    }

    /**
     * Holds the sensor row's views; container is a StyleableLayout so first and last styling can
     * be set.
     */
    public static class SensorViewHolder extends RecyclerView.ViewHolder {

        public StyleableLayout container;
        public TextView caption;
        public ImageView icon;
        public ImageView statusIcon;
        public ImageView calibrationIcon;
        public View separator;

        public SensorViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.layout_container);
            caption = itemView.findViewById(R.id.text_sensor_caption);
            icon = itemView.findViewById(R.id.image_icon);
            statusIcon = itemView.findViewById(R.id.image_status);
            calibrationIcon = itemView.findViewById(R.id.image_calibration);
            separator = itemView.findViewById(R.id.view_separator);
        }

    }

    /**
     * The uuid is resolved to a live object at bind time; the caption is only shown for device
     * rows, since sensor rows take theirs from the Channel.
     */
    public static class ListItem {

        public UUID uuid;
        public String caption;
        public boolean isSensor;

        public ListItem(UUID uuid, String caption, boolean isSensor) {
            this.uuid = uuid;
            this.caption = caption;
            this.isSensor = isSensor;
        }

    }

    /**
     * List order is display order; after changing it, the usual RecyclerView notify calls are
     * needed.
     */
    public List<ListItem> items = new ArrayList<>();

    /**
     * Click handlers call it without a null check, so it must be set before rows can be tapped.
     */
    public DeviceListPresenter listener;

    /**
     * Must match onCreateViewHolder, which inflates the device layout for 0 and the sensor layout
     * for anything else.
     */
    @Override public int getItemViewType(int position) {
        return items.get(position).isSensor ? 1 : 0;
    }

    @Override public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ListItem item = items.get(position);

        if (holder instanceof SensorViewHolder) {
            Channel sensor = LibHelper.getManager().findSensorByUuid(item.uuid);
            final SensorViewHolder h = (SensorViewHolder) holder;
            // A uuid with no matching sensor returns without touching the row's views.
            if (sensor == null) {
                return;
            }

            // Set style
            if (sensor.deviceCode.equals("Generator") ||
                    sensor.device.type == DeviceType.OSC) {
                ((SensorViewHolder) holder).container.setFirst(true);
            } else {
                ((SensorViewHolder) holder).container.setFirst(false);
            }
            // Example: for [device A, s1, s2, device B], s1 shows a separator and is not last,
            // while s2 hides it and is last because a device follows; the end of the list counts
            // the same way.
            if (position + 1 < items.size() && items.get(position + 1).isSensor) {
                ((SensorViewHolder) holder).separator.setVisibility(View.VISIBLE);
                ((SensorViewHolder) holder).container.setLast(false);
            } else {
                ((SensorViewHolder) holder).separator.setVisibility(View.GONE);
                ((SensorViewHolder) holder).container.setLast(true);
            }

            // Set selected, caption and icon
            h.container.setSelected(sensor.config.isVisible);
            // The caption comes from the live sensor, not from item.caption.
            h.caption.setText(sensor.getCaption());

            int icon = ContextHelper.getInstance().getSensorDrawableId(
                    sensor.getIcon(),
                    1
            );
            h.icon.setImageResource(icon);
            // A fresh listener is set on each bind so the captured item matches this position.
            h.statusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.toggleSensorVisibility(item.uuid);
                }
            });

            // Configure calibration icon
            if (sensor.hasMultipleSteps()) {
                h.calibrationIcon.setVisibility(View.VISIBLE);
                h.calibrationIcon.setEnabled(sensor.config.isVisible);
                h.calibrationIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onDeviceDisconnected(item.uuid);
                    }
                });
            } else {
                // Holders are recycled, so the icon is hidden and disabled explicitly in case a
                // previous binding showed it.
                h.calibrationIcon.setVisibility(View.GONE);
                h.calibrationIcon.setEnabled(false);
            }

        } else if (holder instanceof DeviceViewHolder) {
            Device device = LibHelper.getManager().findDevice(item.uuid);
            DeviceViewHolder h = (DeviceViewHolder) holder;
            if (device == null) {
                return;
            }
            // The cast assumes the container's parent supplies margin layout params.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) h.container.getLayoutParams();
            if (position == 0) {
                params.topMargin = 0;
            } else {
                ContextHelper contextHelper = ContextHelper.getInstance();
                // -1 is treated as unset, so getGridStep() is called before cachedGridStep is
                // read; example: a step of 8 gives a top margin of 16.
                if (contextHelper.cachedGridStep == -1) {
                    contextHelper.getGridStep();
                }
                params.topMargin = contextHelper.cachedGridStep * 2;
            }
            h.caption.setText(item.caption);
            // INVISIBLE rather than GONE keeps the icon's space in the layout.
            if (device instanceof BleDevice2) {
                h.loggingIcon.setVisibility(((BleDevice2) device).isReady() ? View.VISIBLE : View.INVISIBLE);
            } else {
                h.loggingIcon.setVisibility(View.INVISIBLE);
            }
            h.loggingIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDeviceConfigure(item.uuid);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_device_list_item_device, parent, false);
            return new DeviceViewHolder(view);
        } else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_device_list_item_sensor, parent, false);
            final SensorViewHolder holder = new SensorViewHolder(view);

            // The position is read at click time, so a row that has moved since binding resolves
            // to its current item; NO_POSITION is skipped.
            view.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        ListItem item = items.get(position);
                        if (item.isSensor) {
                            listener.showSensorSettings(item.uuid);
                        }
                    }
                }
            });

            return holder;
        }
    }

    /**
     * Linear scan by uuid; each stored uuid must be non-null, and a null argument returns false.
     */
    public final boolean hasItem(UUID uuid) {
        for (int i = 0, n = items.size(); i < n; i++) {
            ListItem item = items.get(i);
            if (item.uuid.equals(uuid)) {
                return true;
            }
        }
        return false;
    }

}
