/*
 * Notifies registered listeners when the total bounds reported by Adb change, or when the attach
 * or align preference changes. The singleton starts on the first getInstance call: it records the
 * current bounds and hands a polling task to Adb.execute, which compares them about once a second.
 * Removing the last listener stops polling and clears the instance, so the next getInstance call
 * starts a new watcher.
 */
package unnamed;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public final class ScreenBoundsWatcher implements AppPreferences.PrefChangeListener {

  public interface BoundsListener {
    public void onBoundsChanged();

  }

  private static ScreenBoundsWatcher instance;

  public static ScreenBoundsWatcher getInstance() {
    if (instance == null) {
      instance = new ScreenBoundsWatcher();
      instance.start();
    }
    return instance;
  }

  private List<BoundsListener> listeners = new ArrayList<BoundsListener>();
  Rectangle lastBounds;
  private InterruptibleTask pollTask = new InterruptibleTask() {

    @Override
    public final void doWork() {
      // poll now and then in a separate thread
      while (!isCancelled()) {
        final Rectangle newBounds = Adb.getTotalBounds();
        // start must set lastBounds before this task runs, since a null value here would throw.
        if (!lastBounds.equals(newBounds)) {
          lastBounds = newBounds;
          notifyListeners();
        }
        try {
          Thread.sleep(1000);
        } catch (final InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  };

  @Override
  public void onPreferenceChanged(final String key) {
    if ("PREF_KEY_DEFAULT_ATTACH".equals(key) ||
        "PREF_KEY_DEFAULT_ALIGN".equals(key)) {
      notifyListeners();
    }
  }

  void notifyListeners() {
    // Iterates over a copy so that listeners can add or remove themselves during the callback
    // without a ConcurrentModificationException.
    for (final BoundsListener l : new ArrayList<BoundsListener>(listeners)) {
      l.onBoundsChanged();
    }
  }

  public void addListener(final BoundsListener l) {
    listeners.add(l);
  }

  public void removeListener(final BoundsListener l) {
    listeners.remove(l);
    if (listeners.size() == 0) {
      instance.stop();
      instance = null;
    }
  }

  private void start() {
    lastBounds = Adb.getTotalBounds();
    // listen for changes
    AppPreferences.getInstance().addChangeListener(this);
    Adb.execute(pollTask);

  }

  private void stop() {
    pollTask.cancel();
    AppPreferences.getInstance().removeChangeListener(this);
  }
}
