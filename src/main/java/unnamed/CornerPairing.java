package unnamed;

/**
 * Places a screen against two anchors: anchor A fixes x (the screen touches it on a left or
 * right side), anchor B fixes y (the screen touches it on a top or bottom side).
 */
public final class CornerPairing extends SerializableBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys have the form ArrangementEngine uses: the screen's name and getName().
	 */
	public StringPair anchorA;
	/** Edge of anchor A the screen sits on, 2 or 8. */
	public int sideA;
	/** Edge of the screen touching anchor A, the opposite of sideA. */
	public int side;
	public StringPair anchorB;
	/** Edge of anchor B the screen sits on, 1 or 4. */
	public int sideB;
	/** Edge of the screen touching anchor B, the opposite of sideB. */
	public int side2;

	/**
	 * Values are kept as given and unchecked; ArrangementEngine places by sideA and sideB alone.
	 */
	public CornerPairing(StringPair anchorA, int sideA, int side, StringPair anchorB, int sideB, int side2) {
		this.anchorA = anchorA;
		this.sideA = sideA;
		this.side = side;
		this.anchorB = anchorB;
		this.sideB = sideB;
		this.side2 = side2;
	}
}
