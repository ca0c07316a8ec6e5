/*
 * Plain mutable field holder; lastUsed starts at -1, the rest unset.
 */
package unnamed;

public final class FileRecord {
    public String name;
    public String locale;
    public long expires;
    public long lastUsed = -1;
    public int firstRecord;
    public String etag;
    public int size;
}
