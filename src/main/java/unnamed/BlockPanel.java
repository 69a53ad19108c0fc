/*
 * Shows a list of ScreenRegion rectangles scaled and centred to fit the panel, and lets the user
 * drag the ones not marked active into a new arrangement. setBounds recomputes the scale and then
 * the offset. paintComponent maps each block by adding offset and multiplying by scale, and the
 * mouse handlers undo that mapping to find the block under the pointer. A press picks a block and
 * records where it was, drags move it by pointer deltas converted to block units, and the release
 * snaps its edges, pushes it out of overlaps, pulls it against the nearest block and checks it
 * still joins the anchored set, returning it to its start on failure. The listener hears only of
 * releases that leave the block somewhere new.
 */
package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public final class BlockPanel extends JPanel implements MouseListener, MouseMotionListener {
	
	/**
	 * Callback run after a release leaves the dragged block at a different location from where the
	 * press found it.
	 */
	public static interface ChangeListener {
		public void onChanged();
	}
	
	/**
	 * Snap threshold in unscaled block units, not pixels; an edge is pulled only when it is
	 * strictly closer than this.
	 */
	private int snapDistance = 50;
	
	public ChangeListener listener;
	
	/**
	 * Every region that is drawn, hit-tested, snapped against and checked for connectivity; list
	 * order decides which block a press picks when two contain the point.
	 */
	public List<ScreenRegion> blocks = new ArrayList<ScreenRegion>();
	/**
	 * Press order: a pressed block is moved to the end, so the block grabbed last is last here.
	 */
	public List<ScreenRegion> stack = new ArrayList<ScreenRegion>();
    /**
     * Seed set for isConnected: an arrangement is kept only if every block reaches these through
     * adjacency.
     */
    public List<ScreenRegion> anchored = new ArrayList<ScreenRegion>();
    
    private Color anchoredFill = new Color(150, 150, 150);
    private Color fillColor = new Color(50, 100, 200);
    private Color anchoredTextColor = new Color(255, 255, 255);
    private Color textColor = new Color(255, 255, 255);
    private Color borderColor = Color.GRAY;
    private float fontSize = 16;
    /**
     * Pixels per block unit; inverseScale holds its reciprocal so the mouse handlers can map
     * pixels back to block units.
     */
    private float scale = 1f;
    private float inverseScale = 1f;
    
    /**
     * Shift in block units, added before scaling; set by centerContent.
     */
    private Point offset = new Point(0, 0);
    /**
     * Block position at press time, restored whenever the release rejects the new spot.
     */
    private Point dragOrigin;
    
    /**
     * Block being dragged, or null after a press that missed every draggable block, which makes
     * drag and release return early.
     */
    public ScreenRegion selected = null;
    /**
     * Last pointer position in pixels; drags overwrite it on each event, so their deltas are
     * incremental.
     */
    private Point pressPoint;
    private boolean editable = true;
    
    public BlockPanel() {
    	addMouseMotionListener(this);
    	addMouseListener(this);
    }
    
    @Override
    public final void setBounds(Rectangle bounds) {
    	super.setBounds(bounds);
    	
    	// Scale must come first because centerContent reads inverseScale.
    	updateScale();
    	centerContent();
    	repaint();
    }
    
    @Override
    public final void setBounds(int x, int y, int width, int height) {
    	super.setBounds(x, y, width, height);
    	
    	updateScale();
    	centerContent();
    	repaint();
    }
    
    @Override
    public final Dimension getPreferredSize() {
    	// Asks the layout for as much room as it will give; the drawing then fits whatever size
    	// setBounds delivers.
    	return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
    
    /**
     * Sums all widths as if the blocks sat in one row, with two of the narrowest widths added as
     * margin, and all heights as if they sat in one column, then takes the smaller ratio so both
     * fit. Example: an 800x600 panel with blocks 1920x1080 and 1280x720 gives
     * 800/(3200+2560)≈0.139 and 600/1800≈0.333, so scale is about 0.139.
     */
    public void updateScale() {
    	int width = getWidth(), height = getHeight(), totalW = 0, totalH = 0, minW = Integer.MAX_VALUE;
    	for (ScreenRegion b : blocks) {
			totalW += b.bounds.width;
			totalH += b.bounds.height;
			if (b.bounds.width < minW) {
				minW = b.bounds.width;
			}
		}
    	
    	scale = Math.min((float)width / (float)(totalW + (2 * minW)), (float)height / (float)totalH);
    	inverseScale = 1f / scale;
    }
    
	public void centerContent() {
		Rectangle fullRect = new Rectangle();
		// Every block counts, so a phone below or beside the computer's screens stays inside the
		// panel, which updateScale sized for all of them.
		for (ScreenRegion b : blocks) {
			fullRect = fullRect.union(b.bounds);
		}
		
		// Centre of the union box. With inverseScale 7.2, an 800-pixel-wide panel spans 5760
		// units, so a centre at x 1600 gives offset x 2880 − 1600 = 1280.
		Point center = new Point(fullRect.x + (int) (fullRect.getWidth() / 2), fullRect.y + (int) (fullRect.getHeight() / 2));
		
		// Offset is in unscaled block units. Shifting every block by it puts the centre of the
		// blocks at the centre of the panel once the drawing is multiplied by scale.
		offset = new Point((int) ((getBounds().getWidth() * inverseScale / 2) - center.getX()),
				(int) ((getBounds().getHeight() * inverseScale / 2) - center.getY()));
	}
	
	/**
	 * Takes a point in block units (pixels times inverseScale, minus offset) and returns the first
	 * block in list order that contains it and is not active, so active blocks can never be picked
	 * up; null when none matches.
	 */
	private ScreenRegion blockAt(Point point) {
		for (ScreenRegion b : blocks) {
            if (b.containsPoint(point) && !b.active) {
                return b;
            }
        }
        return null;
	}
	
	/**
	 * On the axis where the two blocks overlap, the gap is the distance between facing edges, 0 if
	 * they touch or cross; otherwise it is ScreenRegion.distance between facing corners. The first
	 * block with the strictly smallest gap wins, and null comes back when the list holds no other
	 * block.
	 */
	private ScreenRegion nearestBlock(ScreenRegion distFrom) {
        ScreenRegion nearestBlock = null;
        int shortestDist = Integer.MAX_VALUE;
        
        for (ScreenRegion b : blocks) {
            if (b.equals(distFrom)) {
                continue;
            }
            
            int delta;
            if (distFrom.overlapsVertically(b, true)) {
                if (distFrom.getRight() < b.bounds.x) {
                    delta = b.bounds.x - distFrom.getRight();
                } else if (distFrom.bounds.x > b.getRight()) {
                    delta = distFrom.bounds.x - b.getRight();
                } else {
                    delta = 0;
                }
            } else if (distFrom.overlapsHorizontally(b, true)) {
                if (distFrom.getBottom() < b.bounds.y) {
                    delta = b.bounds.y - distFrom.getBottom();
                } else if (distFrom.bounds.y > b.getBottom()) {
                    delta = distFrom.bounds.y - b.getBottom();
                } else {
                    delta = 0;
                }
            } else if (distFrom.isBottomLeftOf(b)) {
                delta = ScreenRegion.distance(
                        b.bounds.x, b.getBottom(),
                        distFrom.getRight(), distFrom.bounds.y);
            } else if (distFrom.isTopLeftOf(b)) {
                delta = ScreenRegion.distance(
                        b.bounds.x, b.bounds.y,
                        distFrom.getRight(), distFrom.getBottom());
            } else if (distFrom.isTopRightOf(b)) {
                delta = ScreenRegion.distance(
                        b.getRight(), b.bounds.y,
                        distFrom.bounds.x, distFrom.getBottom());
            } else {
                delta = ScreenRegion.distance(
                        b.getRight(), b.getBottom(),
                        distFrom.bounds.x, distFrom.bounds.y);
            }

            if (nearestBlock == null || delta < shortestDist) {
                nearestBlock = b;
                shortestDist = delta;
            }
        }
        return nearestBlock;
	}
	
	/**
	 * Flood fill that starts from the anchored list and keeps adding any block of result that
	 * isAdjacentTo one already reached, stopping when a full pass adds nothing or the counts
	 * match. The answer compares sizes, so anchored entries count toward the total. An empty
	 * result is connected, and with an empty anchored list any non-empty result is not.
	 */
	private boolean isConnected(List<ScreenRegion> result) {
		if (result.size() == 0) {
			return true;
		}
		
		List<ScreenRegion> connected = new ArrayList<ScreenRegion>();
		connected.addAll(anchored);
		
		boolean change = true;
		while (change && connected.size() < result.size()) {
			change = false;
			for (ScreenRegion r : result) {
				if (!connected.contains(r)) {
					for (ScreenRegion c : connected) {
						if (r.isAdjacentTo(c)) {
							connected.add(r);
                            change = true;
                            break;
						}
					}
				}
			}
		}
		
		if (connected.size() == result.size()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * True as soon as isAdjacentTo reports a touch with any block in the list; on release, false
	 * means the block touches nothing and is pulled to its nearest neighbour.
	 */
	private boolean collidesWithAny(ScreenRegion region) {
		for (ScreenRegion b : blocks) {
            if (region.isAdjacentTo(b)) {
                return true;
            }
        }
		
		return false;
	}
	
    @Override
    protected final void paintComponent(Graphics g) {
    	final Graphics2D g2d = (Graphics2D) g;
    	g2d.setRenderingHints(new RenderingHints(
    			RenderingHints.KEY_TEXT_ANTIALIASING,
    			RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
    	
    	g.setColor(getBackground());
    	g.fillRect(0, 0, getBounds().width, getBounds().height);
    	
    	g.setColor(borderColor);
        g.drawRect(0, 0, getBounds().width - 1, getBounds().height - 1);

        // The extra last pass draws the selected block on top of the others
        for (int i = 0; i <= blocks.size(); i++) {
            ScreenRegion b = selected;
			if (blocks.size() > i) {
				b = blocks.get(i);
			}
            
            if (b == null) {
                continue;
            }
            
            int x, y, width, height;
            // Block units to pixels: add offset, then multiply by scale; the mouse handlers apply
            // the reverse.
            x = (int) (((float) b.bounds.x + offset.x) * scale);
            y = (int) (((float) b.bounds.y + offset.y) * scale);
            width = (int) (b.bounds.width * scale);
            height = (int) (b.bounds.height * scale);
            
            if (b.active) {
            	g.setColor(anchoredFill);
            } else {
            	g.setColor(fillColor);
            }
            
            g.fillRect(x, y, width, height);

            if (b.active) {
            	g.setColor(anchoredTextColor);
            } else {
            	g.setColor(textColor);
            }
            // Each block starts again from fontSize, and the loop below drops one point at a time
            // until the text plus 4 pixels of padding fits the scaled width.
            g.setFont(g.getFont().deriveFont(fontSize));
            
            FontMetrics fm = g.getFontMetrics();
            int fontWidth = fm.stringWidth(b.text) + 4;
            while (fontWidth > width) {
                g.setFont(g.getFont().deriveFont(g.getFont().getSize() - 1f));
                fm = g.getFontMetrics();
                fontWidth = fm.stringWidth(b.text) + 4;
            }
            
            // fontWidth includes the 4-pixel padding, and the baseline sits one ascent below the
            // top of the centred text box.
            int centeringX = (width - fontWidth) / 2;
            int centeringY = (height - fm.getHeight()) / 2;
            
            g.drawString(b.text, x + centeringX, y + centeringY + fm.getAscent());
        }
    }
    
	@Override
	public final void mouseDragged(MouseEvent me) {
		if (selected == null) {
            return;
        }
		
		// Delta is previous minus current pointer, so it is subtracted below, and moving
		// pressPoint along makes the next event measure only new motion.
		int xDelta = pressPoint.x - me.getX(), yDelta = pressPoint.y - me.getY();
        pressPoint = new Point(me.getX(), me.getY());
        
        // Pixel delta to block units, rounded on each event: with inverseScale 7.2, a 1-pixel move
        // shifts the block 7 units.
        xDelta = Math.round(xDelta * inverseScale);
        yDelta = Math.round(yDelta * inverseScale);
        
        Point lastLoc = selected.bounds.getLocation();
        selected.moveTo(new Point(lastLoc.x - xDelta, lastLoc.y - yDelta));
        
        repaint();
	}

	@Override
	public final void mouseMoved(MouseEvent me) {
		if (editable) {
			// Reverse of the paint mapping: pixel 178 with inverseScale 7.2 is 1281 units, and
			// minus offset 1280 gives block x 1; the hand cursor shows only over blocks a press
			// could pick up.
			int x = (int) (me.getX() * inverseScale), y = (int) (me.getY() * inverseScale);
			if (blockAt(new Point(x - offset.x, y - offset.y)) != null) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
				return;
			}
			
			setCursor(Cursor.getDefaultCursor());
		}
	}

	@Override
	public final void mouseClicked(MouseEvent me) {
		
	}

	@Override
	public final void mousePressed(MouseEvent me) {
		if (editable) {
			pressPoint = new Point(me.getX(), me.getY());
			
			int x = (int) (me.getX() * inverseScale), y = (int) (me.getY() * inverseScale);
			// A miss sets selected to null, which disables the drag and release that follow.
			selected = blockAt(new Point(x - offset.x, y - offset.y));
			if (selected != null) {
				dragOrigin = selected.bounds.getLocation();
				
				// Removing and then adding keeps one entry per block and moves this one to the
				// end.
				stack.remove(selected);
				stack.add(selected);
			}
		}
	}

	@Override
	public final void mouseReleased(MouseEvent me) {
		if (editable) {
			if (selected == null)
				return;
			
			/*
			 * Magnetic edges
			 */
			
			int snapLeft = Integer.MIN_VALUE, snapTop = Integer.MIN_VALUE,
					snapRight = Integer.MAX_VALUE, snapBottom = Integer.MAX_VALUE,
							snapDistY = snapDistance, snapDistX = snapDistance;
					
					// Eight edge pairs are tried for each other block: selected's right edge
					// against b's left, bottom against top, left against right, top against
					// bottom, and the four matching edges. Per axis, only the strictly closest
					// match within snapDistance survives, and each new match clears the opposite
					// side, so at most one horizontal and one vertical snap apply. Example: a
					// right edge at 1910 and b's left at 1920 are 10 apart, so snapRight becomes
					// 1920.
					for (ScreenRegion b : blocks) {
						if (selected.equals(b))
							continue;

						if (Math.abs(b.bounds.x - selected.getRight()) < snapDistX) {
							snapRight = b.bounds.x;
							snapLeft = Integer.MIN_VALUE;
							snapDistX = Math.abs(b.bounds.x - selected.getRight());
						}
						if (Math.abs(b.bounds.y - selected.getBottom()) < snapDistY) {
							snapBottom = b.bounds.y;
							snapTop = Integer.MIN_VALUE;
							snapDistY = Math.abs(b.bounds.y - selected.getBottom());
						}
						if (Math.abs(selected.bounds.x - b.getRight()) < snapDistX) {
							snapLeft = b.getRight();
							snapRight = Integer.MAX_VALUE;
							snapDistX = Math.abs(selected.bounds.x - b.getRight());
						}
						if (Math.abs(selected.bounds.y - b.getBottom()) < snapDistY) {
							snapTop = b.getBottom();
							snapBottom = Integer.MAX_VALUE;
							snapDistY = Math.abs(b.getBottom() - selected.bounds.y);
						}

						if (Math.abs(b.bounds.x - selected.bounds.x) < snapDistX) {
							snapLeft = b.bounds.x;
							snapRight = Integer.MAX_VALUE;
							snapDistX = Math.abs(b.bounds.x - selected.bounds.x);
						}
						if (Math.abs(b.getRight() - selected.getRight()) < snapDistX) {
							snapRight = b.getRight();
							snapLeft = Integer.MIN_VALUE;
							snapDistX = Math.abs(b.getRight() - selected.getRight());
						}
						if (Math.abs(b.bounds.y - selected.bounds.y) < snapDistY) {
							snapTop = b.bounds.y;
							snapBottom = Integer.MAX_VALUE;
							snapDistY = Math.abs(b.bounds.y - selected.bounds.y);
						}
						if (Math.abs(b.getBottom() - selected.getBottom()) < snapDistY) {
							snapBottom = b.getBottom();
							snapTop = Integer.MIN_VALUE;
							snapDistY = Math.abs(b.getBottom() - selected.getBottom());
						}
					}

					// MIN_VALUE and MAX_VALUE act as sentinels meaning no snap on that side.
					if (snapLeft != Integer.MIN_VALUE)
						selected.setLeft(snapLeft);
					if (snapTop != Integer.MIN_VALUE)
						selected.setTop(snapTop);
					if (snapRight != Integer.MAX_VALUE)
						selected.setRight(snapRight);
					if (snapBottom != Integer.MAX_VALUE)
						selected.setBottom(snapBottom);
					
			// Boundary & collision
					
			
			boolean adjusted = true;
			int adjLeft = Integer.MIN_VALUE, adjTop = Integer.MIN_VALUE, adjRight = Integer.MAX_VALUE, adjBottom = Integer.MAX_VALUE;
			
			// For each other block, finds edges of one block that cut through the other and keeps
			// the tightest limit for each side of selected; containment in either direction fails
			// at once.
			for (ScreenRegion b : blocks) {
				if (b.equals(selected))
					continue;

				if (b.containsRegion(selected) || selected.containsRegion(b)) {
					adjusted = false;
					break;
				}
				
				// obj holds whichever block is not wider than the other, and tall whichever is not
				// taller, with b chosen on a tie in both cases.
				ScreenRegion obj = b, other = selected;
				if (b.bounds.width > selected.bounds.width) {
					obj = selected;
					other = b;
				}

				ScreenRegion tall = b, wide = selected;
				if (b.bounds.height > selected.bounds.height) {
					tall = selected;
					wide = b;
				}

				// If obj straddles other's top edge and obj is b, selected's top is pushed down to
				// b's bottom; if obj is selected, its bottom is held at b's top. The largest top
				// limit and the smallest bottom limit are kept.
				boolean objBounded = false;
				if (other.overlapsHorizontally(obj, false)) {
					if (obj.bounds.y < other.bounds.y && obj.getBottom() > other.bounds.y) {
						objBounded = true;
					}
				}
				if (objBounded) {
					if (other == selected && b.getBottom() > adjTop) {
						adjTop = b.getBottom();
					} else if (other == b && b.bounds.y < adjBottom) {
						adjBottom = b.bounds.y;
					}
				}

				// tall straddles wide's right edge: if b pokes out past selected's right,
				// selected's right is capped at b's left; if selected pokes out past b's right,
				// its left moves to b's right.
				boolean tallBounded = false;
				if (wide.overlapsVertically(tall, false)) {
					if (tall.bounds.x < wide.getRight() && tall.getRight() > wide.getRight()) {
                        tallBounded = true;
                    }
				}
				if (tallBounded) {
					if (wide == selected && b.bounds.x < adjRight) {
						adjRight = b.bounds.x;
					} else if (wide == b && b.getRight() > adjLeft) {
						adjLeft = b.getRight();
					}
				}

				// The top-edge test again, mirrored for other's bottom edge.
				objBounded = false;
				if (other.overlapsHorizontally(obj, false)) {
					if (obj.bounds.y < other.getBottom() && obj.getBottom() > other.getBottom()) {
						objBounded = true;
					}
				}
				if (objBounded) {
					if (other == selected && b.bounds.y < adjBottom) {
						adjBottom = b.bounds.y;
					} else if (other == b && b.getBottom() > adjTop) {
						adjTop = b.getBottom();
					}
				}

				// The right-edge test again, mirrored for wide's left edge.
				tallBounded = false;
				if (wide.overlapsVertically(tall, false)) {
					if (tall.bounds.x < wide.bounds.x && tall.getRight() > wide.bounds.x) {
                        tallBounded = true;
                    }
				}
				if (tallBounded) {
					if (wide == selected && b.getRight() > adjLeft) {
						adjLeft = b.getRight();
					} else if (wide == b && b.bounds.x < adjRight) {
						adjRight = b.bounds.x;
					}
				}
			}
			
			// Blocked from both opposite sides: the block cannot be placed here
			if (adjusted) {
				// A block limited on both left and right, or on both top and bottom, would have to
				// shrink to fit, so the release fails.
				if (adjLeft != Integer.MIN_VALUE && adjRight != Integer.MAX_VALUE)
					adjusted = false;
				else if (adjTop != Integer.MIN_VALUE && adjBottom != Integer.MAX_VALUE)
					adjusted = false;
			}
			
			if (adjusted) {
				// Position after snapping, kept so a failed push can be undone before the
				// dragOrigin fallback.
				Point location = selected.bounds.getLocation();

				if (adjLeft != Integer.MIN_VALUE)
					selected.setLeft(adjLeft);
				if (adjTop != Integer.MIN_VALUE)
					selected.setTop(adjTop);
				if (adjRight != Integer.MAX_VALUE)
					selected.setRight(adjRight);
				if (adjBottom != Integer.MAX_VALUE)
					selected.setBottom(adjBottom);

				// After the push, any other block with a corner that containsPoint reports inside
				// selected counts as overlap; the push is undone and the release fails.
				for (ScreenRegion b : blocks) {
					if (!b.equals(selected) && (selected.containsPoint(new Point(b.bounds.x, b.bounds.y)) ||
							selected.containsPoint(new Point(b.getRight(), b.bounds.y)) ||
							selected.containsPoint(new Point(b.getRight(), b.getBottom())) ||
							selected.containsPoint(new Point(b.bounds.x, b.getBottom())))) {
						selected.moveTo(location);
						adjusted = false;

						break;
					}
				}
			}
	        
	        // Failure returns the block to its press position. On success, a block touching
	        // nothing is moved flush against nearestBlock, closing the gap on the overlapping axis
	        // or meeting it corner to corner on a diagonal.
	        if (!adjusted) {
	            this.selected.moveTo(dragOrigin);
	        } else {
	            if (!collidesWithAny(this.selected)) {
                    ScreenRegion nearest = nearestBlock(this.selected);
                    // Example: if selected spans x 0..1000, nearest starts at x 1200 and their
                    // rows overlap, setRight(1200) closes the 200-unit gap.
                    if (selected.overlapsVertically(nearest, true)) {
                        if (selected.getRight() < nearest.bounds.x) {
                            selected.setRight(nearest.bounds.x);
                        } else if (selected.bounds.x > nearest.getRight()) {
                            selected.setLeft(nearest.getRight());
                        }
                    } else if (selected.overlapsHorizontally(nearest, true)) {
                        if (selected.getBottom() < nearest.bounds.y) {
                            selected.setBottom(nearest.bounds.y);
                        } else if (selected.bounds.y > nearest.getBottom()) {
                            selected.setTop(nearest.getBottom());
                        }
                    } else if (selected.isBottomLeftOf(nearest)) {
                        selected.setRight(nearest.bounds.x);
                        selected.setTop(nearest.getBottom());
                    } else if (selected.isTopLeftOf(nearest)) {
                        selected.setRight(nearest.bounds.x);
                        selected.setBottom(nearest.bounds.y);
                    } else if (selected.isTopRightOf(nearest)) {
                        selected.setLeft(nearest.getRight());
                        selected.setBottom(nearest.bounds.y);
                    } else {
                        selected.setLeft(nearest.getRight());
                        selected.setTop(nearest.getBottom());
                    }
                }
	        }

	        // Runs on every release, including reverted ones: if any block cannot be reached from
	        // the anchored set, selected goes back to where it was pressed.
	        if (!isConnected(this.blocks)) {
	        	this.selected.moveTo(dragOrigin);
	        }
	        
	        // Only the location is compared, so a release that ends where the press started does
	        // not notify.
	        if (!this.selected.bounds.getLocation().equals(dragOrigin) && listener != null) {
	        	listener.onChanged();
	        }
			
			repaint();
		}
	}

	@Override
	public final void mouseEntered(MouseEvent me) {
		
	}

	@Override
	public final void mouseExited(MouseEvent me) {
		
	}
    
}
