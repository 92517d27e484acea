/*
 * Defines one record of the animation stream: a type code with either a byte-array payload or a
 * single byte, chained to the records that follow it. Static factories build each record kind,
 * packing coordinates as big-endian 16-bit pairs and using IOFunctions helpers for integers and
 * strings. combine links records into one chain, and the head keeps a tail pointer so that each
 * append takes constant time.
 */
package cello.lascaux;

// AnimationStroke /////////////////////////////////////////////////////////////

class AnimationStroke {

	/**
	 * Type codes are grouped by high nibble: 0x0 for control and messages, 0x1 for drawing state,
	 * 0x2 for layer operations, 0x3 for drawing actions.
	 */
	public static final int TYPE_NULL = 0x00;

	public static final int TYPE_SLEEP = 0x01;
	public static final int TYPE_ANIMATION_CONTROL = 0x02;
	public static final int TYPE_SET_CAPTION = 0x03; // format is string
	public static final int TYPE_POPUP_MESSAGE = 0x04; // format is string

	public static final int TYPE_SET_BACKGROUND = 0x10;
	public static final int TYPE_SET_COLOR = 0x12;
	public static final int TYPE_SET_BRUSH = 0x13;
	public static final int TYPE_SET_PAPER = 0x14;
	public static final int TYPE_SET_OPACITY = 0x15;
	public static final int TYPE_SET_MIX_TYPE = 0x16;
	public static final int TYPE_SET_BRUSH_TYPE = 0x17;
	public static final int TYPE_SET_BRUSH_BLEED = 0x18;
	public static final int TYPE_SET_FONT = 0x19; // format is string

	public static final int TYPE_SET_LAYER = 0x20;
	public static final int TYPE_ADD_LAYER = 0x21;
	public static final int TYPE_DELETE_LAYER = 0x22;
	public static final int TYPE_CLONE_LAYER = 0x23;
	public static final int TYPE_MERGE_LAYER = 0x24;
	public static final int TYPE_ORDER_LAYER = 0x25;
	public static final int TYPE_SET_LAYER_VISIBLE = 0x26;
	public static final int TYPE_SET_LAYER_OPACITY = 0x27;
	public static final int TYPE_SET_LAYER_MIX_TYPE = 0x28;
	public static final int TYPE_MOVE_LAYER = 0x29;

	public static final int TYPE_PRESSURE = 0x30;
	public static final int TYPE_FREEHAND_INIT = 0x31;
	public static final int TYPE_FREEHAND = 0x32;
	public static final int TYPE_FREEHAND_DONE = 0x33;
	public static final int TYPE_STRAIGHT_LINE = 0x34;
	public static final int TYPE_BEZIER = 0x35;
	public static final int TYPE_RECTANGLE = 0x36;
	public static final int TYPE_RECTANGLE_FILL = 0x37;
	public static final int TYPE_OVAL = 0x38;
	public static final int TYPE_OVAL_FILL = 0x39;
	public static final int TYPE_FLOOD_FILL = 0x3a;
	public static final int TYPE_TEXT = 0x3b; // format is string

	/**
	 * The payload is data, or datum when has_datum was set by the single-byte constructor. data is
	 * null for records with no payload.
	 */
	byte type;
	byte[] data;
	byte datum;
	boolean fixed_size, has_datum;

	/**
	 * child links to the next record in the chain; depth_child is maintained only on the head and
	 * points at the last record appended.
	 */
	AnimationStroke child = null;
	AnimationStroke depth_child = null;

	AnimationStroke (int type, byte[] data, boolean fixed_size) {
		this.type = (byte)type;
		this.data = data;
		this.fixed_size = fixed_size;
	}
	
	/**
	 * A single-byte payload is kept in datum without allocating an array, and data stays null.
	 */
	AnimationStroke (int type, byte datum, boolean fixed_size) {
		this.type = (byte)type;
		this.datum = datum;
		this.fixed_size = fixed_size;
		has_datum = true;
	}
	
	// appends aniStroke to the end of stroke's chain
	public final static AnimationStroke combine (AnimationStroke stroke, AnimationStroke aniStroke) {
		// If either side is null the other is returned unchanged, so callers can start with a null
		// accumulator.
		if (stroke == null) return aniStroke;
		if (aniStroke == null) return stroke;
		
		// Example: combine(A, B) sets A.child and A.depth_child to B; combine(A, C) then sets
		// B.child to C and moves A.depth_child to C.
		if (stroke.depth_child == null) {
			stroke.depth_child = stroke.child = aniStroke;
			return stroke;
		} else {
			stroke.depth_child.child = aniStroke;
			stroke.depth_child = stroke.depth_child.child;
		}
		return stroke;
	}
	
	/**
	 * String payloads go through the instance method getStringBytes, which is why these factories
	 * take an IOFunctions argument.
	 */
	public final static AnimationStroke setCaption (IOFunctions functions, String caption) {
		return new AnimationStroke(TYPE_SET_CAPTION, functions.getStringBytes(caption), false);
	}
	
	public final static AnimationStroke popupMessage (IOFunctions functions, String message) {
		return new AnimationStroke(TYPE_POPUP_MESSAGE, functions.getStringBytes(message), false);
	}
	
	/**
	 * The factories pass true for point, layer, colour, sleep and background payloads, and false
	 * for string, brush, paper and single-byte records.
	 */
	public final static AnimationStroke sleep (int sleep) {
		return new AnimationStroke(TYPE_SLEEP, IOFunctions.getInt2(sleep), true);
	}
	
	public final static AnimationStroke setBackground (int color) {
		return new AnimationStroke(TYPE_SET_BACKGROUND, IOFunctions.getInt4(color), true);
	}
	
	public final static AnimationStroke setColor (int color) {
		return new AnimationStroke(TYPE_SET_COLOR, IOFunctions.getInt3(color), true);
	}
	
	public final static AnimationStroke setBrush (Brush brush) {
		return new AnimationStroke(TYPE_SET_BRUSH, brush.encode(), false);
	}
	
	public final static AnimationStroke selectLayer (int layer) {
		return new AnimationStroke(TYPE_SET_LAYER, IOFunctions.getGrowInt2(layer), true);
	}
	
	public final static AnimationStroke addLayer () {
		return new AnimationStroke(TYPE_ADD_LAYER, null, true);
	}

	public final static AnimationStroke deleteLayer () {
		return new AnimationStroke(TYPE_DELETE_LAYER, null, true);
	}

	public final static AnimationStroke cloneLayer () {
		return new AnimationStroke(TYPE_CLONE_LAYER, null, true);
	}

	public final static AnimationStroke mergeLayer () {
		return new AnimationStroke(TYPE_MERGE_LAYER, null, true);
	}

	public final static AnimationStroke orderLayer (int layer, int order) {
		return new AnimationStroke(TYPE_ORDER_LAYER, IOFunctions.concat(IOFunctions.getGrowInt2(layer), IOFunctions.getGrowInt2(order)), true);
	}

	public final static AnimationStroke moveLayer (int dx, int dy) {
		return new AnimationStroke(TYPE_MOVE_LAYER, getPointBytes(dx, dy), true);
	}

	public final static AnimationStroke setLayerVisible (int layer, boolean visible) {
		// The visibility flag follows the layer bytes as a single byte, 1 or 0.
		return new AnimationStroke(TYPE_SET_LAYER_VISIBLE, IOFunctions.concat(IOFunctions.getGrowInt2(layer), visible ? (byte)1 : (byte)0), true);
	}

	public final static AnimationStroke setLayerOpacity (int layer, int opacity) {
		return new AnimationStroke(TYPE_SET_LAYER_OPACITY, IOFunctions.concat(IOFunctions.getGrowInt2(layer), (byte)(opacity&0xff)), true);
	}

	public final static AnimationStroke setLayerMixType (int layer, int mixtype) {
		return new AnimationStroke(TYPE_SET_LAYER_MIX_TYPE, IOFunctions.concat(IOFunctions.getGrowInt2(layer), (byte)(mixtype&0xff)), true);
	}
	
	/**
	 * The payload order is size bytes, then name bytes, then one style byte.
	 */
	public final static AnimationStroke setFont (IOFunctions functions, String name, int size, int style) {
		return new AnimationStroke(TYPE_SET_FONT, IOFunctions.concat(IOFunctions.getGrowInt2(size), functions.getStringBytes(name), (byte)(style&0xff)), false);
	}
	
	public final static AnimationStroke setInt1 (int type, int value) {
		// Only the low 8 bits are stored; for example, setInt1(type, 300) keeps 44.
		return new AnimationStroke(type, (byte)(value&0xff), false);
	}
	
	public final static AnimationStroke setPaper (Paper paper) {
		return new AnimationStroke(TYPE_SET_PAPER, paper.encode(), false);
	}
	
	/**
	 * This builds the same record as selectLayer.
	 */
	public final static AnimationStroke setLayer (int layer) {
		return new AnimationStroke(TYPE_SET_LAYER, IOFunctions.getGrowInt2(layer), true);
	}
	
	public final static AnimationStroke drawFreehandInit (int x, int y) {
		return new AnimationStroke(TYPE_FREEHAND_INIT, getPointBytes(x,y), true);
	}
	
	public final static AnimationStroke drawFreehandDone () {
		return new AnimationStroke(TYPE_FREEHAND_DONE, null, true);
	}

	public final static AnimationStroke drawFreehand (int x, int y) {
		return new AnimationStroke(TYPE_FREEHAND, getPointBytes(x,y), true);
	}

	/**
	 * Pressure is stored as its low byte only, in datum.
	 */
	public final static AnimationStroke setPressure (int pressure) {
		return new AnimationStroke(TYPE_PRESSURE, (byte)(pressure&0xff), false);
	}

	public final static AnimationStroke drawBezier (int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		return new AnimationStroke(TYPE_BEZIER, getPointBytes(x1,y1,x2,y2,x3,y3,x4,y4), true);
	}
		
	public final static AnimationStroke drawLine (int x, int y, int x2, int y2) {
		return new AnimationStroke(TYPE_STRAIGHT_LINE, getPointBytes(x,y,x2,y2), true);
	}
		
	public final static AnimationStroke drawRectangle (int x, int y, int x2, int y2) {
		return new AnimationStroke(TYPE_RECTANGLE, getPointBytes(x,y,x2,y2), true);
	}
		
	public final static AnimationStroke drawRectangleFill (int x, int y, int x2, int y2) {
		return new AnimationStroke(TYPE_RECTANGLE_FILL, getPointBytes(x,y,x2,y2), true);
	}
		
	public final static AnimationStroke drawOval (int x, int y, int x2, int y2) {
		return new AnimationStroke(TYPE_OVAL, getPointBytes(x,y,x2,y2), true);
	}
		
	public final static AnimationStroke drawOvalFill (int x, int y, int x2, int y2) {
		return new AnimationStroke(TYPE_OVAL_FILL, getPointBytes(x,y,x2,y2), true);
	}

	public final static AnimationStroke drawFloodFill (int x, int y) {
		return new AnimationStroke(TYPE_FLOOD_FILL, getPointBytes(x,y), true);
	}
		
	public final static AnimationStroke drawText (IOFunctions functions, int x, int y, String text) {
		return new AnimationStroke(TYPE_TEXT, IOFunctions.concat(getPointBytes(x,y), functions.getStringBytes(text)), false);
	}

	
	/**
	 * Each coordinate becomes two bytes, high then low; x = 300 gives 0x01 0x2C, and anything
	 * outside 16 bits loses its upper part.
	 */
	private final static byte[] getPointBytes (int x, int y) {
		return new byte[]{ (byte)(x>>8), (byte)(x&0xff), (byte)(y>>8), (byte)(y&0xff) };
	}

	private final static byte[] getPointBytes (int x, int y, int x2, int y2) {
		return new byte[]{ (byte)(x>>8), (byte)(x&0xff), (byte)(y>>8), (byte)(y&0xff), (byte)(x2>>8), (byte)(x2&0xff), (byte)(y2>>8), (byte)(y2&0xff) };
	}

	private final static byte[] getRectBytes (int x, int y, int x2, int y2) {
		return new byte[]{ (byte)(x>>8), (byte)(x&0xff), (byte)(y>>8), (byte)(y&0xff), (byte)((x2&0xff)>>8), (byte)(x2&0xff), (byte)((y2&0xff)>>8), (byte)(y2&0xff) };
	}

	/**
	 * The four points of a curve become sixteen bytes in argument order.
	 */
	private final static byte[] getPointBytes (int x, int y, int x2, int y2, int x3, int y3, int x4, int y4) {
		return new byte[]{ (byte)(x>>8), (byte)(x&0xff), (byte)(y>>8), (byte)(y&0xff), (byte)(x2>>8), (byte)(x2&0xff), (byte)(y2>>8), (byte)(y2&0xff), (byte)(x3>>8), (byte)(x3&0xff), (byte)(y3>>8), (byte)(y3&0xff), (byte)(x4>>8), (byte)(x4&0xff), (byte)(y4>>8), (byte)(y4&0xff) };
	}
	
}
