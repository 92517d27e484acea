/*
 * Describes a paper texture: a grid of per-pixel opacities from 0 to 255 tiled over the canvas.
 * draw multiplies the texture value into a source pixel's opacity before handing the pixel to
 * RasterEffects. A Paper comes from an explicit texture, from an opacity turned into a 4x4
 * halftone pattern, or from the fixed constants. Every constructor runs create, which derives type
 * and the power-of-two masks. setOption and setRandom return a new Paper when a setting changes
 * and this one otherwise, and encode writes type plus the data it needs.
 */
package cello.lascaux;

import java.util.Random;

public class Paper {

public static final Paper DEFAULT = new Paper();

public static final int[] HALF2x2ARRAY = {255, 0, 0, 255};
public static final Paper HALF2x2 = new Paper(HALF2x2ARRAY, 2, 2);

public static final int[] QUARTER2x2ARRAY = {255, 0, 0, 0};
public static final Paper QUARTER2x2 = new Paper(QUARTER2x2ARRAY, 2, 2);

boolean quick = true;
boolean single = true;

public static final int TYPE_BLANK = 0;
public static final int TYPE_FULL = 1;
public static final int TYPE_HALFTONE = 2;
public static final int TYPE_CUSTOM = 255;

int type = TYPE_CUSTOM;
int setting_opacity = 0;
/**
 * A value of 255 draws every pixel, 0 draws none, and values in between let draw skip pixels at
 * random.
 */
int random = 255;
Random randgen;

int[] texture;
int width;
int height;
/**
 * Set when the matching size is a power of two from 2 to 512, which lets draw wrap coordinates
 * with a mask instead of a remainder.
 */
boolean bw;
boolean bh;
int bitwidth = 0;
int bitheight = 0;

public Paper() {
    create(new int[] {255}, 1,1);
    type = TYPE_FULL;
}

public Paper(int[] texture, int width, int height) {
    create(texture, width, height);
}

private void create(int[] texture, int width, int height) {
    this.texture = texture;
    this.width = width;
    this.height = height;

    randgen = new Random(21130434665038L);

    single = texture.length==1;

    // The scan counts the run of equal values from the end and restarts it at each change, so the
    // count reaches the length only when all entries match; {255,0,0,255} ends with a count of 1.
    int type_test_val = -1;
    int type_test_count = 0;

    if (!single) {

    int temp = texture.length;
    // Checks if texture contains one single value;
    // if so the Paper type becomes TYPE_BLANK or TYPE_FULL
        while (--temp>=0) {
            if (type_test_val!=texture[temp]) {
                type_test_val = texture[temp];
                type_test_count = 1;
            } else {
                type_test_count++;
            }
        }
    }

        if (type_test_count==texture.length) {
            switch (type_test_val) {
                case 0:
                    type = TYPE_BLANK;
                break;
                case 255:
                    type = TYPE_FULL;
                break;
                default:
            }

            width = 1;
            height = 1;

            texture = new int[1];
            texture[0] = type_test_val;

        }

        if (!single) {
        // For example, width 8 gives bitwidth 7, and x 13 wraps to 13 & 7 = 5, the same as 13 % 8.
        if (width==2 ||
        width==4 ||
        width==8 ||
        width==16 ||
        width==32 ||
        width==64 ||
        width==128 ||
        width==256 ||
        width==512
        ) {
            bitwidth = width - 1;
            bw = true;
        }

        if (height==2 ||
        height==4 ||
        height==8 ||
        height==16 ||
        height==32 ||
        height==64 ||
        height==128 ||
        height==256 ||
        height==512
        ) {
            bitheight = height - 1;
            bh = true;
        }

        }

    quick = false;

}

public Paper(int opacity) {

    if (opacity==0) {
        type = TYPE_BLANK;
        create(new int[] {0},1 ,1);
        return;
    }

    if (opacity>=255) {
        type = TYPE_FULL;
        create(new int[] {255},1 ,1);
        return;
    }

    setting_opacity = opacity;

    type = TYPE_HALFTONE;

    //optimized for 4x4 square
    int setting = (255-opacity)/23;
    int[] tones = new int[16];

    int x,y;
    for (y = 4; --y>=0; ) {
        for (x = 4; --x>=0; ) {
            tones[x+(y<<2)] = calculate_tone(setting, x,y) ? 255 : 0;
        }
    }

    create(tones, 4, 4);

}

public Paper setOption(int opacity) {
    // The returned halftone Paper is built fresh, so its random is back at 255.
    if (type==TYPE_HALFTONE && opacity!=setting_opacity)  return new Paper(opacity);
    return this;
}

public Paper setRandom(int random) {
    if (this.random != random)  {
        // The clone shares this texture array and copies type and opacity.
        Paper paper = (Paper)clone();
        paper.random = random;
        return paper;
    }
    return this;
}

public boolean equals(Paper p) {
    if (this==p) return true;
    if (p==null || p.width!=width || p.height!=height) return false;
    int[] buff = this.texture;
    int[] buff2 = p.texture;
    int diff = buff.length;

    int temp = buff.length;
    while (--temp>=0) {
        if (buff[temp]==buff2[temp]) diff--;
    }

    return diff==0;
}

public Object clone() {
    // create leaves a non-uniform texture as TYPE_CUSTOM, so type and setting_opacity are copied
    // after it; random is not copied.
    Paper p =  new Paper(texture, width, height);
    p.type = type;
    p.setting_opacity = setting_opacity;
    return p;
}

public byte[] encode() {

    int i;
    switch (type) {
    case TYPE_CUSTOM:
        // Five header bytes (type, then width and height, each high byte first) precede one byte
        // per texture value, so a 2x2 texture encodes to 9 bytes.
        byte[] bytes = new byte[5 + texture.length];
        bytes[0] = (byte)type;
        bytes[1] = (byte)(width>>8 & 0xFF);
        bytes[2] = (byte)(width & 0xFF);
        bytes[3] = (byte)(height>>8 & 0xFF);
        bytes[4] = (byte)(height & 0xFF);

        i = texture.length;
        while (--i>=0) bytes[5 + i] = (byte)texture[i];
        return bytes;

    case TYPE_HALFTONE:
        return new byte[] {(byte)type, (byte)setting_opacity};

    default:
        return new byte[] {(byte)type};
    }

}

private static boolean calculate_tone(int setting, int x, int y) {

    // darker settings clear one more dot, then fall through to the next lighter pattern
    switch (setting) {
    // Setting 0 clears only (0,0) of the 4x4 grid, leaving 15 of 16 dots at 255; setting 1 also
    // clears (2,2), and setting 2 also clears (2,0).
    case 2:
    if ((x+2 & 3)==0 && (y+4 & 3)==0) break;
    case 1:
    if ((x+2 & 3)==0 && (y+2 & 3)==0) break;
    case 0:
    if ((x & 3)!=0 || (y & 3)!=0) return true;
    break;
    case 4:
    if ((x+1 & 3)==0 && (y+3 & 3)==0) break;
    case 3:
    if ((x & 1)==0 && (y & 1)==0) break;
    return true;
    case 7:
    if ((x+2 & 3)==0 && (y+3 & 3)==0) break;
    case 6:
    if ((x & 3)==0 && (y+1 & 3)==0) break;
    case 5:
    if ((x+1 & 1)!=(y+1 & 1)) return true;
    break;
    case 9:
    if ((x+1 & 3)==0 && (y+2 & 3)==0) break;
    case 8:
    if ((x & 1)!=0 && (y+1 & 1)!=0) return true;
    break;
    case 10:
    if ((x+3 & 3)==0 && (y+2 & 3)==0) return true;
    break;

    }

    return false;
}

public void draw(int x, int y, int src, int src_opacity, int layer_opacity, RasterEffects re) {

    if (random==0) return;
    // With random 128, random bytes from 129 to 255 skip the pixel, so about half of the calls
    // draw.
    if (random<255 && ((randgen.nextInt() & 0xff)>random)) return;

    int combined_opacity;

    if (!quick) {
        if (single) {
          combined_opacity = texture[0];
        } else {
            int xx = x;
            int yy = y;
            if (bw) xx &= bitwidth;
            else xx %= width;
            if (bh) yy &= bitheight;
            else yy %= height;
            combined_opacity = texture[xx + yy*width];
        }
        if (combined_opacity==0) return;
    } else {
        combined_opacity = 255;
    }

    // Scaling shifts by 8 rather than dividing by 255, so 255 * 200 >> 8 gives 199.
    if (src_opacity < 255) combined_opacity = combined_opacity * src_opacity >> 8;

    if (combined_opacity==0) return;

    if (layer_opacity < 255) re.blendPixel2(x, y, src, combined_opacity, layer_opacity);
    else re.blendPixel(x, y, src, combined_opacity);
}


}
