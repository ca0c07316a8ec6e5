package unnamed;

public final class FileRecord {
    public String name;
    public String description;
    public long timestamp;
    public long deadline = -1;
    public int flags;
    public String path;
    public int size;
}
