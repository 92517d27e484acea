/*
 * Holds editable brush settings and builds a new Brush from them, using the spacing once.
 */
package cello.lascaux;

public class BrushState {
	public int style = Brush.SOLID_ROUND_BRUSH;

	public int width = 1;
	public int height = 1;

	public float angle = 0;

	public boolean use_spacer = false;
	public float spacing = 0;

	public BrushState () { }

	public BrushState (int width, int height, float angle, int style) {
		this.width = width;
		this.height = height;
		this.angle = angle;
		this.style = style;
	}

	public Brush generateBrush () {
		Brush brush = new Brush(width, height, angle, style);

		// The spacing is consumed: it is applied only when positive and then reset, so the next
		// brush gets none unless spacing is set again.
		if (spacing > 0) {
			brush.spacing = spacing;
			brush.use_spacer = use_spacer;
			spacing = 0;
		}

		return brush;
	}
}
