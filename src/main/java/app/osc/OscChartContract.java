/*
 * The fragment calls onReady after view setup and calls onGlobalLayout once, after the first
 * layout.
 */
package app.osc;

import app.base.LifecycleCallback;
import app.loop.MainLoop;

import java.util.UUID;

public interface OscChartContract extends LifecycleCallback, MainLoop.TickListener, ChannelSettings.ChannelListener {

    void onDataUpdated();
    void onGlobalLayout();
    UUID getDeviceId();

}
