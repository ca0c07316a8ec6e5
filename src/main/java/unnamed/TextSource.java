/*
 * Text available whole, by index, and as a count of items.
 */
package unnamed;

/**
 * A text source.
 *
 */
public interface TextSource {
    public String getText();
    public String getTextAt(int index);
    public int getCount();
}
