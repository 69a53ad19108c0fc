/*
 * Gives one object every listener method for mouse, motion, wheel, key and window events, all
 * doing nothing, so a subclass overrides only the events it needs and can register itself as each
 * listener kind.
 */
package unnamed;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;

/**
 * One adapter for mouse, motion, wheel, key and window events, with empty bodies.
 */
public abstract class InputAdapter extends WindowAdapter
        implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {
    @Override public void mouseClicked(MouseEvent e) {}
    @Override public void mousePressed(MouseEvent e) {}
    @Override public void mouseReleased(MouseEvent e) {}
    @Override public void mouseEntered(MouseEvent e) {}
    @Override public void mouseExited(MouseEvent e) {}
    @Override public void mouseDragged(MouseEvent e) {}
    @Override public void mouseMoved(MouseEvent e) {}
    /**
     * Wheel events arrive only when the object is also added as a MouseWheelListener; adding it as
     * a MouseListener alone does not deliver them.
     */
    @Override public void mouseWheelMoved(MouseWheelEvent e) {}
    @Override public void keyTyped(KeyEvent e) {}
    @Override public void keyPressed(KeyEvent e) {}
    @Override public void keyReleased(KeyEvent e) {}
}
