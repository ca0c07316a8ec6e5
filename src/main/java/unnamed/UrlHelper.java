package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/* A helper class to resolve URL. */
public final class UrlHelper implements Palette
{
	static {
		String[] daysOfTheWeek =
			{
				"Sun",
				"Mon",
				"Tue",
				"Wed",
				"Thu",
				"Fri",
				"Sat" };
		String[] months =
			{
				"Jan",
				"Feb",
				"Mar",
				"Apr",
				"May",
				"Jun",
				"Jul",
				"Aug",
				"Sep",
				"Oct",
				"Nov",
				"Dec" };
	}

	public static final String resolveUrl(
		/*@ nullable */ String href,
		/*@ nullable */ String pageUrl) {
		if (href == null || href.length() == 0)
			return null;
		if (href.startsWith("http://")
			|| href.startsWith("https://"))
			return href;

		// A protocol-relative href takes the page's scheme, defaulting to http.
		if (href.startsWith("//"))
			return (isHttps(pageUrl) ? "https:" : "http:") + href;

		// Without a page url the href stays as it is
		if (pageUrl == null
			|| pageUrl.length() == 0)
			return href;

		// Check for a query string on the page url
		String base = pageUrl;
		int s = pageUrl.indexOf('?');

		if (s == -1)
			s = base.length();

		// Cut the page url after its last slash
		s = base.lastIndexOf('/', s);
		boolean doubleSlash = (s > 0)
				&& base.charAt(s - 1) == '/';

		int i = base.length();

		if (s != i - 1 && !doubleSlash) {
			s = s + 1;

			base = base.substring(0, s);
		}

		// Find the end of the host part
		int hostEnd = base.indexOf(':');
		// Skips "://" so the search for the host end starts after the scheme.
		hostEnd += 3;

		hostEnd = base.indexOf('/', hostEnd);

		i = base.length();

		if (href.charAt(0) == '/') { // Keep only the server of the page
			if (hostEnd == -1)
				pageUrl = base + href;
			else {
				String prefix = base.substring(
						0, hostEnd);
				pageUrl = prefix + href;
			}
		} else {
			// Drop the trailing slash

			if (base.charAt(i - 1) == '/') {
				i--;

				base = base.substring(0, i);
			}

			// Set the minimum acceptable length
			// for the url

			if (hostEnd == -1) {
				s = i;
			} else {
				// Set the minimum acceptable length
				// for the url

				s = hostEnd;
			}

			// Handle '../' strings at the start of href
			int skip = 0;

			// Each "../" drops one path segment of base, but never cuts into the host part.
			while (skip + 1 < href.length()
				&& href.charAt(skip) == '.') {
				if (href.charAt(skip + 1) == '.') {
					// strip off the '..'
					skip = skip + 3;
					// find the last '/' in base
					int last = base.lastIndexOf('/');

					if (last == -1) {
						last =
							base.lastIndexOf(
								'\\');
					}

					// make sure not to go below
					// the root
					if (last >= s) {
						base =
							base.substring(
								0,
								last);
					}
				} else {
					//Handle '.'
					skip = skip + 2;
				}
			}

			pageUrl =
				base
					+ '/'
					+ href.substring(Math.min(skip, href.length()));
		}

		return pageUrl;
	}

	public static final String baseUrl(String url) {
		// Look for the slash before the query string
		int s = url.indexOf('?');

		if (s == -1) {
			s = url.length() - 1;
		}

		// Cut everything after the last slash
		s = url.lastIndexOf('/', s);
		boolean flag = s > 0
				&& url.charAt(s - 1) == '/';

		int i = url.length();

		if (s != i - 1 && flag == false) {
			s = s + 1;
			url = url.substring(0, s);
		}

		return url;
	}

	public static final boolean isHttps(String url) {
		if (url == null)
			return false;

		// The scheme test ignores case.
		url = url.toLowerCase();

		if (url.startsWith("http://"))
			return false;
		else if (url.startsWith("https://"))
			return true;
		else
			return false;
	}

	public static final void readHeaders(
		InputStream is,
		Hashtable hashtable)
		throws IOException {
		// Lines end at '\r', and each byte becomes one char with no charset decoding.
		hashtable.clear();

		StringBuffer tmp = new StringBuffer();
		byte c = (byte) is.read();

		if (c == -1)
			return;

		// This condition never holds, so nothing is skipped
		for (; c < 'A' && c > 'Z' && c < 'a' && c > 'z'; c = (byte) is.read()) {
		}

		boolean isResource =
			is instanceof ResourceStream;

		while (!isResource
			|| !((ResourceStream) is)
				.rewindIfDone()) {
			tmp.setLength(0);

			int numBytesRead = 0;
			boolean foundcolon = false;

			int namelen = 0;

			while (c != '\r') {
				tmp.append((char) c);

				c = (byte) is.read();

				if (c == -1)
					break;

				numBytesRead++;

				if (foundcolon == false
					&& c == ':') {
					namelen = numBytesRead;
					foundcolon = true;
				}
			}

			// -1 if we hit unexpected end of stream
			if (tmp.length() == 0
				&& c == (byte) -1
				|| c == (byte) -1)
				return;

			// Consumes the byte after '\r' on plain streams.
			if (!isResource)
				is.read();

			// An empty line ends the headers.
			if (tmp.length() == 0)
				return;

			// Lines without a colon are skipped. One space after the colon is dropped from the
			// value.
			if (foundcolon) {
				String s = tmp.toString();

				if (isResource) {
					s = s.trim();
					namelen = s.indexOf(':');
				}

				String name = s.substring(
						0, namelen);
				int s1 = namelen + 1;

				if (s1 < s.length() && s.charAt(s1) == ' ') {
					s1 = s1 + 1;
				}

				hashtable.put(name, s.substring(
						s1, s.length()));
			}

			c = (byte) is.read();
		}
	}

	public static final String stripFragment(
		String abssrc) {
		if (abssrc == null) {
			return null;
		}

		int s = abssrc.indexOf('#');

		if (0 <= s) {
			abssrc = abssrc.substring(0, s);
		}

		return abssrc;
	}
}
