/*
 * Holds a name, a group, four int bounds and a writer Component. The constructors set only the
 * name and the group; the bounds always start at zero.
 */
package unnamed;

public final class Tag
{

    private Tag(String s, int i, int j, int k, int l)
    {
        left = 0;
        top = 0;
        right = 0;
        bottom = 0;
        name = s;
        left = 0;
        top = 0;
        right = 0;
        bottom = 0;
    }

    private Tag(String s)
    {
        this(s, 0, 0, 0, 0);
    }

    public Tag(String s, String s1)
    {
        this(s);
        group = s1;
    }

    public String name;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public Component writer;
    public String group;
}
