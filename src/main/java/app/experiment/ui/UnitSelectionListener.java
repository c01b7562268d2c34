/*
 * Callback for a unit list: onUnitSelected receives the tapped row's position, and onReady comes
 * from LifecycleCallback.
 */
package app.experiment.ui;

import app.base.LifecycleCallback;

public interface UnitSelectionListener extends LifecycleCallback {
  void onUnitSelected(int index);
}
