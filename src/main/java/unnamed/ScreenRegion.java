package unnamed;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Rectangle-based area on screen with a title and text; title and text are never null after
 * construction, empty strings stand in.
 */
public final class ScreenRegion {

	private Object tag;

	public String title;

	public String text;

	/** The bounds of this region */
	public Rectangle bounds;

	public boolean active;

	public ScreenRegion(String title, String text, Rectangle bounds,
			boolean active) {
		this.title = title;
		this.text = text;
		this.bounds = bounds;
		this.active = active;
		if (this.text == null) {
			this.text = "";
		}
		if (this.title == null) {
			this.title = "";
		}
	}

	/** Resets the position of this region to the given position. */
	public final void moveTo(Point p) {
		bounds.setLocation(p);
	}

	/** Returns true if the region overlaps the given region vertically. */
	public final boolean overlapsVertically(ScreenRegion r2, boolean equalsOk) {
		if (equalsOk) {
			if (r2.getBottom() >= bounds.y && r2.bounds.y <= getBottom())
				return true;
		} else {
			if (r2.getBottom() > bounds.y && r2.bounds.y < getBottom())
				return true;
		}
		return false;
	}

	/** Returns true if the region overlaps the given region horizontally. */
	public final boolean overlapsHorizontally(ScreenRegion r2, boolean equalsOk) {
		if (equalsOk) {
			if (r2.getRight() >= bounds.x && r2.bounds.x <= getRight())
				return true;
		} else {
			if (r2.getRight() > bounds.x && r2.bounds.x < getRight())
				return true;
		}
		return false;
	}

	public final void setLeft(int x) {
		bounds.x = x;
	}

	public final int getRight() {
		return bounds.x + bounds.width;
	}

	public final void setRight(int x) {
		bounds.x = x - bounds.width;
	}

	public final void setTop(int y) {
		bounds.y = y;
	}

	public final int getBottom() {
		return bounds.y + bounds.height;
	}

	public final void setBottom(int y) {
		bounds.y = y - bounds.height;
	}

	/**
	 * Strict comparisons: points on the border are not contained, unlike Rectangle.contains.
	 */
	public final boolean containsPoint(Point p) {
		return (p.x > bounds.x && p.x < getRight() && p.y > bounds.y && p.y < getBottom());
	}

	public final boolean containsRegion(ScreenRegion r2) {
		return bounds.contains(r2.bounds);
	}

	/**
	 * Returns boolean if this region is adjacent to r2 (both share an exact
	 * edge).
	 */
	public final boolean isAdjacentTo(ScreenRegion r2) {
		// Each edge test requires inclusive overlap on the other axis, so regions meeting only at
		// a corner still count as adjacent.
		return // Top edge is adjacent
		(bounds.y == r2.getBottom() && overlapsHorizontally(r2, true)
				// Right edge is adjacent
				|| (getRight() == r2.bounds.x && overlapsVertically(r2, true))
				// Bottom edge is adjacent
				|| (getBottom() == r2.bounds.y && overlapsHorizontally(r2,
						true))
				// Left edge is adjacent
				|| (bounds.x == r2.getRight() && overlapsVertically(r2, true)));
	}

	/**
	 * Returns which edge of this region touches r2: 1 top, 2 right, 4 bottom,
	 * 8 left, 0 none. Does not verify that the regions actually overlap.
	 */
	public final int getAdjacentEdge(ScreenRegion r2) {
		// Checked in order top, right, bottom, left; the first match wins.
		if (bounds.y == r2.getBottom())
			return Edges.Side.Top;
		if (getRight() == r2.bounds.x)
			return Edges.Side.Right;
		if (getBottom() == r2.bounds.y)
			return Edges.Side.Bottom;
		if (bounds.x == r2.getRight())
			return Edges.Side.Left;
		return 0;
	}

	/** Convenience method for distance between two points. */
	static int distance(int x1, int y1, int x2, int y2) {
		int xd = x2 - x1;
		int yd = y2 - y1;
		// Truncates toward zero, e.g. (0,0) to (3,4) gives 5 and (0,0) to (1,1) gives 1.
		return (int) Math.sqrt(xd * xd + yd * yd);
	}

	/**
	 * Returns true if this Area is logically on the bottom left side of
	 * rectangle a2.
	 */
	public final boolean isBottomLeftOf(ScreenRegion a2) {
		// check if clearly bottom left
		return (getRight() <= a2.bounds.x && bounds.y >= a2.getBottom());
	}

	/**
	 * Returns true if this Region is logically on the top left side of
	 * rectangle a2.
	 */
	public final boolean isTopLeftOf(ScreenRegion a2) {
		// check if clearly top left
		return (getRight() <= a2.bounds.x && getBottom() <= a2.bounds.y);
	};

	/** Returns true if this Area is logically on the top right side of a2. */
	public final boolean isTopRightOf(ScreenRegion a2) {
		return ((bounds.x >= a2.getRight()) &&
		// check if clearly top right
				getBottom() <= a2.bounds.y);
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj.getClass() != this.getClass())
			return false;
		// Compares bounds and tag by identity, so two regions with equal but separate rectangles
		// are not equal; hashCode follows the same identities.
		return (bounds == ((ScreenRegion) obj).bounds)
				&& (tag == ((ScreenRegion) obj).tag);
	}

	@Override
	public final int hashCode() {
		return 31 * System.identityHashCode(bounds) + System.identityHashCode(tag);
	}

}
