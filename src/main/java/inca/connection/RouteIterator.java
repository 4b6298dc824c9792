package inca.connection;

import app.route.SegmentIterator;

/// Iterates a linked chain of route steps in forward order.
public final class RouteIterator implements SegmentIterator
{
	RouteStep current;
	int startId;
	int endId;
	int startDistance;
	int endDistance;

	/// Reverse the temporary route stack so it can be traversed in route order.
	RouteIterator(RouteStep routesegment, int enddistance)
	{
		RouteStep reversed = null;
		RouteStep next;
		// The chain is reversed in place, so the caller's list is changed and the node passed in
		// becomes the tail.
		for (RouteStep step = routesegment; step != null; step = next)
		{
			next = step.next;
			step.next = reversed;
			reversed = step;
		}

		current = reversed;
		if (current != null)
		{
			startId = current.id;
			// The start comes from the original last node with its distance negated. The end comes
			// from the node passed in.
			startDistance = -current.distance;
			endId = routesegment.id;
			endDistance = enddistance;
		}
		// On a single segment the bounds are put in order. For example, start 80 and end 30 become
		// 30 and 80.
		if (startId == endId && startDistance > endDistance)
		{
			int ti = endDistance;
			endDistance = startDistance;
			startDistance = ti;
		}
	}

	/// Return whether another segment remains.
	public final boolean hasNext()
	{
		return current != null;
	}

	/// Advance to the next segment.
	public final void advance()
	{
		// Requires hasNext(), because current is dereferenced.
		current = current.next;
	}

	/// Return the current segment id.
	public final int getCurrent()
	{
		return current.id;
	}

	/// Return the start distance for the current span when it is visible.
	public final int getStart()
	{
		// -1 means the current segment is not the start one.
		if (current.id == startId)
			return startDistance;
		else
			return -1;
	}

	/// Return the end distance for the current span when it is visible.
	public final int getEnd()
	{
		if (current.id == endId)
			return endDistance;
		else
			return -1;
	}

	/// Describe the remaining segments as text, leaving the position unchanged.
	public final String describe()
	{
		// Output looks like "12(30>) 15 18(<80) ". The position is restored afterwards.
		StringBuffer s = new StringBuffer(200);
		RouteStep saved = current;
		for (; hasNext(); advance())
		{
			s.append(current.id);
			int start;
			if ((start = getStart()) != -1)
				s.append((new StringBuffer()).append("(").append(start).append(">)").toString());
			int end = -1;
			if ((end = getEnd()) != -1)
				s.append((new StringBuffer()).append("(<").append(end).append(")").toString());
			s.append(' ');
		}

		current = saved;
		String s1;
		return s1 = s.toString();
	}
}
