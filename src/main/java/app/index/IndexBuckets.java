/*
 * Splits channel index values into two groups by the sensor axis a Link gives each channel. Each
 * group keeps a parallel offsets array, and a combined list holds both groups in channel order.
 * partition builds the result, and appendEntry grows the combined arrays one element at a time.
 */
package app.index;

import app.links.Link;
import app.links.SensorState;
import app.core.Channel;

import java.util.Arrays;
import java.util.List;

public class IndexBuckets {
    public int[] typeOneItems;
    public int[] typeOneOffsets;
    public int[] typeTwoItems;
    public int[] typeTwoOffsets;
    public int[] allItems;
    public int[] allOffsets;

    public IndexBuckets() {
        typeOneItems = new int[0];
        typeOneOffsets = new int[0];
        typeTwoItems = new int[0];
        typeTwoOffsets = new int[0];
        allItems = new int[0];
        allOffsets = new int[0];
    }

    /**
     * Channels whose axis is neither Y1 nor Y2 appear in no array. indexes must hold at least
     * channels.size() values. offset shifts the recorded positions, so with offset 4 the third
     * channel is recorded as 6.
     */
    public static IndexBuckets partition(int[] indexes, List<Channel> channels,
                                         Link link, int offset) {
        IndexBuckets ret = new IndexBuckets();
        int count = channels.size();
        if (link == null) {
            // without a link every entry goes to the first group
            for (int c = 0; c < count; ++c)
                ret.appendEntry(indexes[c], offset + c);
            // Without a link, the first-group fields point at the same arrays as the combined
            // ones, not at copies.
            ret.typeOneItems = ret.allItems;
            ret.typeOneOffsets = ret.allOffsets;
            return ret;
        }
        for (int c = 0; c < count; ++c) {
            Channel ch = channels.get(c);
            if (link.getSensorAxis(ch.uuid) == SensorState.Y1) {
                ret.typeOneItems = Arrays.copyOf(ret.typeOneItems, ret.typeOneItems.length + 1);
                ret.typeOneItems[ret.typeOneItems.length - 1] = indexes[c];
                ret.typeOneOffsets = Arrays.copyOf(ret.typeOneOffsets, ret.typeOneOffsets.length + 1);
                ret.typeOneOffsets[ret.typeOneOffsets.length - 1] = offset + c;
                ret.appendEntry(indexes[c], offset + c);
            } else if (link.getSensorAxis(ch.uuid) == SensorState.Y2) {
                ret.typeTwoItems = Arrays.copyOf(ret.typeTwoItems, ret.typeTwoItems.length + 1);
                ret.typeTwoItems[ret.typeTwoItems.length - 1] = indexes[c];
                ret.typeTwoOffsets = Arrays.copyOf(ret.typeTwoOffsets, ret.typeTwoOffsets.length + 1);
                ret.typeTwoOffsets[ret.typeTwoOffsets.length - 1] = offset + c;
                ret.appendEntry(indexes[c], offset + c);
            }
        }
        return ret;
    }

    /**
     * Each call copies both arrays into ones a single element longer, so they always stay the same
     * length.
     */
    public final void appendEntry(int item, int offset) {
        allItems = Arrays.copyOf(allItems, allItems.length + 1);
        allItems[allItems.length - 1] = item;
        allOffsets = Arrays.copyOf(allOffsets, allOffsets.length + 1);
        allOffsets[allOffsets.length - 1] = offset;
    }

    public int[] getAllItems() {
        return allItems;
    }
}
