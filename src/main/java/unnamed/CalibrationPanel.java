package unnamed;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

public final class CalibrationPanel extends JPanel {
	int step = 1;

	/**
	 * step 1 shows the press-and-release instruction, step 2 the slow-movement one; any other
	 * value shows only the title.
	 */
	public final void paint(Graphics g) {
		// Clears what the previous step drew
		super.paint(g);
		// Draw a crossed square at the center
		final int half = 25;

		// Square of side 2 * half = 50 px centred on the panel, with both diagonals crossing at
		// the exact centre.
		g.drawRect(getWidth() / 2 - half, getHeight() / 2 - half, 2 * half, 2 * half);
		g.drawLine(getWidth() / 2 - half, getHeight() / 2 - half, getWidth() / 2 + half, getHeight() / 2 + half);
		g.drawLine(getWidth() / 2 - half, getHeight() / 2 + half, getWidth() / 2 + half, getHeight() / 2 - half);

		// Draw status message
		Font titleFont = new Font("SansSerif", Font.BOLD, 20);
		drawCentered(g, "Calibration in progress...", new Rectangle(0, 50, getWidth(), 50), titleFont);
		Font subFont = new Font("SansSerif", Font.BOLD, 12);
		if (step == 2)
			drawCentered(g, "Move the cursor very slowly", new Rectangle(0, 100, getWidth(), 50), subFont);
		else if (step == 1)
			drawCentered(g, "Press and release mouse at the center of the square, then move the cursor very slowly", new Rectangle(0, 100, getWidth(), 50), subFont);
	}

	/** Draws a centered string inside a rectangle depending on
	 * 		the current graphics context for the desired font */
	private static void drawCentered(Graphics g, String text, Rectangle box, Font font) {
		FontMetrics metrics = g.getFontMetrics(font);
		int width = metrics.stringWidth(text);
		// Centres horizontally; y is the baseline, so the ascent is added to the top of the
		// vertically centred text box. For a box height of 50 and text height 16 with ascent 12, y
		// = 17 + 12 = 29.
		int x = (box.width - width) / 2;
		int y = ((box.height - metrics.getHeight()) / 2) + metrics.getAscent();
		g.setFont(font);
		g.drawString(text, box.x + x, box.y + y);
	}
}
