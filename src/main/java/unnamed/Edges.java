/*
 * Holds inset values for the four sides of a screen, plus the side constants and overlap records
 * used when screens touch. Side gives each side a distinct bit value (Top 1, Right 2, Bottom 4,
 * Left 8) and renders it as a localized label, and mirrorEdge turns one side into the side that
 * faces it. EdgeOverlap records which side of which screen is shared and the pixel span that the
 * sharing covers.
 */
package unnamed;

public class Edges
{
    public int offsetX = 0;
    public int offsetY = 0;
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Edges (int offsetX, int offsetY, int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Only the four single side values match. Left (8) gives Right (2), while 0 or a combined
     * value such as Top|Left (9) yields 0.
     */
    public static int mirrorEdge (int edge)
    {
        switch (edge)
        {
            case Side.Top:
                return Side.Bottom;
            case Side.Bottom:
                return Side.Top;
            case Side.Left:
                return Side.Right;
            case Side.Right:
                return Side.Left;
            default:
                return 0;
        }
    }

    public static final class Side {
        static final int Top = 1;
        static final int Right = 2;
        static final int Bottom = 4;
        static final int Left = 8;
        public int side;

        public Side (int side)
        {
            this.side = side;
        }

        @Override
        public final String toString ()
        {
            // Any value other than the four single sides, including combined bits, prints as
            // Unknown.
            switch (this.side)
            {
                case Top:
                    return StringResources.getString("SETTINGS_DIALOG_TOP");
                case Right:
                    return StringResources.getString("SETTINGS_DIALOG_RIGHT");
                case Bottom:
                    return StringResources.getString("SETTINGS_DIALOG_BOTTOM");
                case Left:
                    return StringResources.getString("SETTINGS_DIALOG_LEFT");
                default:
                    return "Unknown";
            }
        }
    }

    public static final class EdgeOverlap
    {
        public EdgeOverlap (Screen screen, int edge, int start, int end)
        {
            this.screen = screen;
            this.edge = edge;
            this.start = start;
            this.end = end;
        }

        public Screen screen;
        public int edge;
        /**
         * start and end are coordinates along the shared side: y for Left or Right and x for Top
         * or Bottom, as ScreenManager fills them.
         */
        public int start;
        public int end;

        @Override
        public final boolean equals (Object object)
        {
            // The screen is compared by reference rather than with Screen.equals, so two records
            // for equal but distinct Screen objects differ.
            if (object == null || !object.getClass().equals(getClass()))
                return false;
            else if (edge == ((EdgeOverlap) object).edge
                    && screen == ((EdgeOverlap) object).screen
                    && start == ((EdgeOverlap) object).start
                    && end == ((EdgeOverlap) object).end)
                return true;
            else
                return false;
        }
    }
}
