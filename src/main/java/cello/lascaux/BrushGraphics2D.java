/*
 * Switches text antialiasing on a Graphics by casting it to Graphics2D; any other Graphics would
 * throw ClassCastException.
 */
package cello.lascaux;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

class BrushGraphics2D {

	public static final void setTextAntialiasing (Graphics g, boolean enable) {
		((Graphics2D)g).setRenderingHint( 
			RenderingHints.KEY_TEXT_ANTIALIASING, 
			enable ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : 
				RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
	}

}
