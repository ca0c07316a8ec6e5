package unnamed;

/**
 * An item that leads somewhere: its link text and the base URL
 * the link text is resolved against.
 */
public interface Linkable {
    public String getHref();
    public String getBaseUrl();
}
