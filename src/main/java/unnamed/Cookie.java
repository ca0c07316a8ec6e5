/*
 * Turns a cookie header string of the form "name=value; ...; max-age=N" into a Cookie and stores
 * it in, or removes it from, PageFetcher.cookies, depending on whether a max-age attribute is
 * present and what it holds. serialize joins expiresAt, value and name with the '\036' control
 * character.
 */
package unnamed;

public final class Cookie
{

    public static boolean enabled = false;
    public long expiresAt;
    public String value;
    public String name;

    public Cookie()
    {
        expiresAt = 0L;
        value = null;
        name = null;
    }

    public Cookie(String s)
    {
        expiresAt = 0L;
        value = null;
        name = null;
        String lower;
        // The attribute is searched in a lower-cased copy so that any capitalisation of "max-age"
        // matches; lower keeps the same indices as s.
        int j = (lower = s.toLowerCase()).indexOf("max-age");
        // Precondition: s must contain '='. The name is the trimmed text before the first '='.
        name = s.substring(0, s.indexOf('=')).trim();
        int end;
        if((end = s.indexOf(';')) == -1)
            end = s.length();
        // The value runs from after the first '=' to the first ';' or to the end, so "sid=abc;
        // Max-Age=60" gives the value "abc".
        value = s.substring(s.indexOf('=', 0) + 1, end).trim();
        if(j != -1)
        {
            // Records whether a cookie with this name is already stored, so that an expired or
            // empty max-age can delete it.
            boolean flag = PageFetcher.cookies.containsKey(name);
            int k;
            if((k = lower.indexOf('=', j)) != -1)
            {
                long time = 0L;
                int l;
                if((l = lower.indexOf(';', k)) == -1)
                    l = lower.length();
                try
                {
                    // Text that does not parse, including a leading space as in "max-age= 60",
                    // leaves time at 0 and is handled like an expiry.
                    time = Long.parseLong(lower.substring(k + 1, l));
                }
                catch(NumberFormatException ex) { }
                if(time > 0L)
                {
                    // Converts seconds into an absolute time in milliseconds, for example 60
                    // becomes now + 60000.
                    time = time * 1000L + System.currentTimeMillis();
                    PageFetcher.cookies.put(name, this);
                } else
                if(flag)
                    PageFetcher.cookies.remove(name);
                expiresAt = time;
            } else
            {
                if(flag)
                    PageFetcher.cookies.remove(name);
                expiresAt = 0L;
            }
        } else
        {
            PageFetcher.cookies.put(name, this);
            // -1 marks a cookie without max-age, and such a cookie is always stored.
            expiresAt = -1L;
        }
    }

    public final String serialize()
    {
        StringBuffer stringBuffer = new StringBuffer(30);
        stringBuffer.append(expiresAt);
        stringBuffer.append('\036');
        stringBuffer.append(value);
        stringBuffer.append('\036');
        stringBuffer.append(name);
        return stringBuffer.toString();
    }
}
