package unnamed;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Positions external screens around the internal ones: by their pairing where one can be used,
 * otherwise beside the internal screens on the default side. Sides are the flags of Edges.Side
 * (1 top, 2 right, 4 bottom, 8 left).
 */
public final class ArrangementEngine {

	/** Side of the internal screens where screens without a pairing go. */
	private int attach;
	/** Edge those screens line up with: 1 or 4 for attach 8 and 2, 8 or 2 for attach 1 and 4. */
	private int align;

	public ArrangementEngine(int attach, int align) {
		this.attach = attach;
		this.align = align;
	}

	/**
	 * Sets the position of every external screen, keeping its size, and returns them in a new
	 * list in input order. Pairings are keyed by (name, getName()) of the screen and may be null.
	 */
	public List<Screen> arrange(List<Screen> internalScreens, List<Screen> externalScreens,
			Map<StringPair, SerializableBase> pairings) {
		// present holds every screen, for checking that anchors exist; placed starts with only the
		// internal screens, which are never moved.
		Map<StringPair, Screen> present = new HashMap<StringPair, Screen>();
		Map<StringPair, Screen> placed = new HashMap<StringPair, Screen>();
		Rectangle union = null;
		for (Screen screen : internalScreens) {
			present.put(key(screen), screen);
			placed.put(key(screen), screen);
			// The default side is measured against the internal screens alone.
			union = union == null ? new Rectangle(screen.bounds) : union.union(screen.bounds);
		}
		if (union == null) {
			// With no internal screens, defaults attach to an empty rectangle at 0,0.
			union = new Rectangle();
		}
		for (Screen screen : externalScreens) {
			present.put(key(screen), screen);
		}

		// A pairing is only usable if every screen it names is there
		List<Screen> paired = new ArrayList<Screen>();
		List<Screen> unpaired = new ArrayList<Screen>();
		for (Screen screen : externalScreens) {
			// A null map makes every screen unpaired; a pairing that names a missing screen counts
			// as no pairing.
			SerializableBase pairing = pairings == null ? null : pairings.get(key(screen));
			if (pairing != null && anchorsPresent(pairing, present)) {
				paired.add(screen);
			} else {
				unpaired.add(screen);
			}
		}

		// previous chains the default screens, so the second follows the first along the side
		// instead of covering it.
		Screen previous = null;
		for (Screen screen : unpaired) {
			placeDefault(screen, union, previous);
			placed.put(key(screen), screen);
			previous = screen;
		}

		// Repeat passes so a screen anchored on another external screen is placed after it,
		// whatever the list order
		boolean progress = true;
		// Ends after a pass that places nothing. Every other pass places at least one screen, so
		// there are at most one more passes than paired screens.
		while (progress) {
			progress = false;
			for (Iterator<Screen> it = paired.iterator(); it.hasNext();) {
				Screen screen = it.next();
				// pairings is not null here: a screen only gets into paired with a pairing taken
				// from it.
				if (placeByPairing(screen, pairings.get(key(screen)), placed)) {
					placed.put(key(screen), screen);
					it.remove();
					progress = true;
				}
			}
		}

		// Left over are screens whose anchors wait on each other
		for (Screen screen : paired) {
			// Leftovers continue the default chain after the last unpaired screen.
			placeDefault(screen, union, previous);
			previous = screen;
		}

		// The list is new but holds the same Screen objects, which were moved in place.
		return new ArrayList<Screen>(externalScreens);
	}

	private static StringPair key(Screen screen) {
		return new StringPair(screen.name, screen.getName());
	}

	private static boolean anchorsPresent(SerializableBase pairing, Map<StringPair, Screen> screens) {
		if (pairing instanceof EdgePairing) {
			return screens.containsKey(((EdgePairing) pairing).anchor);
		} else if (pairing instanceof CornerPairing) {
			CornerPairing corner = (CornerPairing) pairing;
			return screens.containsKey(corner.anchorA) && screens.containsKey(corner.anchorB);
		}
		// Any other pairing type counts as unusable.
		return false;
	}

	/**
	 * Places the screen beside the union of the internal screens; each further screen follows the
	 * previous one along that side.
	 */
	private void placeDefault(Screen screen, Rectangle union, Screen previous) {
		// Right (2) and any unknown value take the default branch.
		switch (attach) {
		case Edges.Side.Left:
			screen.setRight(union.x);
			break;
		case Edges.Side.Top:
			screen.setBottom(union.y);
			break;
		case Edges.Side.Bottom:
			screen.setY(union.y + union.height);
			break;
		default:
			screen.setX(union.x + union.width);
			break;
		}
		// Like the settings dialog, 8 and 1 pick the first choice and anything else the second
		boolean second = align != Edges.Side.Left && align != Edges.Side.Top;
		if (attach == Edges.Side.Top || attach == Edges.Side.Bottom) {
			if (second) {
				// With union 0,0,1920x1080, attach 4 and align 2, the first screen ends at x 1920
				// and each next one ends where the previous one starts.
				screen.setRight(previous == null ? union.x + union.width : previous.bounds.x);
			} else {
				screen.setX(previous == null ? union.x : previous.getRight());
			}
		} else {
			if (second) {
				screen.setBottom(previous == null ? union.y + union.height : previous.bounds.y);
			} else {
				screen.setY(previous == null ? union.y : previous.getBottom());
			}
		}
	}

	/** Returns false, leaving the screen alone, while an anchor is not placed yet. */
	private static boolean placeByPairing(Screen screen, SerializableBase pairing, Map<StringPair, Screen> placed) {
		if (pairing instanceof EdgePairing) {
			EdgePairing edge = (EdgePairing) pairing;
			Screen anchor = placed.get(edge.anchor);
			if (anchor == null) {
				return false;
			}
			// The side puts the screen against the anchor on one axis, and the align then sets the
			// other; unknown values leave that coordinate as it was.
			switch (edge.anchorSide) {
			case Edges.Side.Top:
				screen.setBottom(anchor.bounds.y);
				break;
			case Edges.Side.Right:
				screen.setX(anchor.getRight());
				break;
			case Edges.Side.Bottom:
				screen.setY(anchor.getBottom());
				break;
			case Edges.Side.Left:
				screen.setRight(anchor.bounds.x);
				break;
			}
			switch (edge.align) {
			case Edges.Side.Top:
				// Example: an anchor at y 200 with offset 50 puts the screen's top at 250.
				screen.setY(anchor.bounds.y + edge.offset);
				break;
			case Edges.Side.Right:
				screen.setRight(anchor.getRight() + edge.offset);
				break;
			case Edges.Side.Bottom:
				screen.setBottom(anchor.getBottom() + edge.offset);
				break;
			case Edges.Side.Left:
				screen.setX(anchor.bounds.x + edge.offset);
				break;
			}
			return true;
		} else if (pairing instanceof CornerPairing) {
			CornerPairing corner = (CornerPairing) pairing;
			Screen anchorA = placed.get(corner.anchorA);
			Screen anchorB = placed.get(corner.anchorB);
			if (anchorA == null || anchorB == null) {
				return false;
			}
			// x from anchor A's left or right side, y from anchor B's top or bottom side
			if (corner.sideA == Edges.Side.Left) {
				screen.setRight(anchorA.bounds.x);
			} else {
				screen.setX(anchorA.getRight());
			}
			if (corner.sideB == Edges.Side.Top) {
				screen.setBottom(anchorB.bounds.y);
			} else {
				screen.setY(anchorB.getBottom());
			}
			return true;
		}
		return false;
	}
}
