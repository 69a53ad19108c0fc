package unnamed;

/**
 * Places a screen along one edge of an anchor screen. Sides are bit flags: 1 top, 2 right,
 * 4 bottom, 8 left.
 */
public final class EdgePairing extends SerializableBase {

	private static final long serialVersionUID = 1L;

	/** Name and id of the anchor screen. */
	public StringPair anchor;
	/** Edge of the anchor the screen sits on. */
	public int anchorSide;
	/** Edge of the screen touching the anchor, the opposite of anchorSide. */
	public int side;
	/**
	 * Edge the offset is measured from: 1 or 4 for sides 8 and 2, 8 or 2 for sides 1 and 4.
	 */
	public int align;
	/** Distance of the screen's align edge from the anchor's align edge. */
	public int offset;

	/**
	 * Stores the values as given; nothing here checks that side is the opposite of anchorSide or
	 * that align suits the side.
	 */
	public EdgePairing(StringPair anchor, int anchorSide, int side, int align, int offset) {
		this.anchor = anchor;
		this.anchorSide = anchorSide;
		this.side = side;
		this.align = align;
		this.offset = offset;
	}
}
