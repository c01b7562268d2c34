/*
 * Signals readiness; DeviceListFragment calls onReady after attaching its adapter.
 */
package app.base;

public interface LifecycleCallback
{
    void onReady();
}
