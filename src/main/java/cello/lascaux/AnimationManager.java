/*
 * Records drawing actions as a growable, cursor-indexed list of AnimationStroke records. It also
 * encodes brush, paper, colour and other drawing state incrementally. Setters only stage a
 * requested value, and they raise a pending flag when that value differs from the last one
 * written. drawStroke and layerStroke then put just the pending changes in front of the given
 * stroke, chain them with AnimationStroke.combine, and push the chain through addStroke. The
 * static decodePaper and decodeBrush methods rebuild Paper and Brush objects from byte arrays,
 * reading the layouts field by field.
 */
package cello.lascaux;

public class AnimationManager extends IOFunctions {

	/// Animation ////////////////////////

	// image 
	int width,height, layer_count;

	// background
	int background;

	// animation
	AnimationStroke[] strokes = new AnimationStroke[50];
	/**
	 * ani_count is the number of live records and ani_size mirrors strokes.length. ani_position is
	 * the slot the next record is written to, and it may sit below ani_count.
	 */
	int ani_count = 0;
	int ani_size  = 50;
	int ani_position = 0;

	// encoder state
	Brush current_brush = null;
	/**
	 * Each current_ value is the one last written into the record stream, and each new_ value is
	 * the one most recently requested; drawStroke and layerStroke copy new into current as they
	 * write a change.
	 */
	Brush new_brush  = null;
		
	Paper current_paper = null;
	Paper new_paper  = null;

	int current_layer = 0;
	int new_current_layer  = 0;

	int current_color = 0;
	int new_color  = 0;

	int current_opacity = 0;
	int new_opacity  = 0;

	int current_brush_type = 0;
	int new_brush_type  = 0;

	int current_brush_bleed = 0;
	int new_brush_bleed  = 0;

	int current_mix_type = 0;
	int new_mix_type  = 0;

	/**
	 * A flag is true while its requested value differs from the last written one, and it is
	 * cleared as soon as that change is written into a record.
	 */
	boolean bnew_brush;
	boolean bnew_paper;
	boolean bnew_current_layer;
	boolean bnew_color;
	boolean bnew_brush_type;
	boolean bnew_brush_bleed;
	boolean bnew_opacity;
	boolean bnew_mix_type;

	// temp reset
	boolean bnew_brush2;
	/**
	 * These copies are raised together with the flags above and are only ever set to true in this
	 * class; addStroke copies them back into the flags when it drops records.
	 */
	boolean bnew_paper2;
	boolean bnew_current_layer2;
	boolean bnew_color2;
	boolean bnew_brush_type2;
	boolean bnew_brush_bleed2;
	boolean bnew_opacity2;
	boolean bnew_mix_type2;
	
	////////////////////////////////////

	public AnimationManager (int width, int height, int background, int layer_count) {
		this.width = width;
		this.height = height;
		this.layer_count = layer_count;
		this.background = background;
	}

	/**
	 * Copies min(size, old length) entries, so a smaller size truncates, and ani_size is kept
	 * equal to the new array length.
	 */
	private void resizeArray (int size) {
		AnimationStroke[] temp = new AnimationStroke[size];
		System.arraycopy(strokes, 0, temp, 0, Math.min(size, strokes.length) );
		strokes = temp;
		ani_size = size;
	}

	public void addStroke (AnimationStroke stroke) {
		System.out.println("ani.addStroke : "+ani_position);

		// pop
		if (ani_position < ani_count) {
			// This clears up to the full capacity, not just up to ani_count, so no stale reference
			// survives beyond the cursor.
			for (int i=ani_position;i<ani_size;i++) {
				if (strokes[i] != null) strokes[i] = null;
			}
			ani_count = ani_position;
			
			// reset encoder
			bnew_brush = bnew_brush2;
			bnew_paper = bnew_paper2;
			bnew_current_layer = bnew_current_layer2;
			bnew_color = bnew_color2;
			bnew_brush_type = bnew_brush_type2;
			bnew_brush_bleed = bnew_brush_bleed2;
			bnew_opacity = bnew_opacity2;
			bnew_mix_type = bnew_mix_type2;
			
		}

		// push
		ani_count++;
		// Growth is by half the count. With 50 slots, the push that makes ani_count 50 resizes to
		// 50 + 25 = 75 before storing at index 49.
		if (ani_size <= ani_count) {
			resizeArray( ani_count+(ani_count>>1) );
		}
		// The post-increment writes at the old cursor and then advances it, so after a push the
		// cursor equals ani_count again.
		strokes[ani_position++] = stroke;

	}

	public void setColor (int color) {
		// Example: with current_color 5, setColor(9) raises the flag; a later setColor(5) clears
		// it, so nothing is written, because the stream already holds 5.
		if (color == new_color) return;
		this.new_color = color;
		bnew_color = !(new_color == current_color);

		// keey a copy in case we were on the same frame and undone
		if (bnew_color) bnew_color2 = true;
		
	}

	public void setBrush (Brush brush) {
		// A null brush is ignored. The pending brush is compared with equals, but the last written
		// brush is compared by identity, so an equal yet distinct Brush object still counts as a
		// change.
		if (brush == null || brush.equals(new_brush)) return;
		this.new_brush = brush;
		bnew_brush = !(new_brush == current_brush);
		
		// keey a copy in case we were on the same frame and undone
		if (bnew_brush) bnew_brush2 = true;
		
	}

	public void setPaper (Paper paper) {
		// This works the same way as setBrush: null is ignored, equals is used against the pending
		// paper, and identity is used against the last written one.
		if (paper == null || paper.equals(new_paper)) return;
		this.new_paper = paper;
		bnew_paper = !(new_paper == current_paper);

		// keey a copy in case we were on the same frame and undone
		if (bnew_paper) bnew_paper2 = true;
		
	}

	public void setLayer (int layer) {
		if (layer == new_current_layer) return;
		this.new_current_layer = layer;
		bnew_current_layer = !(new_current_layer == current_layer);

		// keey a copy in case we were on the same frame and undone
		if (bnew_current_layer) bnew_current_layer2 = true;
		
	}

	public void setBrushType (int type) {
		if (type == new_brush_type) return;
		this.new_brush_type = type;
		bnew_brush_type = !(new_brush_type == current_brush_type);

		// keey a copy in case we were on the same frame and undone
		if (bnew_brush_type) bnew_brush_type2 = true;
		
	}

	public void setMixType (int type) {
		if (type == new_mix_type) return;
		this.new_mix_type = type;
		bnew_mix_type = !(new_mix_type == current_mix_type);

		// keey a copy in case we were on the same frame and undone
		if (bnew_mix_type) bnew_mix_type2 = true;
		
	}

	public void setBrushBleed (int bleed) {
		if (bleed == new_brush_bleed) return;
		this.new_brush_bleed = bleed;
		bnew_brush_bleed = !(new_brush_bleed == current_brush_bleed);

		// keey a copy in case we were on the same frame and undone
		if (bnew_brush_bleed) bnew_brush_bleed2 = true;
		
	}

	public void setOpacity (int opacity) {
		if (opacity == new_opacity) return;
		this.new_opacity = opacity;
		bnew_opacity = !(new_opacity == current_opacity);

		// keey a copy in case we were on the same frame and undone
		if (bnew_opacity) bnew_opacity2 = true;
		
	}

	/**
	 * Only a pending layer change is written here. Every other pending change stays flagged until
	 * the next drawStroke.
	 */
	public void layerStroke (AnimationStroke stroke) {
		AnimationStroke aniStroke = null;

		// last layer
		if (bnew_current_layer) {
			// The assignment inside the argument updates current_layer at the moment the record is
			// built.
			aniStroke = AnimationStroke.combine(aniStroke, AnimationStroke.setLayer(current_layer = new_current_layer));
			bnew_current_layer = false;
		}

		aniStroke = AnimationStroke.combine(aniStroke, stroke);

		addStroke(aniStroke);
	}

	/**
	 * Pending changes are chained in a fixed order: layer, brush type, colour, brush, bleed,
	 * opacity, mix type, paper. Each one copies its new value into current and clears its flag, so
	 * an unchanged setting is never repeated in a later record.
	 */
	public void drawStroke (AnimationStroke stroke) {
		AnimationStroke aniStroke = null;

		// last layer
		if (bnew_current_layer) {
			aniStroke = AnimationStroke.combine(aniStroke, AnimationStroke.setLayer(current_layer = new_current_layer));
			bnew_current_layer = false;
		}

		// brush type
		if (bnew_brush_type) {
			aniStroke = AnimationStroke.combine(aniStroke, AnimationStroke.setInt1(AnimationStroke.TYPE_SET_BRUSH_TYPE, current_brush_type = new_brush_type));
			bnew_brush_type = false;
		}

		// color
		if (bnew_color) {
			aniStroke = AnimationStroke.combine(aniStroke, AnimationStroke.setColor(current_color = new_color));
			bnew_color = false;
		}

		// brush
		if (bnew_brush) {
			aniStroke = AnimationStroke.combine(aniStroke, AnimationStroke.setBrush(current_brush = new_brush));
			bnew_brush = false;
		}

		// brush bleed
		if (bnew_brush_bleed) {
			aniStroke = AnimationStroke.combine(aniStroke, AnimationStroke.setInt1(AnimationStroke.TYPE_SET_BRUSH_BLEED, current_brush_bleed = new_brush_bleed));
			bnew_brush_bleed = false;
		}

		// opacity
		if (bnew_opacity) {
			aniStroke = AnimationStroke.combine(aniStroke, AnimationStroke.setInt1(AnimationStroke.TYPE_SET_OPACITY, current_opacity = new_opacity));
			bnew_opacity = false;
		}

		// mix type
		if (bnew_mix_type) {
			aniStroke = AnimationStroke.combine(aniStroke, AnimationStroke.setInt1(AnimationStroke.TYPE_SET_MIX_TYPE, current_mix_type = new_mix_type));
			bnew_mix_type = false;
		}

		// paper
		if (bnew_paper) {
			aniStroke = AnimationStroke.combine(aniStroke, AnimationStroke.setPaper(current_paper = new_paper));
			bnew_paper = false;
		}

		// The drawing record goes last, so in the chain every state record comes before it. If
		// nothing was pending, the stroke is pushed on its own.
		aniStroke = AnimationStroke.combine(aniStroke, stroke);

		addStroke(aniStroke);
	}

	/**
	 * data[0] selects the paper kind. A halftone reads one more byte, and unknown kinds fall back
	 * to Paper(255). Empty or short data throws ArrayIndexOutOfBoundsException.
	 */
	public static Paper decodePaper (byte[] data) { 

		switch (data[0]&0xff) {

		case Paper.TYPE_BLANK: return new Paper(0);

		case Paper.TYPE_HALFTONE: return new Paper( data[1]&0xff );

		case Paper.TYPE_CUSTOM: {
			// Width and height are big-endian unsigned 16-bit values; for example, bytes 0x01 0x00
			// give a width of 256.
			int iw = (data[1]&0xff)<<8 | data[2]&0xff;
			int ih = (data[3]&0xff)<<8 | data[4]&0xff;

			int[] texture = new int[iw*ih];
			// One unsigned byte is read per texel, starting at data[5]; a 2 by 3 texture reads
			// data[5] through data[10].
			for (int i=texture.length;--i>=0;) texture[i] = data[5+i]&0xff;

			return new Paper(texture, iw, ih);
		}

		default: return new Paper(255);

		}
	}
	
	/**
	 * Layout for round brushes: data[0] style, data[1] width, data[2] height, data[3] opacity,
	 * data[4..7] angle as big-endian float bits, data[8] flags (bit 0 spacer, bit 1 antialias, bit
	 * 2 blend), then data[9..12] spacing only when the spacer bit is set.
	 */
	public static Brush decodeBrush (byte[] data) { 

		switch (data[0]&0xff) {

		case Brush.SOLID_ROUND_BRUSH: 
		case Brush.SOFT_ROUND_BRUSH: 
		case Brush.SMOOTH_ROUND_BRUSH: { 
			float angle = Float.intBitsToFloat( 
				(data[4]&0xff)<<24 | (data[5]&0xff)<<16 |
				(data[6]&0xff)<<8 | data[7]&0xff );

			Brush brush = new Brush(data[1]&0xff, data[2]&0xff, angle, data[0]&0xff);

			brush.opacity = data[3]&0xff;
			brush.use_spacer = (data[8]&1) !=0;
			brush.use_antialias = (data[8]&2) !=0;
			brush.use_blend = (data[8]&4) !=0;
			if (brush.use_spacer) {
				brush.spacing = Float.intBitsToFloat( 
					(data[9]&0xff)<<24 | (data[10]&0xff)<<16 |
					(data[11]&0xff)<<8 | data[12]&0xff );
			}
			return brush;
		}

		// The solid brush carries no angle, so its flags sit at data[4] and the optional spacing
		// at data[5..8].
		case Brush.SOLID_BRUSH: { 
			Brush brush = new Brush(data[1]&0xff, data[2]&0xff, 0, data[0]&0xff);

			brush.opacity = data[3]&0xff;
			brush.use_spacer = (data[4]&1) !=0;
			brush.use_antialias = (data[4]&2) !=0;
			brush.use_blend = (data[4]&4) !=0;
			if (brush.use_spacer) {
				brush.spacing = Float.intBitsToFloat( 
					(data[5]&0xff)<<24 | (data[6]&0xff)<<16 |
					(data[7]&0xff)<<8 | data[8]&0xff );
			}
			return brush;
		}

		case Brush.CUSTOM_BRUSH: { 
			int[] shape = new int[(data[1]&0xff)*(data[2]&0xff)];
			// The optional spacing comes before the shape. A 3 by 2 shape with the spacer bit set
			// is read from data[9..14]; without that bit it is read from data[5..10].
			int offset = (data[4]&1) != 0 ? 9 : 5;
			for (int i=shape.length;--i>=0;) shape[i] = data[offset+i]&0xff;

			Brush brush = new Brush(shape, data[1]&0xff, data[2]&0xff);

			brush.opacity = data[3]&0xff;
			brush.use_spacer = (data[4]&1) !=0;
			brush.use_antialias = (data[4]&2) !=0;
			brush.use_blend = (data[4]&4) !=0;
			if (brush.use_spacer) {
				brush.spacing = Float.intBitsToFloat( 
					(data[5]&0xff)<<24 | (data[6]&0xff)<<16 |
					(data[7]&0xff)<<8 | data[8]&0xff );
			}
			return brush;
		}

		// Unknown styles yield null, so callers must check the result.
		default: return null;

		}
	}
}
