/*
 * Builds ranked host-name suggestions for a typed query and reads image sizes and frames from raw
 * byte buffers. suggest clears and refills one shared Vector in three passes: prefix hits marked
 * with a trailing char 30, top-level-domain completions of the text after the last dot, then other
 * matching hosts. A final pass moves marked entries ahead of unmarked ones. The static methods
 * parseImageHeader and decodeImage branch on an integer format code and share the byte readers
 * readUnsignedShort and readUnsignedInt.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class HostSuggester implements Palette
{
	/**
	 * Candidate hosts; when null, suggest returns null instead of a list.
	 */
	private String[] names;

	/**
	 * Picks the matching rule: prefix mode uses StringUtil.matches plus the extra passes,
	 * otherwise only a case-insensitive startsWith.
	 */
	public boolean prefixMode;

	private String[] genericTlds;

	/**
	 * Endings offered after a "co." segment, as in "co.uk".
	 */
	private String[] countryTlds;

	/**
	 * Reused on every call and handed out as the result's items, so a later suggest call clears
	 * and refills the list an earlier caller still holds.
	 */
	private Vector results;


	public HostSuggester(String[] hosts, boolean isPrefixMode)
	{
		this.genericTlds = new String[]
		{
			"com", "net", "org", "co"
		};
		this.countryTlds = new String[]
		{
			"uk"
		};
		this.names = hosts;
		this.prefixMode = isPrefixMode;
		this.results = new Vector();
	}


	/**
	 * For query "example.c", beforeDot is "example." and afterDot is "c"; "com" and "co" both
	 * start with "c", giving "example.com" and "example.co.uk".
	 */
	public final ItemList suggest(String query)
	{
		ItemList result = null;

		if (this.names != null)
		{
			result = new ItemList();

			this.results.removeAllElements();

			String beforeDot = "";
			String afterDot = "";
			String hostName = "";

			// A null query skips the prefix passes and matches every host in the last pass.
			if (query != null)
			{
				query = query.toLowerCase();
			}

			if ((this.prefixMode) && (query != null) && (query.length() > 0) && (!query.equals("www.")) && (!query.equals("http://www.")) && (!query.equals("https://www.")))
			{
				for (int i = 0; i < this.names.length; i++)
				{
					hostName = this.names[i];

					if (hostName.startsWith(query))
					{
						// Char 30 marks a host as a direct prefix hit; the final reordering pass
						// tests for it.
						if (!hostName.endsWith("\u001e"))
						{
							hostName = hostName + "\u001e";
						}

						this.results.addElement(hostName);
						result.count += 1;
					}
				}

				if (query.indexOf('.') != -1)
				{
					beforeDot = query.substring(0, query.lastIndexOf('.') + 1);
					afterDot = query.substring(query.lastIndexOf('.') + 1);
				}

				if (beforeDot.endsWith("."))
				{
					if (beforeDot.endsWith(".co."))
					{
						for (int i = 0; i < this.countryTlds.length; i++)
						{
							if (this.countryTlds[i].startsWith(afterDot))
							{
								hostName = beforeDot + this.countryTlds[i];

								// count rises for every generated candidate, even one skipped as a
								// duplicate.
								result.count += 1;

								// Both the plain and the marked spelling are checked so a host
								// already listed as a prefix hit is not added twice.
								if ((!this.results.contains(hostName)) && (!this.results.contains(hostName + "\u001e")))
								{
									this.results.addElement(hostName);
								}
							}
						}
					}
					else
					{
						for (int i = 0; i < this.genericTlds.length; i++)
						{
							if (this.genericTlds[i].startsWith(afterDot))
							{
								if (this.genericTlds[i].equals("co"))
								{
									for (int j = 0; j < this.countryTlds.length; j++)
									{
										hostName = beforeDot + "co." + this.countryTlds[j];

										result.count += 1;

										if ((!this.results.contains(hostName)) && (!this.results.contains(hostName + "\u001e")))
										{
											this.results.addElement(hostName);
										}
									}
								}
								else
								{
									hostName = beforeDot + this.genericTlds[i];

									result.count += 1;

									if ((!this.results.contains(hostName)) && (!this.results.contains(hostName + "\u001e")))
									{
										this.results.addElement(hostName);
									}
								}
							}
						}
					}
				}
			}

			for (int i = 0; i < this.names.length; i++)
			{
				hostName = this.names[i];

				// Hosts already present in either spelling are skipped, so each name appears once.
				if (((query == null) || (query.equals("")) || (this.prefixMode) && (StringUtil.matches(query, hostName, false)) || (!this.prefixMode) && (hostName.toLowerCase().startsWith(query))) && (!this.results.contains(hostName)) && (!this.results.contains(hostName + "\u001e")))
				{
					this.results.addElement(hostName);
				}
			}

			// Insertion pass: each later entry that carries the marker is moved back over unmarked
			// entries before it, keeping the relative order within each group.
			for (int i = result.count + 1; i < this.results.size(); i++)
			{
				hostName = (String) this.results.elementAt(i);
				this.results.removeElementAt(i);

				int destinationIndex = i - 1;

				while (destinationIndex >= 0)
				{
					String testString = (String) this.results.elementAt(destinationIndex);

					if (testString.charAt(testString.length() - 1) != 30 && hostName.charAt(hostName.length() - 1) == 30)
					{
						destinationIndex--;

						continue;
					}

					if ((testString.charAt(testString.length() - 1) == 30) && (hostName.charAt(hostName.length() - 1) != 30))
					{
					}

					break;
				}

				this.results.insertElementAt(hostName, destinationIndex + 1);
			}

			result.items = this.results;
		}

		return result;
	}


	/**
	 * Leaves names null, so suggest on this instance returns null.
	 */
	public HostSuggester()
	{
	}


	/**
	 * Returns an ImageFrame whose width and height stay at their defaults when the code is unknown
	 * or the data is too short.
	 */
	public static ImageFrame parseImageHeader(byte[] dataBuffer, int dataLength, int format)
	{
		ImageFrame result = new ImageFrame();

		if ((format == 65537) && (dataLength > 23))
		{
			// Big-endian: byte 18 is the high byte, so bytes 0x01 then 0x40 give 320.
			result.width = readUnsignedShort(dataBuffer[19], dataBuffer[18]);
			result.height = readUnsignedShort(dataBuffer[23], dataBuffer[22]);
		}

		if ((format == 65552) && (dataLength > 3))
		{
			result.width = readUnsignedShort(dataBuffer[1], dataBuffer[0]);
			result.height = readUnsignedShort(dataBuffer[3], dataBuffer[2]);
		}

		if (format == 65553)
		{

			int i;

			i = 0;

			// Scans for the bytes 0xFF 0xD8 0xFF, stopping ten bytes short of the end.
			while ((i < dataLength - 3) && ((dataBuffer[i] != -1) || (dataBuffer[i + 1] != -40) || (dataBuffer[i + 2] != -1)) && (i < dataLength - 10))
			{
				i++;
			}

			// Steps onto the second 0xFF, where the segment walk starts.
			i += 2;

			if (i >= dataLength - 10)
			{
				return result;
			}

			// walk the JPEG segments until a start-of-frame marker
			while (true)
			{
				if ((i < dataLength - 3) && (dataBuffer[i] == -1) && (dataBuffer[(i + 1)] != -1))
				{
					if (i >= dataLength - 10)
					{
						return result;
					}

					i++;
					byte marker = dataBuffer[i];

					if ((marker >= -64) && (marker <= -61) || ((marker >= -59) && (marker <= -57) || (marker >= -55) && (marker <= -53) || (marker >= -51) && (marker <= -49)))
					{
						// Height comes before width in the frame header, both big-endian.
						result.height = readUnsignedShort(dataBuffer[(i + 5)], dataBuffer[(i + 4)]);
						result.width = readUnsignedShort(dataBuffer[(i + 7)], dataBuffer[(i + 6)]);
						break;
					}

					// The length is read from the two bytes after the marker, so adding it leaves
					// i inside the segment, and the byte-by-byte advance below finds the next
					// 0xFF.
					int segLength = readUnsignedShort(dataBuffer[(i + 2)], dataBuffer[(i + 1)]);

					i += segLength;

					if (i >= dataLength - 10)
					{
						return result;
					}

					continue;
				}

				if (i >= dataLength - 3)
				{
					return result;
				}

				i++;
			}
		}

		if (format == 65793)
		{
			result.width = readUnsignedInt(dataBuffer[19], dataBuffer[18], dataBuffer[17], dataBuffer[16]);
			result.height = readUnsignedInt(dataBuffer[23], dataBuffer[22], dataBuffer[21], dataBuffer[20]);
		}

		return result;
	}


	public static int readUnsignedShort(byte a, byte b)
	{
		// Masking with 0xFF stops sign extension, so byte -1 counts as 255; a is the low byte, b
		// the high byte.
		return (a & 0xFF | (b & 0xFF) << 8);
	}


	public static int readUnsignedInt(byte b0, byte b1, byte b2, byte b3)
	{
		// When b3 has its top bit set, the result is negative because int is signed.
		return (b0 & 0xFF | (b1 & 0xFF) << 8 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 24);
	}


	public static ImageFrame decodeImage(int pos, int length, int encoding, int groupId, byte[] buffer, ImageElement item)
	{
		ImageFrame result = new ImageFrame();

		if ((encoding == 65537) || (encoding == 65553))
		{
			result.images = new Image[]
			{
				Image.createImage(buffer, pos, length)
			};
		}
		else if (encoding == 65552)
		{
			int chunkCount = 1;
			int chunkWidth = 0;
			int cursor = pos;

			int imageWidth = RecordHeader.readShort(buffer, cursor);
			cursor += 2;
			int imageHeight = RecordHeader.readShort(buffer, cursor);

			if (imageWidth * imageHeight > 8192)
			{
				// Rounds up: a 100 by 100 image is 10000 pixels, giving one chunk with 1808 pixels
				// left over, so two chunks.
				chunkCount = imageWidth * imageHeight / 8192;

				if (imageWidth * imageHeight % 8192 != 0)
				{
					chunkCount++;
				}
			}

			result.images = new Image[chunkCount];
			cursor += 2;

			for (int i = 0; i < chunkCount; i++)
			{
				// Each chunk has two bytes before its four-byte length, then the encoded image
				// bytes.
				cursor += 2;
				int byteLength = RecordHeader.readInt(buffer, cursor);

				result.images[i] = Image.createImage(buffer, (cursor += 4), byteLength);

				cursor += byteLength;
			}

		}
		else if (encoding == 65793)
		{

			MngDecoder movie = new MngDecoder(buffer);

			movie.parseFrames();
			result.images = new Image[]
			{
				((AnimationFrame) movie.frames.elementAt(0)).image
			};

			// Only animations with more than one frame pass their frame list to the renderer,
			// either for the element or, when there is no element, for the group.
			if (movie.frameCount > 1)
			{
				if (item != null)
				{
					HtmlRenderer.getInstance().setItemData(item, movie.frames);
				}
				else
				{
					HtmlRenderer.getInstance().setGroupItems(groupId, movie.frames);
				}
			}
		}

		return result;
	}

	/**
	 * Passes group id -1 and no element, so multi-frame images go to setGroupItems with -1.
	 */
	public static ImageFrame decodeImageAt(byte[] data, int offset, int length, int encoding)
	{
		return decodeImage(offset, length, encoding, -1, data, null);
	}
}
