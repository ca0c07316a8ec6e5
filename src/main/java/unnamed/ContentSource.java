/*
 * Abstract source that reports enabled, active and done states and a controls height.
 */
package unnamed;

public abstract class ContentSource {
  public abstract boolean isEnabled();

  public abstract boolean isActive();

  public abstract boolean isDone();

  public abstract int getControlsHeight();
}
