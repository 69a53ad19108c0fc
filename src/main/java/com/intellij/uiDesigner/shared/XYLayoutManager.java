package com.intellij.uiDesigner.shared;

import com.intellij.uiDesigner.core.AbstractLayout;

import java.awt.Container;
import java.awt.Dimension;

/**
 * Placeholder layout that lays out nothing: every sizing and layout call throws
 * UnsupportedOperationException, so it must never be installed on a live container.
 */
public class XYLayoutManager extends AbstractLayout {
	public Dimension maximumLayoutSize(Container target) {
		throw new UnsupportedOperationException();
	}

	public Dimension preferredLayoutSize(Container parent) {
		throw new UnsupportedOperationException();
	}

	public Dimension minimumLayoutSize(Container parent) {
		throw new UnsupportedOperationException();
	}

	public void layoutContainer(Container parent) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Left as a no-op and final so invalidation never throws and subclasses cannot change that.
	 */
	public final void invalidateLayout(Container target) {}

	public void setPreferredSize(Dimension dimension) {
		throw new UnsupportedOperationException();
	}
}
