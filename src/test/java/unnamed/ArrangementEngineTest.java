/*
 * Checks where ArrangementEngine places phone screens around fixed internal monitors, both by
 * default and from saved EdgePairing and CornerPairing entries keyed by each screen's StringPair.
 * Phones start at the origin and arrange moves them in place, so each test asserts their final
 * bounds. The default tests also check that every phone shares an edge with the monitor.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ArrangementEngineTest {

	/**
	 * Lets a test choose, per screen, whether isInternal reports it as a fixed monitor or as a
	 * phone to be arranged.
	 */
	static final class TestScreen extends Screen {
		private final boolean internal;

		TestScreen(String name, int x, int y, int w, int h, boolean internal) {
			super(name, new Rectangle(x, y, w, h));
			this.internal = internal;
		}

		@Override
		public boolean isInternal() {
			return internal;
		}
	}

	static Screen internal(String name, int x, int y, int w, int h) {
		return new TestScreen(name, x, y, w, h, true);
	}

	static Screen phone(String name, int w, int h) {
		return new TestScreen(name, 0, 0, w, h, false);
	}

	static StringPair key(Screen s) {
		return new StringPair(s.name, s.getName());
	}

	/** Same test as ScreenManager.getEdgeOverlaps: an exactly shared edge, inclusive overlap. */
	static boolean touches(Screen s, Screen c) {
		// The four cases are s directly below c, left of c, above c and right of c; the overlap
		// check runs along the axis of the shared edge.
		return (s.bounds.y == c.getBottom() && s.overlapsHorizontally(c, true))
				|| (s.getRight() == c.bounds.x && s.overlapsVertically(c, true))
				|| (s.getBottom() == c.bounds.y && s.overlapsHorizontally(c, true))
				|| (s.bounds.x == c.getRight() && s.overlapsVertically(c, true));
	}

	static void assertAt(Screen s, int x, int y) {
		// Comparing whole rectangles also checks that arranging kept the screen's size.
		assertEquals(new Rectangle(x, y, s.bounds.width, s.bounds.height), s.bounds, s.name);
	}

	final Screen monitor = internal("m1", 0, 0, 1920, 1080);

	@Test
	void defaultRightTopStacksDownwards() {
		Screen a = phone("a", 500, 900), b = phone("b", 500, 900);
		List<Screen> result = new ArrangementEngine(2, 1).arrange(Arrays.asList(monitor), Arrays.asList(a, b), null);
		// A null pairing map is accepted and the result keeps the input order; b lands at y 900,
		// right under a, whose height is 900.
		assertSame(a, result.get(0));
		assertSame(b, result.get(1));
		assertAt(a, 1920, 0);
		assertAt(b, 1920, 900);
		assertTrue(touches(a, monitor));
		assertTrue(touches(b, monitor));
	}

	@Test
	void defaultBottomRightStacksLeftwards() {
		Screen a = phone("a", 400, 300), b = phone("b", 400, 300);
		new ArrangementEngine(4, 2).arrange(Arrays.asList(monitor), Arrays.asList(a, b), new HashMap<>());
		// With these constructor arguments the phones go under the monitor from its right end:
		// 1920 - 400 = 1520, then 1520 - 400 = 1120.
		assertAt(a, 1520, 1080);
		assertAt(b, 1120, 1080);
		assertTrue(touches(a, monitor));
		assertTrue(touches(b, monitor));
	}

	@Test
	void edgePairing() {
		Screen a = phone("a", 500, 900), b = phone("b", 400, 300);
		Map<StringPair, SerializableBase> map = new HashMap<>();
		map.put(key(a), new EdgePairing(key(monitor), 8, 2, 1, 100));
		map.put(key(b), new EdgePairing(key(monitor), 4, 1, 2, -50));
		new ArrangementEngine(2, 1).arrange(Arrays.asList(monitor), Arrays.asList(a, b), map);
		// a sits left of the monitor (x -500 is minus its own width) at y 100; b sits under it at
		// x 1920 - 400 - 50 = 1470.
		assertAt(a, -500, 100);
		assertAt(b, 1470, 1080);
	}

	@Test
	void cornerPairing() {
		Screen m2 = internal("m2", 1920, 0, 1280, 720);
		Screen a = phone("a", 400, 300);
		Map<StringPair, SerializableBase> map = new HashMap<>();
		map.put(key(a), new CornerPairing(key(monitor), 2, 8, key(m2), 4, 1));
		new ArrangementEngine(8, 1).arrange(Arrays.asList(monitor, m2), Arrays.asList(a), map);
		// 1920,720 is where the monitor's right edge meets m2's bottom edge, so a ends up under m2
		// and right of the monitor.
		assertAt(a, 1920, 720);
	}

	@Test
	void absentAnchorFallsBackToDefault() {
		Screen a = phone("a", 500, 900);
		Map<StringPair, SerializableBase> map = new HashMap<>();
		map.put(key(a), new EdgePairing(new StringPair("gone", "gone"), 8, 2, 1, 0));
		// The anchor names no listed screen, so a gets the same default spot as in
		// defaultRightTopStacksDownwards.
		new ArrangementEngine(2, 1).arrange(Arrays.asList(monitor), Arrays.asList(a), map);
		assertAt(a, 1920, 0);
	}

	@Test
	void chainListedBeforeItsAnchor() {
		Screen a = phone("a", 400, 300), b = phone("b", 400, 300);
		Map<StringPair, SerializableBase> map = new HashMap<>();
		map.put(key(a), new EdgePairing(key(monitor), 4, 1, 8, 0));
		map.put(key(b), new EdgePairing(key(a), 2, 8, 1, 0));
		// b is listed first yet is placed against a's final position: 400 is a's x plus its width.
		new ArrangementEngine(2, 1).arrange(Arrays.asList(monitor), Arrays.asList(b, a), map);
		assertAt(a, 0, 1080);
		assertAt(b, 400, 1080);
	}
}
