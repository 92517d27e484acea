/*
 * Keeps a selection mask of one byte per pixel, reusing the inherited size and bounds checks but
 * writing to bpixels.
 */
package cello.lascaux;

public class SelectionRasterEffects extends RasterEffects
{
    public byte[] bpixels;

    public SelectionRasterEffects(byte[] pixels, int width, int height)
    {
        // The int array passed up stays null; the byte mask is set next.
        super(null, width, height);
        setPixels(pixels);
    }

    public void setPixels(byte[] pixels)
    {
        bpixels = pixels;
    }

    public byte[] getPixels2()
    {
        return bpixels;
    }

    public final void blendPixel(int x, int y, int p, int opacity)
    {
        if(opacity < 255)
        {
            // Blends toward full selection, e.g. old 128, opacity 128 gives (128*127>>8)+128 =
            // 191.
            opacity = (opacity * (255-(((int)bpixels[y * width + x])&0xff))>>8);
            opacity += ((int)bpixels[y * width + x])&0xff;
        }
        bpixels[y * width + x] = (byte)opacity;
    }

    public final void setPixel(int x, int y, int p)
    {
        bpixels[y * width + x] = (byte)p;
    }

    public final void setLegitPixel(int x, int y, int p)
    {
        if(legit(x, y)) bpixels[y * width + x] = (byte)p;
    }
}
