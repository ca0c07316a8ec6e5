/*
 * Declares a single callback, initUi, which nWeb implements to build its user interface.
 */
package unnamed;

public interface HandlerUIIFace
{
	public void initUi();

}
