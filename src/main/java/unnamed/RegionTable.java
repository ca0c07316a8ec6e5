package unnamed;

import java.io.IOException;

public final class RegionTable
{

	private int[] offsets;
	private int count;
	private ActiveScreen context;


	/**
	 * Counts 4 bytes per allocated slot, not per used entry. Example: capacity 10 gives 12 + 40 =
	 * 52.
	 */
	public final int getByteSize()
	{
		int size = 12;

		if (this.offsets != null)
		{
			size += (this.offsets.length << 2);
		}

		return size;
	}


	public RegionTable(int capacity, ActiveScreen context)
	{
		this.offsets = new int[capacity];
		this.context = context;
	}


	/**
	 * Fails with an array index error once count reaches the capacity. The returned size lets the
	 * caller step past the record.
	 */
	public final int add(int type, int offset)
	{
		int size = UrlParams.encodedLength(type, offset, this.context.pageReader);
		this.context.pageReader.ensure(offset, size);
		this.offsets[this.count] = offset;
		this.count++;

		return size;
	}


	/**
	 * Records are a type byte, a subtype short at +1 and shape data from +3. Always sets the
	 * focused index, to -1 on a miss. Returns true only when the index is unchanged.
	 */
	public final boolean hitTest(int touchX, int touchY, FogOverlay focusedLink, boolean allowHidden)
	{

		int lastFocusedLinkIndex = focusedLink.index;


		int candidateIndex = -1;
		int candidateRecordOffset = -1;

		for (int i = 0; i < this.count; i++)
		{
			int matchOffset = -1;
			// Among rectangles containing the touch (edges inclusive), the smallest area wins.
			// Records of resource type 153 are passed over unless allowHidden.
			if (getType(i) == 0x65)
			{

				StreamBuffer reader = this.context.pageReader;
				int cursor = this.offsets[i] + 3;

				int rectCount = reader.peekByte(cursor);
				cursor++;

				// each rectangle record is x, y, width, height as shorts (8 bytes)
				for (int j = 0; j < rectCount; j++)
				{
					int field = cursor;
					int x = reader.peekShort(field);
					field += 2;
					int y = reader.peekShort(field);
					field += 2;
					int width = reader.peekShort(field);
					field += 2;
					int height = reader.peekShort(field);

					if ((touchX >= x) && (touchY >= y) && (touchX <= x + width) && (touchY <= y + height))
					{
						matchOffset = cursor;
						break;
					}

					cursor += 8;
				}

				if (matchOffset >= 0)
				{
					int tagId = this.context.resourceTable.getType(getSubtype(i));

					if ((tagId == 153) && !allowHidden)
					{
						continue;
					}

					if ((candidateIndex != -1) && (!isSmallerArea(matchOffset,
							candidateRecordOffset)))
					{
						continue;
					}

					candidateIndex = i;
					candidateRecordOffset = matchOffset;
				}
			}

			else if (getType(i) == 0x66)
			{

				StreamBuffer reader = this.context.pageReader;
				RegionTable data = this.context.focusableAreas;
				int cursor = data.offsets[i] + 3;

				int vertexCount = reader.peekByte(cursor);
				boolean hit = false;

				// Fewer than 3 vertices never hits. A polygon or diamond hit ends the scan and
				// replaces any rectangle candidate found earlier.
				if (vertexCount >= 3)
				{
					cursor++;
					int[] xPoints = new int[vertexCount];
					int[] yPoints = new int[vertexCount];

					for (int j = 0; j < vertexCount; j++)
					{
						xPoints[j] = reader.peekShort(cursor);
						cursor += 2;
						yPoints[j] = reader.peekShort(cursor);
						cursor += 2;
					}

					hit = isInsidePolygon(xPoints, yPoints, touchX, touchY);
				}

				if (hit)
				{
					candidateIndex = i;
					break;
				}

			}
			else if (getType(i) == 0x67)
			{

				StreamBuffer reader = this.context.pageReader;
				RegionTable data = this.context.focusableAreas;
				int cursor = data.offsets[i] + 3;

				int x = reader.peekShort(cursor);
				cursor += 2;
				int y = reader.peekShort(cursor);
				cursor += 2;
				int width = reader.peekShort(cursor);
				cursor += 2;
				int height = reader.peekShort(cursor);

				int[] xPoints = new int[4];
				int[] yPoints = new int[4];

				// Diamond through the box's edge midpoints. Example: x=0, y=0, w=10, h=20 gives
				// (5,0), (10,10), (5,20), (0,10).
				xPoints[0] = x + width / 2;
				yPoints[0] = y;
				xPoints[1] = x + width;
				yPoints[1] = y + height / 2;
				xPoints[2] = x + width / 2;
				yPoints[2] = y + height;
				xPoints[3] = x;
				yPoints[3] = y + height / 2;

				if (isInsidePolygon(xPoints, yPoints, touchX, touchY))
				{
					candidateIndex = i;

					break;
				}
			}
		}

		focusedLink.setIndex(candidateIndex);

		if (candidateIndex == lastFocusedLinkIndex)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	public final int getOffset(int index)
	{
		return this.offsets[index];
	}


	/**
	 * A negative index, such as the -1 of no hit, returns -1 instead of indexing the array.
	 */
	public final int getSubtype(int index)
	{
		if (index < 0)
		{
			return -1;
		}

		int pos = this.offsets[index];

		try
		{
			// peekShort declares no IOException; this keeps the handler below legal
			if (false)
			{
				throw (IOException) null;
			}

			return this.context.pageReader.peekShort(pos + 1);
		}
		catch (IOException e)
		{
			return -1;
		}
	}


	public final int getType(int index)
	{
		try
		{
			// peekByte declares no IOException; this keeps the handler below legal
			if (false)
			{
				throw (IOException) null;
			}

			int pos = this.offsets[index];

			return this.context.pageReader.peekByte(pos);
		}
		catch (IOException e)
		{
			e.printStackTrace();

			return -1;
		}
	}

	/**
	 * Offsets point at a rectangle record, with width at +4 and height at +6. Equal areas return
	 * false, so the earlier candidate is kept.
	 */
	private boolean isSmallerArea(int candidateRecord, int currentBestRecord)
	{
		if ((candidateRecord < 0) || (currentBestRecord < 0))
		{
			return false;
		}

		StreamBuffer reader = this.context.pageReader;

		int candidateHeight = (reader.peekShort(candidateRecord + 6));
		int candidateWidth = (reader.peekShort(candidateRecord + 4));

		int bestHeight = (reader.peekShort(currentBestRecord + 6));
		int bestWidth = (reader.peekShort(currentBestRecord + 4));

		int candidateArea = candidateHeight * candidateWidth;
		int bestArea = bestHeight * bestWidth;

		if (candidateArea < bestArea)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Even-odd ray test. Mixing < with >= counts a vertex lying on the ray once.
	 */
	private static boolean isInsidePolygon(int[] xPoly, int[] yPoly, int testX, int testY)
	{
		boolean inside = false;

		int j = xPoly.length - 1;

		for (int i = 0; i < xPoly.length; i++)
		{
			if (((yPoly[i] < testY) && (yPoly[j] >= testY)) || ((yPoly[j] < testY) && (yPoly[i] >= testY)))
			{

				if ((yPoly[j] - yPoly[i]) == 0)
				{
					return false;
				}

				// Fixed point scaled by 100. The y fraction is truncated before multiplying by the
				// x span, so precision is 1/100 of the edge.
				if ((xPoly[i] * 100) + ((testY - yPoly[i]) * 100) / (yPoly[j] - yPoly[i]) * (xPoly[j] - xPoly[i]) < (testX * 100))
				{
					inside = !inside;
				}
			}

			j = i;
		}

		return inside;
	}
}
