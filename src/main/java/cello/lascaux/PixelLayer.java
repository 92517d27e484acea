/*
 * Holds one layer's pixel array together with its opacity, mix mode and visibility flags, and
 * getClone copies the pixel array so the copy can change independently.
 */
package cello.lascaux;

/**
 * Swing-independant image representation.
 */
public final class PixelLayer {

	//hard codes

	// *** cannot move or replace these! ***
	public static final int MIX_NORMAL = 0;
	public static final int MIX_BEHIND = 1;
	public static final int MIX_MULTIPLY = 2;
	public static final int MIX_DIVIDE = 3;
	public static final int MIX_SCREEN = 4;
	public static final int MIX_OVERLAY = 5;
	public static final int MIX_DIFFERENCE = 6;
	public static final int MIX_ADD = 7;
	public static final int MIX_SUBTRACT = 8;
	public static final int MIX_DARKEN = 9;
	public static final int MIX_LIGHTEN = 10;
	public static final int MIX_AREA = 11;
	/**
	 * MIX_BLUR has the same value as MIX_AREA, and MIX_MAX is the highest mode value.
	 */
	public static final int MIX_BLUR = MIX_AREA;
	public static final int MIX_SHARPEN = 12;
	public static final int MIX_MOVE = 13;
	public static final int MIX_MAX = MIX_MOVE;

public int[] pixels;
public int opacity = 255;
public int mix_type = MIX_NORMAL;
public boolean preserve_transparency = false;
public boolean visible = true;
public boolean hidden = false;

public PixelLayer(int[] pix) {
pixels = pix;
}


/**
 * Replaces pixels and resets opacity, mix mode and visibility, while preserve_transparency and
 * hidden keep their values.
 */
public final void set(int[] pix)
{
		pixels = pix;
		opacity = 255;
		mix_type = MIX_NORMAL;
		visible = true;
}

public final PixelLayer getClone() {
int[] new_pixels = new int[pixels.length];
System.arraycopy(pixels, 0, new_pixels, 0, pixels.length);
PixelLayer p = new PixelLayer(new_pixels);
p.opacity = opacity;
p.mix_type = mix_type;
p.visible = visible;
// preserve_transparency and hidden are not copied, so the clone starts with both false.
return p;
}

}
