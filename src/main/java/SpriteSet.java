/*
 * Holds a sprite sheet split into numbered tiles, plus the animation sequences that use them. load
 * reads a tile table, three images and a sequence file. paint then draws one tile by clipping to
 * the tile's rectangle and drawing the whole image the tile lives in, shifted so the tile lands
 * inside that rectangle. Per-tile offsets place the tile relative to the requested point.
 * Animation players look up sequences by index or name through getSequence and indexOf.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet
{
    private int  width;
    private int  height;
    private Image mainImage;
    private Image altImage;
    private Image extraImage;
    private int  count;
    private short[]  imageKinds;
    private boolean  offsetsEnabled;
    private boolean  resetClip;
    private Animation[] sequences;
    public short[] offsetX;
    public short[] offsetY;
    public short[] widths;
    public short[] heights;
    public short[] anchorX;
    public short[] anchorY;

    {
        this.offsetsEnabled = true;
        this.resetClip = true;
    }

    public final int getWidth() { return this.width; }

    public final int getTileHeight(int num)
    {
        return this.heights[num];
    }

    public final int getHeight() { return this.height; }
    public final int getCount() { return this.count; }

    public final int getSequenceCount()
    {
        return this.sequences.length;
    }

    public final int getTileWidth(int idx)
    {
        return this.widths[idx];
    }

    public final Animation getSequence(int num)
    {
        return this.sequences[num];
    }

    public final void setResetClip(boolean flag) { this.resetClip = flag; }

    public final void setOffsetsEnabled(boolean flag) { this.offsetsEnabled = flag; }

    /**
     * Slots 0 and 1 match imageKinds 0 and 1 in paint, and every other kind draws from slot 2;
     * other slot numbers are ignored.
     */
    public final void setImage(int which, Image image)
    {
        switch (which)
        {
            case 0:
                this.mainImage = image;
                break;
            case 1:
                this.altImage = image;
                break;
            case 2:
                this.extraImage = image;
                break;
        }
    }

    public final int adjustX(int screenX, int frameIdx, boolean flipH)
    {
        // When flipped, the tile's offset and width are subtracted so it mirrors around x: x 100,
        // offset 5 and width 20 give 75.
        if (this.offsetsEnabled)
        {
            if (!flipH)
                screenX += this.offsetX[frameIdx];
            else
                screenX -= this.offsetX[frameIdx] + this.widths[frameIdx];
        }
        return screenX;
    }

    public final int adjustY(int screenY, int frameIdx)
    {
        // Unlike adjustX, this always applies the offset, whatever offsetsEnabled says.
        return screenY + this.offsetY[frameIdx];
    }

    public final void shift(int dx, int dy)
    {
        for (int i = 0; i < this.offsetX.length; ++i) {
            this.offsetX[i] = (short)(this.offsetX[i] - dx);
            this.offsetY[i] = (short)(this.offsetY[i] - dy);
        }
    }

    public final int indexOf(String name)
    {
        // Returns the first sequence whose name matches exactly, or -1, which selectSequence
        // rejects.
        int i = this.sequences.length;
        for (int i2 = 0; i2 < i; i2++)
        {
            if (this.sequences[i2].getName().equals(name))
                return i2;
        }

        return -1;
    }

    public final void readTiles(DataInputStream stream)
    {
        // Any read failure ends reading without notice, leaving the fields filled so far; the
        // stream is closed only on success.
        try {
            // Layout is three ints (count, width, height), then seven ints per tile, each kept as
            // a short.
            this.count  = stream.readInt();
            this.width  = stream.readInt();
            this.height = stream.readInt();
            this.offsetX = new short[this.count];
            this.offsetY = new short[this.count];
            this.widths = new short[this.count];
            this.heights = new short[this.count];
            this.imageKinds = new short[this.count];
            this.anchorX = new short[this.count];
            this.anchorY = new short[this.count];

            for (int i = 0; i < this.count; ++i) {
                this.offsetX[i]       = (short) stream.readInt();
                this.offsetY[i]       = (short) stream.readInt();
                this.widths[i]        = (short) stream.readInt();
                this.heights[i]       = (short) stream.readInt();
                this.imageKinds[i]    = (short) stream.readInt();
                this.anchorX[i]       = (short) stream.readInt();
                this.anchorY[i]       = (short) stream.readInt();
            }
            stream.close();

        } catch (Throwable throwable)
        {}
    }

    public final boolean load(String sequencesPath, String mainImagePath, String altImagePath, String extraImagePath, String tilesPath)
    {
        // Only exceptions while reading the sequence file make this return false; tile and image
        // loading run before the try.
        DataInputStream dis = GameCore.openResource(tilesPath);
        readTiles(dis);

        Image bimg = GameCore.loadImage(mainImagePath);
        setImage(0, bimg);

        bimg = GameCore.loadImage(altImagePath);
        setImage(1, bimg);

        bimg = GameCore.loadImage(extraImagePath);
        setImage(2, bimg);

        try
        {
            int v = 0;
            dis = GameCore.openResource(sequencesPath);
            // Each sequence is a UTF name, a short frame time, a short loop mode, a byte frame
            // count and that many byte tile numbers. Then come a byte label count and that many
            // pairs of a byte frame index and a UTF label.
            int cnt = dis.readByte();
            this.sequences = new Animation[cnt];

            for (v=0; v < cnt; v++)
            {
                String name = dis.readUTF();
                Animation anim = new Animation(name);
                anim.setFrameDuration(dis.readShort());
                anim.setMaxLoops(dis.readShort());
                // counts and indices are stored as unsigned bytes
                int frameCount = dis.readByte();

                // readByte is signed, so adding 256 recovers values above 127: -56 becomes 200.
                if (frameCount < 0)
                    frameCount += 256;

                int v2 = 0;
                anim.frames = new int[frameCount];

                for ( ; v2 < frameCount; ++v2)
                {
                    int frameIndex = dis.readByte();

                    if (frameIndex < 0)
                        frameIndex += 256;

                    anim.frames[v2] = frameIndex;
                }

                int labelCount = dis.readByte();

                if (labelCount < 0) { labelCount += 256; }

                if (labelCount > 0)
                {
                    v2 = 0;
                    // labels are indexed by frame
                    anim.frameLabels = new String[frameCount];

                    for ( ; v2 < labelCount; ++v2)
                    {
                        int frameIndex = dis.readByte();

                        if (frameIndex < 0)
                            frameIndex += 256;

                        String label = dis.readUTF();
                        // Frame positions without a label stay null.
                        anim.frameLabels[frameIndex] = label;
                    }
                }

                this.sequences[v] = anim;
            }

            dis.close();

        } catch (Throwable throwable)
        {
            return false;
        }

        return true;
    }

    public final void paint(Graphics gr, int frame, int x, int y, boolean flipH)
    {
        if (frame >= 0)
        {
            // The anchor is the tile's top-left within its image, and the adjusted x, y is where
            // that tile should appear.
            int ancX = this.anchorX[frame];
            int ancY = this.anchorY[frame];
            int regW = this.widths[frame];
            int regH = this.heights[frame];
            x = adjustX(x, frame, flipH);
            y = adjustY(y, frame);

            Image what;

            switch (this.imageKinds[frame]) {
                case 0:
                    what = this.mainImage;
                    break;
                case 1:
                    what = this.altImage;
                    break;
                default:
                    what = this.extraImage;
                    break;
            }

            // Clipping to the tile's rectangle keeps the rest of the image from showing.
            BaseCanvas.setClip(gr, x, y, regW, regH);

            if (flipH)
            {
                // Mirroring moves the tile to imgW - ancX - regW inside the image. With image
                // width 100, anchor 20, width 10 and x 50, the image starts at -20 and the tile at
                // 50.
                x += ancX - what.getWidth() + regW;
                y -= ancY;
                BaseCanvas.drawImage2(gr, what, x, y, true);
            }
            else
            {
                x  -= ancX;
                y  -= ancY;
                gr.drawImage(what, x, y, Graphics.TOP | Graphics.LEFT);
            }

            // Restores a full-screen clip so later drawing is not limited to this tile.
            if (this.resetClip)
                BaseCanvas.setClip(gr, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
        }

    }
}
