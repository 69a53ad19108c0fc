/*
 * Waits one second on its worker, then runs the action; an interrupt during the wait returns
 * without running it.
 */
package unnamed;

/** Executes a command with a delay. */
public final class DelayedTask extends InterruptibleTask {

  private Runnable action;

  public DelayedTask(final int delay, final Runnable action) {
    super();
    this.action = action;
  }

  @Override
  public final void doWork() {
    try {
      Thread.sleep(1000);
    } catch (final InterruptedException e) {
      return;
    }
    action.run();
  }

}
