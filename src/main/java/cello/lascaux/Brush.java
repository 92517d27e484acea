/*
 * Builds brush alpha masks and stamps them onto a RasterEffects raster through Paper.draw, so that
 * points, lines, outlines and fills of ovals and rectangles, cubic curves, flood fills and
 * rendered text are all drawn with the same brush. The constructor computes the mask for a style,
 * size and angle. Each shape method breaks its figure into segments and feeds them to line, which
 * either walks every pixel or places stamps at a fixed distance using spacer state that carries
 * over between calls. Callers start a stroke with clearSpacer, or let line start one. Closed
 * shapes also call setSpacerLoop and clear use_spacer_loop when they finish. Each drawing method
 * has a clean counterpart that walks the same positions but writes 0 with setLegitPixel instead of
 * blending.
 */
package cello.lascaux;

import cello.lui.lUIDefaults;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

/**
   Brush shapes and the drawing primitives that stamp them onto a raster.
 */
public class Brush {

    /**
     * Packed ARGB colour that drawPixel uses when use_blend is false.
     */
    public int color                        = 0xff000000;
    /**
     * Running colour built by startMix and mixColor. drawPixel uses it instead of color when
     * use_blend is true, so startMix must run before the first stamp of a blended stroke.
     */
    public int mixedColor                   = 0;
    /**
     * Stamp strength from 0 to 255. A mask value is scaled as (a * opacity) >> 8 only when this is
     * below 255, so at 255 the mask values are passed through exactly.
     */
    public int opacity                      = 0xff;
    /**
     * Second strength handed to Paper.draw with every pixel. setBlendOpacity decides whether the
     * caller's value goes here or into opacity.
     */
    public int blend_opacity                = 0xff;
    /**
     * Row-major alpha mask of width * height entries, read as shape[px + py * width], with values
     * from 0 to 255.
     */
    public int[] shape                      = {0xff};
    /**
     * Size of the mask actually stamped. For rotated shapes it can be larger than the requested
     * size, which original_width and original_height keep for encode and clearSpacer.
     */
    public int width                        = 1;
    public int height                       = 1;
    public int style                        = CUSTOM_BRUSH;
    public int original_width               = 1;
    public int original_height              = 1;
    /**
     * Size of the on-screen cursor outline in raster pixels. The smooth round style makes it
     * smaller than the mask.
     */
    public float cursor_width               = 1;
    public float cursor_height              = 1;
    /**
     * Gap between stamps, as a fraction of the smaller original side. clearSpacer turns it into
     * the pixel distance maxspace.
     */
    public float spacing                    = .25f;
    /**
     * Offset from the stamp centre to the mask's top-left corner: draw starts at x - halfwidth. A
     * width of 5 gives 2, so the mask covers x-2..x+2. A width of 4 also gives 2, so it covers
     * x-2..x+1.
     */
    public int halfwidth                    = 0;
    public int halfheight                   = 0;
    /**
     * Rotation in radians. The constructor stores its cosine and sine in cos and sin, which the
     * mask builders and the angled cursor use to rotate sample points.
     */
    public float angle                      = 0;
    private float cos                       = 1;
    private float sin                       = 0;
    public float minimum_size_ratio         = 1;
    /**
     * When set, line and cleanLine go to antialiasLine and skip the spacer path. It also makes
     * setBlendOpacity put the value into opacity.
     */
    public boolean use_antialias            = false;
    /**
     * Selects mixedColor rather than color in drawPixel. encode stores it as flag bit 4.
     */
    public boolean use_blend                = true;
    public boolean use_blend_opacity        = false;
        public RasterEffects pseudo_re          = null;

    /**
     * Ready-made masks that the constructor uses for the smallest brush sizes. They have the same
     * row-major layout as shape.
     */
    protected static final int[] A1x1                   
        = {0xff};
    protected static final int[] SOFT_ROUND_1x1         
        = {0xe0};
    protected static final int[] SOLID_ROUND_2x1        
        = {0xff,0xff};
    protected static final int[] SOFT_ROUND_2x1         
                = {0xe0,0xe0};
    protected static final int[] SOLID_ROUND_2x2        
        = {0xff,0xff,
           0xff,0xff};
    protected static final int[] SOFT_ROUND_2x2         
        = {0x40,0x40,
           0x40,0x40};
    protected static final int[] SOLID_ROUND_3x3        
        = {0x00,0xff,0x00,
           0xff,0xff,0xff,
           0x00,0xff,0x00};
    protected static final int[] SOFT_ROUND_3x3         
        = {0x40,0xff,0x40,
           0xff,0xff,0xff,
           0x40,0xff,0x40};
    protected static final int[] SOLID_ROUND_4x4        
        = {0x00,0xff,0xff,0x00,
           0xff,0xff,0xff,0xff,
           0xff,0xff,0xff,0xff,
           0x00,0xff,0xff,0x00};
    protected static final int[] SOFT_ROUND_4x4         
        = {0x20,0xe0,0xe0,0x20,
                0xe0,0xff,0xff,0xe0,
                0xe0,0xff,0xff,0xe0,
                0x20,0xe0,0xe0,0x20};
    /**
     * Instance fields used as loop counters by line, cleanLine and antialiasLine. They hold no
     * state between calls.
     */
    int x=0,y=0;
    /**
     * Style codes. encode writes them as byte 0 and chooses the rest of the layout from them.
     */
    public static final int SOLID_BRUSH                 
        = 0;
    public static final int SOLID_ROUND_BRUSH           
        = 1;
    public static final int SOFT_ROUND_BRUSH            
        = 2;
    public static final int SMOOTH_ROUND_BRUSH          
        = 3;
    public static final int CUSTOM_BRUSH                
        = 4;
    /**
     * Outline kinds for drawCursor and getCursorRect. The constructor switches a round style to an
     * oval kind when the brush is larger than 2x2 or rotated.
     */
    public static final int CURSOR_SQUARE               
        = 0;
    public static final int CURSOR_OVAL                 
        = 1;
    public static final int CURSOR_CUSTOM               
        = 2;
    public static final int CURSOR_OVAL_ANG             
        = 3;
    int cursor_style                                    
        = CURSOR_SQUARE;
    private static final int AA_DETAIL_N                = 2;
    /**
     * Weight each inside sub-sample adds in the soft round mask. With 4x4 sub-samples per pixel, a
     * fully covered pixel reaches 16 * 16 = 256, which is clamped to 255.
     */
    private static final int AA_ADD     = 16;
    private static int count    = 0;
    /**
     * Distance still to travel before the next stamp. lineSpacer carries it from one segment to
     * the next so that spacing stays even across joints.
     */
    float spacer                        = 0;
    /**
     * Stamp spacing in pixels, derived by clearSpacer. It is recomputed only when it is still 0 or
     * when spacing differs from last_spacing.
     */
    float maxspace                      = 0;
    float last_spacing;                                                 
    /**
     * Current pen position. line treats a call whose (x2, y2) differs from it as the start of a
     * new stroke.
     */
    int spacerx                         = 0;
    int spacery                         = 0;
    /**
     * Start point of a closed figure. A segment that ends back here is shortened by maxspace so
     * that the closing stamp does not land next to the first one.
     */
    int spacerloopx                     = 0;
    int spacerloopy                     = 0;
    /**
     * Chooses spaced stamping (lineSpacer) over stamping at every pixel of the line.
     */
    boolean use_spacer                  = true;

    /**
     * Set by setSpacerLoop. Each closed-shape method clears it again once its outline is finished.
     */
    boolean use_spacer_loop             = false;

    /**
     * Records whether the stroke's starting stamp at (x2, y2) has been drawn. The per-pixel path
     * draws that stamp only once per stroke, and clearSpacer resets the flag.
     */
    boolean non_spacer_init             = false;

    /** 4x4 sub-pixel mask stamped along antialiased lines. */
    private static final boolean[][] antialiasBrush
        = {{false,true,true,false},
           {true,true,true,true},
           {true,true,true,true},
           {false,true,true,false}};

    /**
     * Leaves every field at its default: an opaque black, 1x1 custom brush whose one mask cell is
     * 0xff.
     */
    public Brush() {
    }

		/**
		 * Same defaults as the no-argument constructor, but with the given ARGB colour.
		 */
		public Brush(final int color) {
				this.color = color;
		}

    /**
     * Uses the given array itself as the mask, without a copy, so later changes by the caller show
     * up in stamps. The cursor and the original size start equal to the mask size.
     */
    public Brush(final int[] shape, final int width, final int height) {
        this.shape = shape;
        original_width = this.width = width;
        original_height = this.height = height;
        cursor_width = width;
        cursor_height = height;
        halfwidth = width >> 1;
        halfheight = height >> 1;
    }

    /**
     * Runs the custom constructor with a null mask, then builds the mask for the style. The width
     * and height parameters keep the requested size, while this.width and this.height become the
     * mask size. A 1x1 request takes a table mask and turns spacing off. Larger requests get a
     * computed mask.
     */
    public Brush(int width, int height, float angle, final int style) {
        this(null,width,height);
        this.style = style;
        if (this.width * this.height == 1) {
            shape = A1x1;
            use_spacer = false;
            switch (style) {
            case SOLID_BRUSH:
                spacing = 0.04f;
                break;
            case SOLID_ROUND_BRUSH:
            case SOFT_ROUND_BRUSH:
                spacing = 0.15f;
                break;
            case SMOOTH_ROUND_BRUSH:
                spacing = 0.25f;
                shape = SOFT_ROUND_1x1;
                if ((width >= 10) && (height >= 10)) break;
                spacing -= 0.05f;
                break;
            }
            return;
        }
        // Only the smooth round style routes opacity through blend_opacity. For the other styles
        // setBlendOpacity moves the value into blend_opacity unless antialiasing is on.
        use_blend_opacity = (style != SMOOTH_ROUND_BRUSH);
        this.angle = angle;
        // a square brush is not rotated, but keeps its stored angle
        if (width == height) angle = 0;
        // A rotated shape needs a bigger box. Each side takes the larger projection of the sides,
        // scaled by 1.41 and rounded, and is capped at the longer requested side. For example,
        // 10x4 at pi/4 gives projections of about 7.07 and 2.83, so (int)(7.07 * 1.41 + 0.5) = 10
        // for both sides, and the mask becomes 10x10.
        if ((angle != 0) && (style != SOLID_BRUSH)) {
            cos = (float)Math.cos(angle);
            sin = (float)Math.sin(angle);
            final float a = (float)Math.abs(Math.cos(angle)*width);
            final float b = (float)Math.abs(Math.sin(angle)*width);
            final float c = (float)Math.abs(Math.sin(angle)*height);
            final float d = (float)Math.abs(Math.cos(angle)*height);
            final int max = Math.max(width,height);
            this.width = Math.min(max,(int)(Math.max(a,c) * 1.41f + 0.5f));
            this.height = Math.min(max,(int)(Math.max(b,d) * 1.41f + 0.5f));
            halfwidth = this.width >> 1;
            halfheight = this.height >> 1;
        }
        // New zero-filled mask at the possibly enlarged size. Each style branch below writes only
        // the cells it sets.
        shape = new int[this.width * this.height];
        switch (style) {
            case SOLID_BRUSH:
                spacing = 0.04f;
                AdvancedColor.clearBuffer(shape,0xff);
                break;
            case SOLID_ROUND_BRUSH:
                // Brushes up to 2x2 that are not rotated keep the square cursor. Larger or rotated
                // ones get an oval, and a rotated one gets the angled oval.
                if (((width > 2) && (height > 2)) || (angle != 0))
                    cursor_style = (angle != 0) ? CURSOR_OVAL_ANG :
                        CURSOR_OVAL;
                spacing = 0.15f;
                minimum_size_ratio = 0.7071f;
                // A product of 2 covers both 1x2 and 2x1, and both use the same two-cell table.
                if (width * height == 2) {
                    shape = SOLID_ROUND_2x1;
                } else if ((width == 2) && (height == 2)) {
                    shape = SOLID_ROUND_2x2;
                } else if ((width == 3) && (height == 3)) {
                    shape = SOLID_ROUND_3x3;
                } else if ((width == 4) && (height == 4)) {
                    shape = SOLID_ROUND_4x4;
                } else {
                    // Tests each pixel centre, rotated by cos and sin, against the ellipse with
                    // half-axes fwidth and fheight. The test dx²·b/a + dy²·a/b ≤ a·b is dx²/a² +
                    // dy²/b² ≤ 1 multiplied through by a·b, and the extra +0.5 trims the rim. For
                    // 5x5, a = b = 2.5, so a cell is inside when dx² + dy² ≤ 5.75. The corner
                    // (2,2) gives 8 and is out, while (2,1) gives 5 and is in.
                    float fwidth = width / 2f;
                    float fheight = height / 2f;
                    for (int j=this.height;--j>=0;) {
                        float y = j - this.height * 0.5f + 0.5f;
                        for (int i=this.width;--i>=0;) {
                            float x = i - this.width * 0.5f + 0.5f;
                            float dx = x*cos-y*sin;
                            float dy = x*sin+y*cos;
                            float dist = (dy*dy*fwidth)/fheight +
                                (dx*dx*fheight)/fwidth
                                - fwidth * fheight + 0.5f;
                            if (dist <= 0) shape[i+j*this.width] = 0xff;
                        }
                    }
                }
                break;
            case SOFT_ROUND_BRUSH:
                if (((width > 2) && (height > 2)) || (angle != 0))
                    cursor_style = (angle != 0) ? CURSOR_OVAL_ANG :
                        CURSOR_OVAL;
                spacing = 0.15f;
                minimum_size_ratio = 0.7071f;
                // Samples a grid four times finer, in quarter-pixel units centred on the mask.
                // Every sub-sample inside the ellipse adds AA_ADD to the pixel it falls in (i >>
                // 2, j >> 2), so edge pixels get partial alpha. fwidth and fheight are declared in
                // the shared switch scope and are reused by the smooth case.
                float fwidth = (width << 2) / 2f;
                float fheight = (height << 2) / 2f;
                int px,py;
                px = py = 0;
                for (int j=this.height<<2;--j>=0;) {
                    float y = j - (this.height << 1) + 0.5f;
                    py = j >> 2;
                    for (int i=this.width<<2;--i>=0;) {
                        float x = i - (this.width << 1) + 0.5f;
                        float dx = x*cos-y*sin;
                        float dy = x*sin+y*cos;
                        float dist = (dy*dy*fwidth)/fheight +
                            (dx*dx*fheight)/fwidth
                            - fwidth * fheight;
                        if (dist <= 0) {
                            px = i >> 2;
                            shape[px+py*this.width] =
                                Math.min(shape[px+py*this.width]+AA_ADD,0xff);
                        }
                    }
                }
                break;
            case SMOOTH_ROUND_BRUSH:
                if (((width > 2) && (height > 2)) || (angle != 0))
                    cursor_style = (angle != 0) ? CURSOR_OVAL_ANG :
                        CURSOR_OVAL;
                // The smooth cursor is drawn a quarter smaller than the brush: a width of 20 gives
                // a cursor width of 15.
                cursor_width -= width / 4f;
                cursor_height -= height / 4f;
                minimum_size_ratio = 0.5303f;
                spacing = 0.25f;
                if ((width < 10) || (height < 10))
                    spacing -= 0.05f;
                fwidth = width / 2f;
                fheight = height / 2f;
                // For an even size the centre lies between two pixels, so samples shift by half a
                // pixel to stay symmetric. Width 4 (halfwidth 2) samples at -1.5..1.5, and width 5
                // samples at -2..2.
                float vertex_boost = ((width & 1) == 0) ? 0.5f : 0;
                float vertex_boost_y = ((height & 1) == 0) ? 0.5f : 0;
                float dist = 0;
                for (int j=this.height;--j>=0;) {
                    float y = j - halfheight + vertex_boost_y;
                    for (int i=this.width;--i>=0;) {
                        float x = i - halfwidth + vertex_boost;
                        float dx = x*cos-y*sin;
                        float dy = x*sin+y*cos;
                        // dist is the scaled ellipse value, which runs from 0 at the centre to a·b
                        // at the rim. Alpha is 255·(1 - dist/(a·b)), squared and shifted right by
                        // 8. The centre gives 65025 >> 8 = 254. Halfway, 127.5² = 16256 >> 8 gives
                        // 63, and the rim gives 0.
                        if ((dist = (dy*dy*fwidth)/fheight +
                                        (dx*dx*fheight)/fwidth)
                                        - fwidth * fheight <= 0) {
                                float ddist = 255f - 255f * dist/(fwidth * fheight);
                                ddist *= ddist;
                                shape[i+j*this.width] = (int)ddist >> 8;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Brushes match when style, mask size, spacer use and spacing are equal. Custom brushes must
     * also agree on every mask entry: i counts down once per matching entry and must reach 0. The
     * round styles must also agree on the stored angle, while solid brushes ignore it.
     */
    public boolean equals(final Brush other) {
        if (other == this) return true;
        if ( (other == null) ||
            (other.style != style) ||
            (other.width != width) ||
            (other.height != height) ||
            (other.use_spacer != use_spacer) ||
            (other.spacing != spacing) )
            return false;
        if (style == CUSTOM_BRUSH) {
            int i = shape.length;
            for (int j=i;--j>=0;)
                if (shape[j] == other.shape[j]) --i;
            return i == 0;
        }
        if (style != SOLID_BRUSH)
            return other.angle == angle;
        return true;
    }

    /**
     * Starts a colour mix from the brush colour with its alpha forced to opaque. mixColor builds
     * on the value set here.
     */
    public final void startMix() {
        mixedColor = 0xff000000 | color;
    }

    /**
     * Combines a sampled colour into the running mix with AdvancedColor.mix, then passes it
     * through AdvancedColor.transparency against the brush colour with weight 32. The result is
     * always stored with its alpha forced to opaque.
     */
    public final void mixColor(final int color) {
        mixedColor = AdvancedColor.transparency(this.color,
                        AdvancedColor.mix(color,mixedColor),
                        32) | 0xff000000;
    }

    /**
     * Puts the caller's strength in one of two places. For brushes that use blend opacity, without
     * antialiasing, it goes to blend_opacity and per-stamp opacity is held at 0xff. Otherwise
     * blend_opacity stays 0xff and the value scales each stamp through opacity.
     */
    public final void setBlendOpacity(final int opacity) {
        if (use_blend_opacity && ! use_antialias) {
                        blend_opacity = opacity;
            this.opacity = 0xff;
        } else {
            blend_opacity = 0xff;
            this.opacity = opacity;
        }
    }


    /**
     * Serialises the brush. Byte 0 is the style, bytes 1-2 the size (one byte each, so 300 is
     * stored as 44), byte 3 the opacity, then flags (bit 1 spacer, bit 2 antialias, bit 4 blend).
     * When the spacer is on, the spacing follows as 4 big-endian bytes of its raw float bits.
     * Round styles put the angle bits in bytes 4-7 and move the flags to byte 8. A style outside
     * the known codes yields null.
     */
    public byte[] encode() {
        byte[] bytes = null;
                byte flags;
                flags = 0;
                if (use_spacer) flags |= 1;
                if (use_antialias) flags |= 2;
                if (use_blend) flags |= 4;
        switch (style) {
            case SOLID_BRUSH:
                bytes = new byte[use_spacer ? 9 : 5];
                bytes[0] = (byte)style;
                bytes[1] = (byte)original_width;
                bytes[2] = (byte)original_height;
                bytes[3] = (byte)opacity;
                                bytes[4] = flags;
                if (use_spacer) {
                    int spacingBits = Float.floatToRawIntBits(spacing);
                    bytes[5] = (byte)((spacingBits >> 24) & 0xff);
                    bytes[6] = (byte)((spacingBits >> 16) & 0xff);
                    bytes[7] = (byte)((spacingBits >> 8) & 0xff);
                    bytes[8] = (byte)((spacingBits) & 0xff);
                }
                break;
            case SOLID_ROUND_BRUSH:
            case SOFT_ROUND_BRUSH:
            case SMOOTH_ROUND_BRUSH:
                bytes = new byte[use_spacer ? 13 : 9];
                bytes[0] = (byte)style;
                bytes[1] = (byte)original_width;
                bytes[2] = (byte)original_height;
                bytes[3] = (byte)opacity;
                int angleBits = Float.floatToRawIntBits(angle);
                bytes[4] = (byte)((angleBits >> 24) & 0xff);
                bytes[5] = (byte)((angleBits >> 16) & 0xff);
                bytes[6] = (byte)((angleBits >> 8) & 0xff);
                bytes[7] = (byte)((angleBits) & 0xff);
                                bytes[8] = flags;
                if (use_spacer) {
                    int spacingBits = Float.floatToRawIntBits(spacing);
                    bytes[9] = (byte)((spacingBits >> 24) & 0xff);
                    bytes[10] = (byte)((spacingBits >> 16) & 0xff);
                    bytes[11] = (byte)((spacingBits >> 8) & 0xff);
                    bytes[12] = (byte)((spacingBits) & 0xff);
                }
                break;
            case CUSTOM_BRUSH:
                // the shape follows the header, after the spacing if present
                int shapeOffset = 9;
                if (! use_spacer) shapeOffset -= 4;
                bytes = new byte[shapeOffset + shape.length];
                bytes[0] = (byte)style;
                bytes[1] = (byte)width;
                bytes[2] = (byte)height;
                bytes[3] = (byte)opacity;
                                bytes[4] = flags;
                if (use_spacer) {
                    int spacingBits = Float.floatToRawIntBits(spacing);
                    bytes[5] = (byte)((spacingBits >> 24) & 0xff);
                    bytes[6] = (byte)((spacingBits >> 16) & 0xff);
                    bytes[7] = (byte)((spacingBits >> 8) & 0xff);
                    bytes[8] = (byte)((spacingBits) & 0xff);
                }
                for (int i=shape.length;--i>=0;)
                    bytes[shapeOffset + i] = (byte)shape[i];
        }
        return bytes;
    }

    /**
     * Screen rectangle to repaint around the cursor, or null when both scaled sides are under 3
     * pixels. An angled oval uses its longer side both ways so the rotated outline fits. Odd-sized
     * masks are centred on the pixel middle. A 5x5 cursor at x = 10 and zoom 4 gives a width of 20
     * - 1 = 19, startx = 42 - 11 = 31, and 21 after the 2-pixel margin.
     */
    public final Rectangle getCursorRect(final int x, final int y, final float zoom) {
        float width = cursor_width;
        float height = cursor_height;
        if (cursor_style == CURSOR_OVAL_ANG) {
            if (cursor_width < cursor_height) {
                width = cursor_height;
            } else height = cursor_width;
        }
        int _width = (int)(width * zoom);
        int _height = (int)(height * zoom);
        if (zoom >= 2) {
            --_width;
            --_height;
        }
        if ((_width < 3) && (_height < 3)) return null;
        int startx;
        int starty;
        if ((this.width & 1) == 0)
            startx = (int)(x * zoom + .5f);
        else startx = (int)((x + .5f) * zoom);
        if ((this.height & 1) == 0)
            starty = (int)(y * zoom + .5f);
        else starty = (int)((y + .5f) * zoom);
        startx -= (int)(width * zoom / 2) + 1;
        starty -= (int)(height * zoom / 2) + 1;
        _width += 2;
        _height += 2;
        return new Rectangle(startx,starty,_width,_height);
    }

    /**
     * Draws the outline in XOR mode, so drawing it a second time at the same place removes it. The
     * paint mode is restored at the end. Square and oval outlines are placed by their top-left
     * corner. The angled oval is traced around the centre point instead, so only starty is nudged.
     */
    public final void drawCursor(final Graphics g, final int x, final int y, final float zoom) {
        float width = cursor_width;
        float height = cursor_height;
        if (cursor_style == CURSOR_OVAL_ANG) {
            if (cursor_width < cursor_height) {
                width = cursor_height;
            } else height = cursor_width;
        }
        int _width = (int)(width * zoom) - 1;
        int _height = (int)(height * zoom) - 1;
        if ((_width < 3) && (_height < 3)) return;
        int startx;
        int starty;
        if ((this.width & 1) == 0)
            startx = (int)(x * zoom + .5f);
        else startx = (int)((x + .5f) * zoom);
        if ((this.height & 1) == 0)
            starty = (int)(y * zoom + .5f);
        else starty = (int)((y + .5f) * zoom);
        if (cursor_style != CURSOR_OVAL_ANG) {
            startx -= (int)(cursor_width * zoom / 2);
            starty -= (int)(cursor_height * zoom / 2);
        } else --starty;
        g.setXORMode(Color.black);
        g.setColor(Color.yellow);
        switch (cursor_style) {
            case CURSOR_SQUARE:
            case CURSOR_CUSTOM:
            g.drawRect(startx,starty,_width,_height);
            break;
            case CURSOR_OVAL:
            g.drawOval(startx,starty,_width,_height);
            break;
            case CURSOR_OVAL_ANG:
                float a = zoom * cursor_width / 2;
                float b = zoom * cursor_height / 2;
                // π(a + b) approximates the ellipse perimeter in screen pixels, and the shift
                // right by 3 keeps about one vertex per 8 pixels: a = b = 20 gives 125 >> 3 = 15
                // segments. With 0 points the loop does not run.
                int points = (int)(Math.PI * (a+b));
                points >>= 3;
                double fstep = Math.PI * 2 / points;
                float ex = a,ey = 0;
                int newx = startx - (int)(ex * cos + ey * sin + .5f);
                int newy = starty + (int)(ex * sin - ey * cos + .5f);
                for (int i=points;--i>=0;) {
                    ex = (float)Math.cos(fstep * i) * a;
                    ey = (float)Math.sin(fstep * i) * b;
                    int oldx = newx;
                    int oldy = newy;
                    newx = startx - (int)(ex * cos + ey * sin + .5f);
                    newy = starty + (int)(ex * sin - ey * cos + .5f);
                    g.drawLine(newx,newy,oldx,oldy);
                }
            break;
        }
        g.setPaintMode();
    }

    /**
     * Returns, without writing it, a new ARGB value for (x, y) based on the 5x5 neighbourhood, the
     * pixel itself included. Alpha is averaged over all n cells that lie on the raster, and RGB
     * only over the nl cells with nonzero alpha. Blurring moves each channel toward the mean by
     * (value - mean)/f, and sharpening moves it away. The result is clamped to 0..255.
     */
    public static final int blurSharpen(final RasterEffects re, final boolean blur,
                final int hardness, final int x, final int y) {
        // Softer settings divide by a larger f and so change the pixel less. Hardness 127 gives f
        // = 8, so an alpha of 200 with a mean of 120 becomes 190 when blurring and 210 when
        // sharpening. f never drops below 1.
        float f = (255 - hardness) / 16f;
        if (f < 1) f = 1;
        int pixel = re.getPixel(x,y);
        int a = (pixel >> 24) & 0xff;
        int r = 0;
        int g = 0;
        int b = 0;
        if (a > 0) {
            r += (pixel >> 16) & 0xff;
            g += (pixel >> 8) & 0xff;
            b += pixel & 0xff;
        }
        int sa = 0;
        int sr = 0;
        int sg = 0;
        int sb = 0;
        int n = 0;
        int nl = 0;
        for (int j=-2;j<=2;++j)
            for (int i=-2;i<=2;++i)
                if (re.legit(i+x,j+y)){
                    pixel = re.getPixel(i+x,j+y);
                    int pa;
                    sa += pa = (pixel >> 24) & 0xff;
                    if (pa > 0) {
                        sr += (pixel >> 16) & 0xff;
                        sg += (pixel >> 8) & 0xff;
                        sb += pixel & 0xff;
                        ++nl;
                    }
                    ++n;
            }
        // When no neighbour has alpha, nl is 0, the float division gives NaN and the int cast
        // yields 0, so r, g and b keep their values.
        if (blur) {
            a -= (int)((a - sa/(float)n)/f);
            r -= (int)((r - sr/(float)nl)/f);
            g -= (int)((g - sg/(float)nl)/f);
            b -= (int)((b - sb/(float)nl)/f);
        } else {
            a += (int)((a - sa/(float)n)/f);
            r += (int)((r - sr/(float)nl)/f);
            g += (int)((g - sg/(float)nl)/f);
            b += (int)((b - sb/(float)nl)/f);
        }
        if (a < 0) a = 0;
        if (r < 0) r = 0;
        if (g < 0) g = 0;
        if (b < 0) b = 0;
        if (a > 255) a = 255;
        if (r > 255) r = 255;
        if (g > 255) g = 255;
        if (b > 255) b = 255;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Stamps with the brush's own opacity.
     */
    public final void draw(final int x, final int y, final RasterEffects re, final Paper viewport) {
        draw(x,y,re,viewport,opacity);
    }

    /**
     * Returns false, drawing nothing, when opacity is 0 or the mask lies wholly off the raster.
     * Otherwise every nonzero scaled mask cell goes to drawPixel, which drops cells outside the
     * raster, and the method returns true.
     */
    public final boolean draw(final int x, final int y, final RasterEffects re, final Paper viewport, final int opacity) {
        int px,py,a;
        px = py = 0;
        if (opacity == 0) return false;
        if ((width == 1) && (height == 1)) {
            if ((x < 0) || (y < 0) || (x > re.width) || (y > re.height))
                return false;
            // The single-cell path scales by (opacity + 1) >> 8, so a full cell at opacity 255
            // stays 255 (255 * 256 >> 8).
            drawPixel(x,y,color,re,viewport,(shape[px + py * width] * (opacity + 1)) >> 8);
            return true;
        }
        int startx = x - halfwidth;
        int starty = y - halfheight;
        if (((startx + width) < 0) || ((starty + height) < 0) ||
            (startx > re.width) || (starty > re.height)) return false;
        for (py=height;--py>=0;)
            for (px=width;--px>=0;) {
                a = shape[px + py * width];
                if (opacity < 255) a = (a * opacity) >> 8;
                if (a != 0)
                    drawPixel(px + startx,py + starty,color,re,viewport,a);
            }
        return true;
    }

    /**
     * Skips coordinates outside the raster, then lets the Paper blend the mix or the plain colour
     * with both strengths.
     */
    private final void drawPixel(final int x, final int y, final int color,final RasterEffects re, final Paper viewport, final int opacity) {
        if (! re.legit(x,y)) return;
        viewport.draw(x,y,use_blend ? mixedColor : color,opacity,blend_opacity,re);
    }

    /**
     * Zeroes the whole mask rectangle around (x, y), including cells whose mask value is 0, so a
     * cleanup covers at least what draw touched.
     */
    public final void clean(final int x, final int y, final RasterEffects re) {
        int px,py;
        px = py = 0;
        if ((width == 1) && (height == 1)) {
            re.setLegitPixel(x,y,0);
        }
        int startx = x - halfwidth;
        int starty = y - halfheight;
        if (((startx + width) < 0) || ((starty + height) < 0) ||
            (startx > re.width) || (starty > re.height)) return;
        for (py=height;--py>=0;)
            for (px=width;--px>=0;)
                re.setLegitPixel(px + startx,py + starty,0);
    }

    public final Rectangle drawR(final int x, final int y, final RasterEffects re, final Paper viewport) {
        return drawR(x,y,re,viewport,opacity);
    }

    /**
     * On success returns the full, unclipped mask rectangle centred on (x, y). Returns null when
     * draw reports that nothing was stamped.
     */
    public final Rectangle drawR(final int x, final int y, final RasterEffects re, final Paper viewport, final int opacity) {
        if (draw(x,y,re,viewport,opacity)) {
            return new Rectangle(x - halfwidth,y - halfheight,width,height);
        }
        return null;
    }

    public void setSpacing(final float f) {
        spacing = f;
    }

    public float getSpacing() {
        return spacing;
    }

    /**
     * Marks (x, y) as the start of a closed figure. lineSpacer, cleanLineSpacer, line and
     * cleanLine then treat a segment that ends there specially.
     */
    public final void setSpacerLoop(final int x, final int y) {
        use_spacer_loop = true;
        spacerloopx = x;
        spacerloopy = y;
    }

    /**
     * Moves the pen to (x, y) and resets the leftover distance, so the next spaced stamp lands
     * exactly on the pen. maxspace is spacing times the smaller original side, times 0.9 when that
     * side is under 10: spacing 0.15 on 20x8 gives 1.08, and 0.25 on 30x30 gives 7.5.
     */
    public final void clearSpacer(final int x, final int y) {
        spacerx = x;
        spacery = y;
        if ((maxspace == 0) || (spacing != last_spacing)) {
            if (original_width > original_height) {
                maxspace = spacing * original_height * (original_height < 10 ? 0.9f : 1f);
            } else maxspace = spacing * original_width * (original_width < 10 ? 0.9f : 1f);
            last_spacing = spacing;
        }
        spacer = 0;
        non_spacer_init = false;
    }

    /**
     * Walks from the pen toward (x1, y1), placing stamps at distances spacer, spacer + maxspace,
     * and so on, and keeps the overshoot as the next segment's spacer. With the pen at (0,0), x1
     * at (10,0), maxspace 4 and spacer 0, stamps land at x = 0, 4, 8 and spacer becomes 2. A
     * segment shorter than spacer only uses up distance and returns null.
     */
    public final Rectangle lineSpacer(final int x1, final int y1, final int x2, final int y2, final RasterEffects re, final Paper viewport) {
        int x = x1 - spacerx;
        int y = y1 - spacery;
        float f = (float)Math.sqrt(x * x + y * y);
        if (use_spacer_loop) {
            if ((x1 == spacerloopx) && (y1 == spacerloopy)) {
                x = (int)(x * (f - maxspace) / f);
                y = (int)(y * (f - maxspace) / f);
                f -= maxspace;
            }
        }
        if (f < spacer) {
            spacer -= f;
            spacerx = x1;
            spacery = y1;
            return null;
        }
        // When the distance matches exactly, the method stamps (x2, y2) and resets spacer to a
        // full gap.
        if (f == spacer) {
            spacer = maxspace;
            spacerx = x1;
            spacery = y1;
            return drawR(x2,y2,re,viewport,opacity);
        }
        Rectangle r = null;
        Rectangle tempr = null;
        for (float i=spacer;i<=f;) {
            final Rectangle drawn = drawR((int)(spacerx + x * i / f),
                            (int)(spacery + y * i / f),re,viewport,opacity);
            if (drawn != null) {
                tempr = drawn;
            }
            if (r == null) r = tempr;
            i += maxspace;
            spacer = i - f;
        }
        spacerx = x1;
        spacery = y1;
        // All stamps are equal in size and lie on one straight segment, so the union of the first
        // and last drawn rectangles covers every stamp in between.
        if ((r == null) || (tempr == null)) return r;
        return r.union(tempr);
    }

    /**
     * Mirrors lineSpacer's walk and spacer updates but clears each position instead of drawing,
     * with no rectangle returned.
     */
    public final void cleanLineSpacer(final int x1, final int y1, final int x2, final int y2, final RasterEffects re) {
        int x = x1 - spacerx;
        int y = y1 - spacery;
        float f = (float)Math.sqrt(x * x + y * y);
        if (use_spacer_loop) {
            if ((x1 == spacerloopx) && (y1 == spacerloopy)) {
                x = (int)(x * (f - maxspace) / f);
                y = (int)(y * (f - maxspace) / f);
                f -= maxspace;
            }
        }
        if (f < spacer) {
            spacer -= f;
            spacerx = x1;
            spacery = y1;
            return;
        }
        if (f == spacer) {
            spacer = maxspace;
            spacerx = x1;
            spacery = y1;
            clean(x2,y2,re);
        }
        for (float i=spacer;i<=f;) {
            clean((int)(spacerx + x * i / f),(int)(spacery + y * i / f),re);
            i += maxspace;
            spacer = i - f;
        }
        spacerx = x1;
        spacery = y1;
    }

    /**
     * Draws the stroke from (x2, y2) to (x1, y1), so callers pass the new point first.
     * Antialiasing bypasses the pen state entirely. A start that differs from the pen opens a new
     * stroke with clearSpacer, and spaced brushes hand off to lineSpacer. The per-pixel path
     * stamps x1, stamps x2 only once per stroke, then fills the interior, excluding both ends,
     * with a 16.16 fixed-point DDA.
     */
    public final Rectangle line(int x1, int y1, int x2, int y2, final RasterEffects re, final Paper viewport) {
        if (use_antialias)
            return antialiasLine(x1,y1,x2,y2,re,viewport,false);
        if ((x2 != spacerx) || (y2 != spacery))
            clearSpacer(x2,y2);
        if (use_spacer)
            return lineSpacer(x1,y1,x2,y2,re,viewport);
        // A zero-length segment stamps once, unless the pen is already there, in which case
        // nothing is drawn and null is returned.
        if ((x1 == x2) && (y1 == y2)) {
            if ((spacerx == x1) && (spacery == y1))
                return null;
            spacerx = x1;
            spacery = y1;
            return drawR(x1,y1,re,viewport,opacity);
        }
        Rectangle r1, r2;
        r1 = r2 = null;
        boolean first = false;
        boolean last = false;
        // When (x1, y1) is the loop start, its stamp was already drawn when the figure began, so
        // it is skipped.
        if (use_spacer_loop) {
            if ((x1 != spacerloopx) || (y1 != spacerloopy)) {
                r1 = drawR(x1,y1,re,viewport,opacity);
            }
        } else r1 = drawR(x1,y1,re,viewport,opacity);
        if (! non_spacer_init) {
            r2 = drawR(x2,y2,re,viewport,opacity);
            non_spacer_init = true;
        }
        spacerx = x1;
        spacery = y1;
        // first and last record which endpoint stamps were skipped. The loop then takes the
        // nearest interior stamp for that end, with swapped flipping which end is which.
        first = r2 == null;
        last = r1 == null;
        final int adx = Math.abs(x1 - x2);
        final int ady = Math.abs(y1 - y2);
        boolean swapped = false;
        if (adx > ady) {
            int tempx, tempy;
            if (x1 > x2) {
                tempx = x1;
                tempy = y1;
                x1 = x2;
                y1 = y2;
                x2 = tempx;
                y2 = tempy;
                swapped = true;
            }
            // The minor axis steps by a 16.16 fixed-point slope, and 0x8000 rounds. From (0,0) to
            // (4,1), dy = 65536/4 = 16384, giving y = 0, 1, 1 at x = 1, 2, 3.
            int dy = y2 - y1, dx = adx;
            if (dx > 0) dy = (dy << 16) / dx;
            y = y1 << 16;
            for (x=x1+1;x<x2;++x) {
                y += dy;
                final Rectangle tempr = drawR(x,(y + 0x8000) >> 16,re,viewport,opacity);
                if (swapped) {
                    if (r2 == null) r2 = tempr;
                    if (last && (tempr != null)) r1 = tempr;
                } else {
                    if (r1 == null) r1 = tempr;
                    if (first && (tempr != null)) r2 = tempr;
                }
            }
        } else {
            int tempx, tempy;
            if (y1 > y2) {
                tempx = x1;
                tempy = y1;
                x1 = x2;
                y1 = y2;
                x2 = tempx;
                y2 = tempy;
                swapped = true;
            }
            int dx = x2 - x1, dy = ady;
            if (dy > 0) dx = (dx << 16) / dy;
            x = x1 << 16;
            for (y=y1+1;y<y2;++y) {
                x += dx;
                final Rectangle tempr = drawR((x + 0x8000) >> 16,y,re,viewport,opacity);
                if (swapped) {
                    if (r2 == null) r2 = tempr;
                    if (last && (tempr != null)) r1 = tempr;
                } else {
                    if (r1 == null) r1 = tempr;
                    if (first && (tempr != null)) r2 = tempr;
                }
            }
        }
        if (r2 == null) return r1;
        if (r1 == null) return r2;
        return r2.union(r1);
    }

    /**
     * Clears the same positions that line would stamp, following the same stroke, pen, loop-start
     * and first-stamp rules, and returns nothing.
     */
    public final void cleanLine(int x1, int y1, int x2, int y2, final RasterEffects re) {
        if (use_antialias) {
            antialiasLine(x1,y1,x2,y2,re,null,true);
            return;
        }
        if ((x2 != spacerx) || (y2 != spacery))
            clearSpacer(x2,y2);
        if (use_spacer) {
            cleanLineSpacer(x1,y1,x2,y2,re);
            return;
        }
        if ((x1 == x2) && (y1 == y2)) {
            if ((spacerx != x1) || (spacery != y1)) {
                spacerx = x1;
                spacery = y1;
                clean(x1,y1,re);
            }
        } else {
            if ((! use_spacer_loop) || (x1 != spacerloopx) ||
                    (y1 != spacerloopy)) {
                clean(x1,y1,re);
            }
            if (! non_spacer_init) {
                clean(x2,y2,re);
                non_spacer_init = true;
            }
            spacerx = x1;
            spacery = y1;
            int adx = Math.abs(x1 - x2);
            int ady = Math.abs(y1 - y2);
            if (adx > ady) {
                if (x1 > x2) {
                    int tempx, tempy;
                    tempx = x1;
                    tempy = y1;
                    x1 = x2;
                    y1 = y2;
                    x2 = tempx;
                    y2 = tempy;
                }
                int dy = y2 - y1, dx = adx;
                if (dx > 0) dy = (dy << 16) / dx;
                y = y1 << 16;

                for (x=x1+1;x<x2;++x) {
                    y += dy;
                    clean(x,(y + 0x8000) >> 16,re);
                }
            } else {
                if (y1 > y2) {
                    int tempx, tempy;
                    tempx = x1;
                    tempy = y1;
                    x1 = x2;
                    y1 = y2;
                    x2 = tempx;
                    y2 = tempy;
                }
                int dx = x2 - x1, dy = ady;
                if (dy > 0) dx = (dx << 16) / dy;
                x = x1 << 16;
                for (y=y1+1;y<y2;++y) {
                    x += dx;
                    clean((x + 0x8000) >> 16,y,re);
                }
            }
        }
    }

    /**
     * Fractional part, truncating toward zero, so frac(-1.25) is -0.25. invFrac gives 1 minus that
     * value.
     */
    static final float frac(final float x) {
        return x - (int)x;
    }

    static final float invFrac(final float x) {
        return 1 - (x - (int)x);
    }

    /**
     * Works in quarter-pixel units: the ends are scaled by 4 and the walk steps one quarter pixel
     * along the major axis, with the minor axis in 20.12 fixed point (0x800 rounds). At each step
     * every set cell of the 4x4 sub-pixel mask maps to pixel (coord + offset) >> 2, because +
     * binds tighter than >>. Each hit stamps at opacity >> 5 (7 at 255), so a pixel builds up
     * strength through repeated stamps. The endpoints are excluded and the pen is left untouched.
     */
    public final Rectangle antialiasLine(int x1, int y1, int x2, int y2, final RasterEffects re, final Paper viewport, final boolean clean) {
        Rectangle r = null;
        final int alpha = opacity >> 5;
        x1 <<= 2;
        y1 <<= 2;
        x2 <<= 2;
        y2 <<= 2;
        final int adx = Math.abs(x1 - x2);
        final int ady = Math.abs(y1 - y2);
        if (adx > ady) {
            int tempx, tempy;
            if (x1 > x2) {
                tempx = x1;
                tempy = y1;
                x1 = x2;
                y1 = y2;
                x2 = tempx;
                y2 = tempy;
            }
            int dy = y2 - y1, dx = adx;
            if (dx > 0) dy = (dy << 12) / dx;
            y = y1 << 12;
            for (x=x1+1;x<x2;++x) {
                y += dy;
                // In clean mode the viewport can be null, because only clean, which writes zeros,
                // is reached.
                if (clean) {
                    for (int py=4;--py>=0;)
                        for (int px=4;--px>=0;)
                            if (antialiasBrush[px][py])
                                clean(x+px >> 2,
                                        ((y + 0x800) >> 12) + py >> 2,re);
                } else {
                    for (int py=4;--py>=0;)
                        for (int px=4;--px>=0;)
                            if (antialiasBrush[px][py]) {
                                final Rectangle tempr;
                                tempr = drawR(x+px >> 2,
                                        ((y + 0x800) >> 12) + py >> 2,
                                        re,viewport,alpha);
                                if (r == null) r = tempr;
                                else if (tempr != null) r.add(tempr);
                            }
                }
            }
        } else {
            int tempx, tempy;
            if (y1 > y2) {
                tempx = x1;
                tempy = y1;
                x1 = x2;
                y1 = y2;
                x2 = tempx;
                y2 = tempy;
            }
            int dx = x2 - x1, dy = ady;
            if (dy > 0) dx = (dx << 12) / dy;
            x = x1 << 12;
            for (y=y1+1;y<y2;++y) {
                x += dx;
                if (clean) {
                    for (int py=4;--py>=0;)
                        for (int px=4;--px>=0;)
                            if (antialiasBrush[px][py])
                                clean(((x + 0x800) >> 12) + px >> 2,
                                        y+py >> 2,re);
                } else {
                    for (int py=4;--py>=0;)
                        for (int px=4;--px>=0;)
                            if (antialiasBrush[px][py]) {
                                final Rectangle tempr;
                                tempr = drawR(((x + 0x800) >> 12) + px >> 2,
                                        y+py >> 2,re,viewport,alpha);
                                if (r == null) r = tempr;
                                else if (tempr != null) r.add(tempr);
                            }
                }
            }
        }
        return r;
    }

    /**
     * Outlines the ellipse inside the box at (x, y) of size _cw by _ch as a closed polyline. It
     * starts at the right-middle point and walks the angle down to 0, ending back at the start.
     * The vertex count is π(a + b), halved above 50: a 40x40 box gives 125 >> 1 = 62. The pen and
     * loop start are set first so that spacing runs evenly around the figure and the closing stamp
     * is not doubled.
     */
    public final Rectangle oval(final int x, final int y, final int _cw, final int _ch, final RasterEffects re, final Paper viewport) {
        Rectangle r = null;
        // When both sizes are 0 the result is a single stamp.
        if ((_cw | _ch) == 0) return drawR(x,y,re,viewport);
        float a = _cw / 2f;
        float b = _ch / 2f;
        int points = (int)(Math.PI * (a+b));
        if (points > 50) points >>= 1;
        double astep = Math.PI * 2 / points;
        int newx = (int)(a + a + 0.5) + x;
        int newy = (int)(b + 0.5) + y;
        clearSpacer(newx,newy);
        setSpacerLoop(newx,newy);
        for (int i=points;--i>=0;) {
            int oldx = newx;
            int oldy = newy;
            newx = (int)(a + Math.cos(astep * i) * a + 0.5) + x;
            newy = (int)(b + Math.sin(astep * i) * b + 0.5) + y;
            final Rectangle tempr = line(newx,newy,oldx,oldy,re,viewport);
            if (r == null) r = tempr;
            else if (tempr != null) r = r.union(tempr);
        }
        use_spacer_loop = false;
        return r;
    }

    /**
     * Clears along the same polyline that oval draws.
     */
    public final void cleanOval(final int x, final int y, final int _cw, final int _ch, final RasterEffects re) {
        if ((_cw | _ch) == 0) {
            clean(x,y,re);
            return;
        }
        float a = _cw / 2f;
        float b = _ch / 2f;
        int points = (int)(Math.PI * (a+b));
        if (points > 50) points >>= 1;
        double astep = Math.PI * 2 / points;
        int newx = (int)(a + a + 0.5) + x;
        int newy = (int)(b + 0.5) + y;
        clearSpacer(newx,newy);
        setSpacerLoop(newx,newy);
        for (int i=points;--i>=0;) {
            int oldx = newx;
            int oldy = newy;
            newx = (int)(a + Math.cos(astep * i) * a + 0.5) + x;
            newy = (int)(b + Math.sin(astep * i) * b + 0.5) + y;
            cleanLine(newx,newy,oldx,oldy,re);
        }
        use_spacer_loop = false;
    }

    /**
     * Grows both sizes by 1 so the fill includes the far edge. The outline is stroked only when
     * the brush is larger than one pixel. The interior is set pixel by pixel with drawPixel at
     * full brush opacity, ignoring the mask, using the same ellipse test as the solid mask. A box
     * of 4 becomes 5, with a = b = 2.5 and cells inside where dx² + dy² ≤ 5.75.
     */
    public final Rectangle ovalFill(final int x, final int y, int _cw, int _ch, final RasterEffects re, final Paper viewport) {
        Rectangle r = null;
        if ((_cw <= 0) || (_ch <= 0)) return drawR(x,y,re,viewport);
        ++_cw;
        ++_ch;
        float a = _cw / 2f;
        float b = _ch / 2f;
        if ((width * height) > 1) {
            int points = (int)(Math.PI * (a+b));
            if (points > 50) points >>= 1;
            double astep = Math.PI * 2 / points;
            int newx = (int)(a + a + 0.5) + x;
            int newy = (int)(b + 0.5) + y;
            clearSpacer(newx,newy);
            setSpacerLoop(newx,newy);
            for (int i=points;--i>=0;) {
                int oldx = newx;
                int oldy = newy;
                newx = (int)(a + Math.cos(astep * i) * a + 0.5) + x;
                newy = (int)(b + Math.sin(astep * i) * b + 0.5) + y;
                final Rectangle tempr = line(newx,newy,oldx,oldy,re,viewport);
                if (r == null) r = tempr;
                else if (tempr != null) r = r.union(tempr);
            }
        }
        // The returned rectangle always includes the fill box, even when no outline stamp landed.
        if (r == null)
            r = new Rectangle(x,y,_cw+1,_ch+1);
        else r = r.union(new Rectangle(x,y,_cw+1,_ch+1));
        for (int py=_ch;--py>=0;)
            for (int px=_cw;--px>=0;) {
                if (((px - a + 0.5f) * (px - a + 0.5f)*b/a +
                            (py - b + 0.5f) *(py - b + 0.5f)*a/b
                            - a * b + 0.5f) <= 0) {
                    drawPixel(px + x,py + y,color,re,viewport,opacity);
                }
            }
        use_spacer_loop = false;
        return r;
    }

    /**
     * Mirrors ovalFill, clearing the outline and then zeroing each interior pixel that passes the
     * same ellipse test.
     */
    public final void cleanOvalFill(final int x, final int y, int _cw, int _ch, final RasterEffects re) {
        if ((_cw <= 0) || (_ch <= 0)) {
            clean(x,y,re);
            return;
        }
        ++_cw;
        ++_ch;
        float a = _cw / 2f;
        float b = _ch / 2f;
        if ((width * height) > 1) {
            int points = (int)(Math.PI * (a+b));
            if (points > 50) points >>= 1;
            double astep = Math.PI * 2 / points;
            int newx = (int)(a + a + 0.5) + x;
            int newy = (int)(b + 0.5) + y;
            clearSpacer(newx,newy);
            setSpacerLoop(newx,newy);
            for (int i=points;--i>=0;) {
                int oldx = newx;
                int oldy = newy;
                newx = (int)(a + Math.cos(astep * i) * a + 0.5) + x;
                newy = (int)(b + Math.sin(astep * i) * b + 0.5) + y;
                cleanLine(newx,newy,oldx,oldy,re);
            }
        }
        for (int py=_ch;--py>=0;)
            for (int px=_cw;--px>=0;) {
                if (((px - a + 0.5f) * (px - a + 0.5f)*b/a +
                            (py - b + 0.5f) *(py - b + 0.5f)*a/b
                            - a * b + 0.5f) <= 0) {
                    re.setLegitPixel(px + x,py + y,0);
                }
            }
        use_spacer_loop = false;
    }

    /**
     * Draws the four sides in order: top left to right, right side down, bottom right to left,
     * left side up. Each side begins where the previous one ended, so the pen and spacing carry
     * around the corners, and the last side ends at the loop start. The result is the union of the
     * sides that drew anything, or null.
     */
    public final Rectangle rect(final int x, final int y, final int _rw, final int _rh, final RasterEffects re, final Paper viewport) {
        Rectangle r = null;
        if ((_rw | _rh) == 0) return drawR(x,y,re,viewport);
        clearSpacer(x,y);
        setSpacerLoop(x,y);
        Rectangle tempr1,tempr2,tempr3,tempr4;
        if ((tempr1 = line(x+_rw,y,x,y,re,viewport)) != null)
            r = tempr1;
        if (r == null)
            r = tempr2 = line(x+_rw,y+_rh,x+_rw,y,re,viewport);
        else if ((tempr2 = line(x+_rw,y+_rh,x+_rw,y,re,viewport)) != null)
            r = r.union(tempr2);
        if (r == null)
            r = tempr3 = line(x,y+_rh,x+_rw,y+_rh,re,viewport);
        else if ((tempr3 = line(x,y+_rh,x+_rw,y+_rh,re,viewport)) != null)
            r = r.union(tempr3);
        if (r == null)
            r = tempr4 = line(x,y,x,y+_rh,re,viewport);
        else if ((tempr4 = line(x,y,x,y+_rh,re,viewport)) != null)
            r = r.union(tempr4);
        use_spacer_loop = false;
        return r;
    }

    /**
     * Clears the same four sides in the same order as rect.
     */
    public final void cleanRect(final int x, final int y, final int _rw, final int _rh, final RasterEffects re) {
        if ((_rw | _rh) == 0) {
            clean(x,y,re);
            return;
        }
        clearSpacer(x,y);
        setSpacerLoop(x,y);
        cleanLine(x+_rw,y,x,y,re);
        cleanLine(x+_rw,y+_rh,x+_rw,y,re);
        cleanLine(x,y+_rh,x+_rw,y+_rh,re);
        cleanLine(x,y,x,y+_rh,re);
        use_spacer_loop = false;
    }

    /**
     * Outlines like rect, then sets _rw by _rh pixels from (x, y) with drawPixel, covering
     * x..x+_rw-1. The far edge is left to the outline. The result starts from the fill box, so it
     * is never null here.
     */
    public final Rectangle rectFill(final int x, final int y, final int _rw, final int _rh, final RasterEffects re, final Paper viewport) {
        Rectangle r = null;
        if ((_rw | _rh) == 0) return drawR(x,y,re,viewport);
        clearSpacer(x,y);
        setSpacerLoop(x,y);
        r = new Rectangle(x,y,_rw,_rh);
        Rectangle tempr1,tempr2,tempr3,tempr4;
        if ((tempr1 = line(x+_rw,y,x,y,re,viewport)) != null)
            r = r.union(tempr1);
        if ((tempr2 = line(x+_rw,y+_rh,x+_rw,y,re,viewport)) != null)
            r = r.union(tempr2);
        if ((tempr3 = line(x,y+_rh,x+_rw,y+_rh,re,viewport)) != null)
            r = r.union(tempr3);
        if ((tempr4 = line(x,y,x,y+_rh,re,viewport)) != null)
            r = r.union(tempr4);
        for (int py=_rh;--py>=0;)
            for (int px=_rw;--px>=0;) {
                drawPixel(px + x,py + y,color,re,viewport,opacity);
            }
        use_spacer_loop = false;
        return r;
    }

    public final void cleanRectFill(final int x, final int y, final int _rw, final int _rh, final RasterEffects re) {
        if ((_rw | _rh) == 0) {
            clean(x,y,re);
            return;
        }
        clearSpacer(x,y);
        setSpacerLoop(x,y);
        cleanLine(x+_rw,y,x,y,re);
        cleanLine(x+_rw,y+_rh,x+_rw,y,re);
        cleanLine(x,y+_rh,x+_rw,y+_rh,re);
        cleanLine(x,y,x,y+_rh,re);
        for (int py=_rh;--py>=0;)
            for (int px=_rw;--px>=0;) {
                re.setLegitPixel(px + x,py + y,0);
            }
        use_spacer_loop = false;
    }

    public final Rectangle bezierCurve(final Point[] points, final RasterEffects re, final Paper viewport) {
        return bezierCurve(points,points.length,re,viewport);
    }

    /**
     * Point 0 is the start, point 1 the end, and points 2 and 3 the controls; with three points
     * both controls are point 2. The expression is the cubic Bernstein form (1-t)³P0 + 3t(1-t)²C1
     * + 3t²(1-t)C2 + t³P1, evaluated as t advances by 0.025 while t ≤ 1, giving up to 40 line
     * segments. Two points give a single line from point 0 to point 1.
     */
    public final Rectangle bezierCurve(final Point[] points,final int number_of_points, final RasterEffects re, final Paper viewport) {
        Rectangle r = null;
        switch (number_of_points) {
            case 0: return null;
            case 1: return drawR(points[0].x,points[0].y,re,viewport);
            case 2: return line(points[1].x,points[1].y,
                    points[0].x,points[0].y,re,viewport);
        }
        int x1,y1,x2,y2,x3,y3,x4,y4,p1x,p1y,p2x,p2y;
        p1x=p1y=p2x=p2y=0;
        x1 = points[0].x;
        y1 = points[0].y;
        x2 = points[1].x;
        y2 = points[1].y;
        p1x = points[2].x;
        p1y = points[2].y;
        x3 = x4 = p1x;
        y3 = y4 = p1y;
        if (number_of_points >= 4) {
            x4 = points[3].x;
            y4 = points[3].y;
        }
        p1x = x1;
        p1y = y1;
        float step = 0.025f;
        for (float t=step;t<=1;t+=step) {
            p2x = (int)(x1+t*(-(x1*3) + t*(3*x1-x1*t)) +
                                    t*(3*x3+t*(-6*x3+x3*3*t)) +
                                    t*t*(3*x4-x4*3*t)+x2*t*t*t+0.5f);
            p2y = (int)(y1+t*(-(y1*3) + t*(3*y1-y1*t)) +
                                    t*(3*y3+t*(-6*y3+y3*3*t)) +
                                    t*t*(3*y4-y4*3*t)+y2*t*t*t+0.5f);
            // The first segment starts at point 0. If the pen is elsewhere, line opens a new
            // stroke there, and later segments continue from the pen.
            final Rectangle tempr = line(p2x,p2y,p1x,p1y,re,viewport);
            p1x = p2x;
            p1y = p2y;
            if (r == null) r = tempr;
            else if (tempr != null) r = r.union(tempr);
        }
        return r;
    }

    public final void cleanBezierCurve(final Point[] points, final RasterEffects re) {
        cleanBezierCurve(points,points.length,re);
    }

    /**
     * Clears along the same sampled curve, or the same point or line for one or two points.
     */
    public final void cleanBezierCurve(final Point[] points,
                final int number_of_points, final RasterEffects re) {
        switch (number_of_points) {
            case 0: return;
            case 1: clean(points[0].x,points[0].y,re); return;
            case 2: cleanLine(points[1].x,points[1].y,
                    points[0].x,points[0].y,re); return;
        }
        int x1,y1,x2,y2,x3,y3,x4,y4,p1x,p1y,p2x,p2y;
        p1x=p1y=p2x=p2y=0;
        x1 = points[0].x;
        y1 = points[0].y;
        x2 = points[1].x;
        y2 = points[1].y;
        p1x = points[2].x;
        p1y = points[2].y;
        x3 = x4 = p1x;
        y3 = y4 = p1y;
        if (number_of_points >= 4) {
            x4 = points[3].x;
            y4 = points[3].y;
        }
        p1x = x1;
        p1y = y1;
        float step = 0.025f;
        for (float t=step;t<=1;t+=step) {
            p2x = (int)(x1+t*(-(x1*3) + t*(3*x1-x1*t)) +
                                    t*(3*x3+t*(-6*x3+x3*3*t)) +
                                    t*t*(3*x4-x4*3*t)+x2*t*t*t+0.5f);
            p2y = (int)(y1+t*(-(y1*3) + t*(3*y1-y1*t)) +
                                    t*(3*y3+t*(-6*y3+y3*3*t)) +
                                    t*t*(3*y4-y4*3*t)+y2*t*t*t+0.5f);
            cleanLine(p2x,p2y,p1x,p1y,re);
            p1x = p2x;
            p1y = p2y;
        }
    }

    /**
     * Grows a 4-connected region from the seed over pixels of re2 whose every channel is within
     * threshold of the seed colour, and paints each pixel at the same coordinates into re. re2
     * also sets the size of the work arrays. A pixel is marked in mask when pushed, so it is
     * pushed at most once and the raster-sized stacks cannot overflow. Returns the bounding box of
     * the painted pixels.
     */
    public final Rectangle floodFill(int x, int y, final int threshold, final RasterEffects re,final RasterEffects re2, final Paper viewport) {
        if (! re2.legit(x,y)) return null;
        int d;
        int startx,starty,endx,endy;
        startx = endx = x;
        starty = endy = y;
        final int searchcolor = re2.getPixel(x,y);
        int []stack_x = new int[re2.width * re2.height];
        int []stack_y = new int[re2.width * re2.height];
        boolean [] mask = new boolean[re2.width * re2.height];
        int stack_pointer = 0;
        stack_x[stack_pointer] = x;
        stack_y[stack_pointer++] = y;
        int point_x,point_y;
        drawPixel(x,y,color,re,viewport,opacity);
        mask[x+y*re2.width] = true;
        while (stack_pointer > 0) {
            // Pops by taking slot 0 and moving the last entry into it. The visiting order changes,
            // but the filled set does not.
            point_x = stack_x[0];
            point_y = stack_y[0];
            --stack_pointer;
            stack_x[0] = stack_x[stack_pointer];
            stack_y[0] = stack_y[stack_pointer];
            for (int j=4;--j>=0;) {
                x = point_x;
                y = point_y;
                switch (j) {
                    case 0: --x; break;
                    case 1: --y; break;
                    case 2: ++x; break;
                    case 3: ++y; break;
                }
                if (! re2.legit(x,y)) continue;
                if ((d = x+y*re2.width) == -1) continue;
                final int other_color = re2.getPixel(x,y);
                if ((colorThreshold(other_color,searchcolor,threshold)) &&
                        (! mask[d])) {
                    drawPixel(x,y,color,re,viewport,opacity);
                    if (x < startx) startx = x;
                    if (x > endx) endx = x;
                    if (y < starty) starty = y;
                    if (y > endy) endy = y;
                    stack_x[stack_pointer] = x;
                    stack_y[stack_pointer++] = y;
                    mask[d] = true;
                }
            }
        }
        return new Rectangle(startx,starty,endx - startx + 1,endy - starty + 1);
    }

    /**
     * Finds the same region as floodFill but zeroes it in re instead of painting.
     */
    public final void cleanFloodFill(int x, int y, final int threshold, final RasterEffects re,final RasterEffects re2) {
        if (! re2.legit(x,y)) return;
        int d;
        final int searchcolor = re2.getPixel(x,y);
        int []stack_x = new int[re2.width * re2.height];
        int []stack_y = new int[re2.width * re2.height];
        boolean [] mask = new boolean[re2.width * re2.height];
        int stack_pointer = 0;
        stack_x[stack_pointer] = x;
        stack_y[stack_pointer++] = y;
        int point_x,point_y;
        re.setLegitPixel(x,y,0);
        mask[x+y*re2.width] = true;
        while (stack_pointer > 0) {
            point_x = stack_x[0];
            point_y = stack_y[0];
            --stack_pointer;
            stack_x[0] = stack_x[stack_pointer];
            stack_y[0] = stack_y[stack_pointer];
            for (int j=4;--j>=0;) {
                x = point_x;
                y = point_y;
                switch (j) {
                    case 0: --x; break;
                    case 1: --y; break;
                    case 2: ++x; break;
                    case 3: ++y; break;
                }
                if (! re2.legit(x,y)) continue;
                if ((d = x+y*re2.width) == -1) continue;
                final int other_color = re2.getPixel(x,y);
                if ((colorThreshold(other_color,searchcolor,threshold)) &&
                        (! mask[d])) {
                    re.setLegitPixel(x,y,0);
                    stack_x[stack_pointer] = x;
                    stack_y[stack_pointer++] = y;
                    mask[d] = true;
                }
            }
        }
    }

    /**
     * Renders the string to a coverage grid, then stamps the brush at each covered sample. Returns
     * null when nothing is visible or the pixel grab fails.
     */
    public final Rectangle text(final Component c, final Font f,final boolean antialias, final FontMetrics fm,
                        int x, int y, String line, final RasterEffects re, final Paper viewport) {
        final Object[] array = getTextBytes(c,f,antialias,fm,x,y,line,re);
        if (array == null) return null;
        return text((int[])array[0],(byte[])array[1],re,viewport);
    }

    /**
     * Reads the packed data in the exact order getTextBytes wrote it: rows from the bottom,
     * columns from the right, spacex and spacey apart. This keeps index in step with the grid.
     * Each nonzero coverage value, scaled by opacity when that is below 255, becomes the strength
     * of one stamp.
     */
    public final Rectangle text(final int[] atts, final byte[] bytes, final RasterEffects re, final Paper viewport) {
        Rectangle r = null;
        Rectangle tempr;
        int index = 0;
        final int sourcex = atts[0];
        final int sourcey = atts[1];
        final int spacex = atts[2];
        final int spacey = atts[3];
        final int endxt = atts[4];
        final int endyt = atts[5];
        for (int j=endyt;(j-=spacey)>=0;)
            for (int i=endxt;(i-=spacex)>=0;) {
                int alpha;
                if ((alpha = bytes[index++] & 0xff) > 0) {
                    if (opacity < 255)
                        alpha = (alpha * opacity) >> 8;
                    tempr = drawR(sourcex+i,sourcey+j,re,viewport,alpha);
                    if (r == null) r = tempr;
                    else if (tempr != null) r = r.union(tempr);
                }
            }
        return r;
    }

    /**
     * Rebuilds the coverage grid and clears a brush footprint at every nonzero sample, in the same
     * order as text.
     */
    public final void cleanText(final Component c, final Font f, final boolean antialias,
                final FontMetrics fm, int x, int y, String line, final RasterEffects re) {
        final Object[] array = getTextBytes(c,f,antialias,fm,x,y,line,re);
        if (array == null) return;
        final int[] atts = (int[])array[0];
        final byte[] bytes = (byte[])array[1];
        int index = 0;
        final int sourcex = atts[0];
        final int sourcey = atts[1];
        final int spacex = atts[2];
        final int spacey = atts[3];
        final int endxt = atts[4];
        final int endyt = atts[5];
        for (int j=endyt;(j-=spacey)>=0;)
            for (int i=endxt;(i-=spacex)>=0;) {
                if ((bytes[index++] & 0xff) > 0)
                    clean(sourcex+i,sourcey+j,re);
            }
    }

    /**
     * Splits the string on '\n' ("ab\ncd\n" gives "ab", "cd", ""). It measures the widest line and
     * the total line height, clips the box to the raster, and draws the text white on black in an
     * offscreen image. The blue byte of each grabbed pixel is then taken as coverage. It returns
     * {x, y, spacex, spacey, width, height} and the coverage bytes, or null when the box is empty
     * or the grab aborts.
     */
    public final Object[] getTextBytes(final Component c,final Font f, final boolean antialias,
            final FontMetrics fm, int x, int y, final String line, final RasterEffects re) {
        String []lines = new String[1];
        if (line.indexOf('\n') < 0) {
            lines[0] = line;
        } else {
            int count = 0;
            int index = -1;
            while ((index = line.indexOf('\n',index + 1)) >= 0) ++count;
            lines = new String[count + 1];
            int nextn = -1;
            int i = 0;
            while ((index = line.indexOf('\n',nextn + 1)) >= 0) {
                lines[i++] = line.substring(nextn+1,index);
                nextn = index;
            }
            lines[i] = line.substring(nextn+1);
        }
        int xt = 0;
        int yt = fm.getHeight() * lines.length;
        if (lines.length > 1) {
            for (int i=lines.length;--i>=0;)
                if (lines[i] != null)
                    xt = Math.max(fm.stringWidth(lines[i]),xt);
        } else xt = fm.stringWidth(lines[0]);
        if ((xt <= 0) || (yt <= 0)) return null;
        int startx = 0;
        int starty = 0;
        // For a negative x, the text is drawn shifted left inside the image by the same amount and
        // the box is narrowed, so only the visible part is kept. y is handled the same way.
        if (x < 0) {
            startx += x;
            xt += x;
            x = 0;
        }
        if (y < 0) {
            starty += y;
            yt += y;
            y = 0;
        }
        if (x + xt > re.width) xt -= (x + xt - re.width);
        if (y + yt > re.height) yt -= (y + yt - re.height);
        if ((xt <= 0) || (yt <= 0)) return null;
        final Image image = c.createImage(xt,yt);
        final Graphics g = image.getGraphics();
        if (lUIDefaults.java_2) {
            BrushGraphics2D.setTextAntialiasing(g,antialias);
        }
        g.setColor(Color.black);
        g.fillRect(0,0,xt,yt);
        g.setColor(Color.white);
        g.setFont(f);
        int texty = starty + fm.getAscent();
        for (int _i=0;_i<lines.length;++_i) {
            if (lines[_i] != null)
                g.drawString(lines[_i],startx,texty);
            texty += fm.getHeight();
        }
        g.dispose();
        final int []memtext = new int[xt * yt];
        final PixelGrabber pg = new PixelGrabber(image,0,0,xt,yt,memtext,0,xt);
        try {
            pg.grabPixels();
            if ((pg.status() & ImageObserver.ABORT) != 0)
                throw new Exception();
        } catch (Exception ex) {
            return null;
        }
        int spacex = 1;
        int spacey = 1;
        // Spaced brushes sample the text every maxspace pixels in both directions, at least 1.
        // clearSpacer(0,0) also resets the pen and spacer state as a side effect.
        if (use_spacer) {
            clearSpacer(0,0);
            spacex = (int)maxspace;
            if (spacex < 1) spacex = 1;
            spacey = (int)maxspace;
            if (spacey < 1) spacey = 1;
        }
        // The array size matches the loop count, since stepping down from yt by spacey while at or
        // above 0 yields yt / spacey rows. For yt = 10 and spacey = 3, that is rows 7, 4 and 1.
        final byte []bytes = new byte[(xt / spacex) * (yt / spacey)];
        final int []atts = new int[6];
        atts[0] = x;
        atts[1] = y;
        atts[2] = spacex;
        atts[3] = spacey;
        atts[4] = xt;
        atts[5] = yt;
        int index = 0;
        for (int _j=yt;(_j-=spacey)>=0;)
            for (int _i=xt;(_i-=spacex)>=0;) {
                int alpha = memtext[_j * xt + _i] & 0xff;
                bytes[index++] = (byte)alpha;
            }
        return new Object[]{atts,bytes};
    }

    /**
     * True when each of the four channels of c2 lies within thold of c1, inclusive. With thold 10,
     * channel 100 matches 110 but not 111, and thold 0 requires an exact match.
     */
    private static final boolean colorThreshold(final int c1, final int c2, final int thold) {
        final int c1a = (c1 >> 24) & 0xff;
        final int c1r = (c1 >> 16) & 0xff;
        final int c1g = (c1 >> 8) & 0xff;
        final int c1b = c1 & 0xff;
        final int c2a = (c2 >> 24) & 0xff;
        final int c2r = (c2 >> 16) & 0xff;
        final int c2g = (c2 >> 8) & 0xff;
        final int c2b = c2 & 0xff;
        return ((c1a - thold <= c2a) && (c1a + thold >= c2a)) &&
            ((c1r - thold <= c2r) && (c1r + thold >= c2r)) &&
            ((c1g - thold <= c2g) && (c1g + thold >= c2g)) &&
            ((c1b - thold <= c2b) && (c1b + thold >= c2b));
    }
}
