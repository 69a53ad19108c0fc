/*
 * Models a screen as a named rectangle in a shared desktop coordinate space, with helpers that
 * read and move its edges and test containment and overlap. The name given at construction also
 * becomes a private id that nothing here changes, while the public name field can be reassigned.
 * getName returns the id, and equals and hashCode use both values.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public abstract class Screen
{
    private String id;
    public String name;
    public Rectangle bounds;

    public Screen(String name, Point position, Dimension size)
    {
        this(name, new Rectangle(position, size));
    }

    public Screen(String name, Rectangle bounds)
    {
        this.name = name;
        id = name;
        this.bounds = bounds;
    }

    public final void setBounds (Rectangle bounds) {
        this.bounds = bounds;
    }

    public final void setX (int x) {
        bounds.x = x;
    }

    public final int getRight ()
    {
        return bounds.x + bounds.width;
    }

    /**
     * Moves the screen so its right edge lands at x while keeping the width: width 100 and
     * setRight(300) put bounds.x at 200.
     */
    public final void setRight (int x)
    {
        bounds.x = x - bounds.width;
    }

    public final void setY (int y)
    {
        bounds.y = y;
    }

    public final int getBottom ()
    {
        return bounds.y + bounds.height;
    }

    public final void setBottom (int y)
    {
        bounds.y = y - bounds.height;
    }

    public String getName() {
        return id;
    }

    public final boolean contains (int x, int y)
    {
        return bounds.contains(x, y);
    }

    /**
     * Comparisons are inclusive, so spans that only share an end, such as y 0..100 and 100..200,
     * count as overlapping; ScreenManager relies on this to find screens that touch.
     */
    public final boolean overlapsVertically (Screen screen, boolean alsoAtBoundEdge) {
        if (screen.getBottom() >= bounds.y && screen.bounds.y <= getBottom())
            return true;
        else
            return false;
    }

    public final boolean overlapsHorizontally (Screen screen, boolean alsoAtBoundEdge) {
        if (screen.getRight() >= bounds.x && screen.bounds.x <= getRight())
            return true;
        else
            return false;
    }

    public abstract boolean isInternal ();

    @Override
    public boolean equals (final Object object)
    {
        // instanceof lets screens of different subclasses match when name and id agree, and a null
        // argument returns false.
        return (object instanceof Screen) && ((Screen) object).name.equals(name) && ((Screen) object).id.equals(id);
    }

    @Override
    public int hashCode ()
    {
        return name.hashCode() + id.hashCode();
    }

    @Override
    public String toString ()
    {
        return(isInternal() ? "Int" : "Ext") + " Screen " + this.name + ": ("
                + this.bounds.width + "," + this.bounds.height + ") @ ("
                + this.bounds.x + "," + this.bounds.y + ")";
    }
}
