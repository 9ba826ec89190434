/*
 * Decodes a binary animation description from a stream and draws its frames as pieces of shared
 * sprites, also answering timing and collision-box queries. Read builds every table in a fixed
 * order. Each sequence step indexes a frame, and a frame lists packed pieces that name a sprite
 * part, a frame within it, a transform and a signed offset. Before drawing, applyFramesAndDraw
 * picks which sprite stands in for each part into currentFrames, which getSprite then consults
 * while drawPieces draws. Playback is tracked by a caller-owned two-element position array {step,
 * tick within step}, moved by advance.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Animation
{
    private short entryCount;

    /**
     * Shared by every instance and overwritten by each getLayout call, so a returned box stays
     * valid only until the next call.
     */
    private static short bodyRect[] = new short[4];

    /**
     * One packed short per sprite part: high byte selects a mapping (0 means the base sprite), low
     * byte is a frame index; read fills it with zeros.
     */
    private short defaultFrames[];

    private byte frameSizes[];

    /**
     * Start index in entries for each sequence; entries holds two shorts per step, so step i of
     * sequence s is at seqOffsets[s] + 2*i.
     */
    private short seqOffsets[];

    private short boxCount;

    private short spriteParts;

    private short baseFrames[];

    private short bodyBoxCount;

    private int[] packedPairs; // high 16 bits: sprite part id, low 16 bits: frame index

    /**
     * Global sprite table shared by all animations; setSprites must run before any drawing, since
     * parts and mappings are indices into it.
     */
    private static Sprite sprites[];

    /**
     * Per sprite part, the alternative sprite indices a mapping key of k selects at position k-1.
     */
    private short mappingInfo[][];

    private short hitBoxCount;

    private short entries[];

    public short sequenceCount;

    private byte[] sequenceLengths;

    private byte boxBytes[];

    private byte[] primaryBitInfos;

    private static short hitRect[] = new short[4];

    private short pieceCount;

    private int piecesInfo[];

    private short pairCount;

    private short subMapping[][];

    private short bodyBoxes[];

    private short hitBoxes[];

    private byte frameBoxes[];

    /**
     * Sprite index actually drawn for each part, rewritten by applyFramesAndDraw before each draw.
     */
    private short currentFrames[];

    private short frameCount;

    private short frameOffsets[];

    public static final void setSprites( Sprite[] sprites )
    {
        Animation.sprites = sprites;
    }

    public static final Sprite[] getSprites()
    {
        return sprites;
    }

    /**
     * Uses only layout[0], the current step of a position array, as the frame to draw.
     */
    public final void drawWithFrames( Graphics g, int sequence, short layout[], int offX, int offY, boolean mirror, short[] frames )
    {
        applyFramesAndDraw( g, sequence, layout[0], offX, offY, mirror, frames );
    }

    public final void applyFramesAndDraw( Graphics g, int sequence, int frame, int offX, int offY, boolean mirror, short[] frames )
    {

        if ( frames == null )
            frames = defaultFrames;

        for ( int i = 0; i < spriteParts; i++ )
        {
            final int info = frames[i];

            // For example info 0x0203 gives mapKey 2, so mappingInfo[i][1] is used, with
            // frameIndex 3.
            final int mapKey = (info >> 0x8) & 0xff;

            final int frameIndex = info & 0xff;

            currentFrames[i] = (short) (mapKey == 0 ? baseFrames[i] : mappingInfo[i][mapKey - 1]);

            try
            {
                // The chosen sprite is remapped against the part's base sprite; a failure is only
                // printed, and drawing continues.
                sprites[currentFrames[i]].mapFrame( sprites[baseFrames[i]], frameIndex );
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
            }
        }

        // Must come after the loop: getSprite in drawPieces reads the currentFrames just set.
        drawPieces( g, sequence, frame, offX, offY, mirror );
    }

    public final void drawDefault( Graphics g, int sequence, int frame, int offX, int offY, boolean mirror )
    {
        applyFramesAndDraw( g, sequence, frame, offX, offY, mirror, defaultFrames );
    }

    public final void drawPieces( Graphics g, int sequence, int frame, int offX, int offY, boolean mirror )
    {
        // The low 10 bits of a step's first short are the frame id.
        final int id = entries[seqOffsets[sequence] + (frame << 1)] & 0x3ff;

        for ( int j = 0; j < frameSizes[id]; j++ )
        {
            // piece: transform (3 bits), part frame (10), x (9, signed), y (9, signed)
            final int piece = piecesInfo[ frameOffsets[ id ] + j];

            int partFrameIndex = (piece >> 0x12) & 0x3ff;
            int x = (piece >> 0x9) & 0x1ff;
            int y = piece & 0x1ff;

            int transform = (piece >> 0x1c) & 0x7;

            // Sign-extends the 9-bit offset, e.g. raw 0x1FE has bit 8 set and becomes -2.
            if ( (x & 0x100) != 0 )
            {
                x |= 0xfffffe00;
            }

            if ( (y & 0x100) != 0 )
            {
                y |= 0xfffffe00;
            }

            int val = packedPairs[ partFrameIndex];
            int part = (val >> 0x10) & 0xffff;

            int f = val & 0xffff;

            Sprite spr = getSprite( part );

            if ( mirror )
            {
                // Mirroring swaps transforms pairwise: 0 with 4, 2 with 5, 1 with 6, 3 with 7.
                transform = transform == 0 ? 4
                        : transform == 4 ? 0
                        : transform == 2 ? 5
                        : transform == 5 ? 2
                        : transform == 1 ? 6
                        : (transform == 3 ? 7 : transform);

                // Reflects the piece about offX: x=10 with extent 20 becomes -30, so it spans
                // -30..-10 instead of 10..30; for transforms 6 and 7 the frame height is the
                // horizontal extent.
                if ( transform == 6 || transform == 7 )
                {
                    x = -x - spr.getFrameHeight( f );
                }
                else
                {
                    x = -x - spr.getFrameWidth( f );
                }
            }

            spr.drawFrame( g, f, offX + x, offY + y, Graphics.TOP | Graphics.LEFT, transform );
        }
    }

    /**
     * Finds the slot whose base sprite equals id and returns its current substitute. With no match
     * j equals spriteParts, the lookup throws, the exception is printed, and null is returned.
     */
    private Sprite getSprite( int id )
    {
        int j;

        for ( j = 0; j < spriteParts; j++ )
        {

            if ( baseFrames[j] == id )
            {
                break;
            }
        }

        try
        {
            return sprites[ currentFrames[j]];
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns a fresh copy, so callers may edit their frames array without changing the defaults;
     * the defaults are created zeroed on first use.
     */
    public final short[] copyDefaultFrames()
    {
        if ( defaultFrames == null )
        {
            defaultFrames = new short[spriteParts];
        }

        final short[] des = new short[spriteParts];

        System.arraycopy( defaultFrames, 0, des, 0, spriteParts );

        return des;
    }

    /**
     * Kind 1 returns the frame's body box, kind 2 its hit box, each four shorts; any other kind
     * gives null. The box number is a byte read unsigned (0..255) and scaled by 4 to index the
     * flat box table.
     */
    public final short[] getLayout( byte kind, int sequence, int frame )
    {
        final int id = entries[seqOffsets[sequence] + (frame << 1)] & 0x3ff;

        int p = 0;

        switch ( kind )
        {
            case 1:
            {
                p = frameBoxes[id << 1] & 0xff;

                p <<= 2;

                System.arraycopy( bodyBoxes, p, bodyRect, 0x00, 4 );

                return bodyRect;
            }

            case 2:
            {
                p = frameBoxes[ (id << 1) + 1] & 0xff;

                p <<= 2;

                System.arraycopy( hitBoxes, p, hitRect, 0x00, 4 );

                return hitRect;
            }
        }

        return null;
    }

    /**
     * True when the step's second short is non-zero.
     */
    public final boolean hasExtra( int sequence, int frame )
    {
        final int inf = entries[seqOffsets[sequence] + (frame << 1) + 1];

        if ( (inf != 0x0) )
        {
            return true;
        }

        return false;
    }

    public final int getExtraBits( int sequence, int frame )
    {
        // Bits 8 to 11 of the step's second short, a value from 0 to 15.
        return (entries[seqOffsets[sequence] + (frame << 1) + 1] & 0xf00) >> 0x8;
    }

    /**
     * Sums the 5-bit tick count (bits 10 to 14) of every step; steps with ticks 3, 2 and 4 give 9.
     */
    public final int totalTicks( int sequence )
    {
        int w = 0;

        for ( int i = 0; i < sequenceLengths[sequence]; i++ )
        {
            w += (entries[ seqOffsets[sequence] + (i << 1) ] >> 0xa) & 0x1f;
        }

        return w;
    }

    /**
     * frame is a position {step, tick}; with ticks 3, 2, 4, position {2,1} gives 3+2+1 = 6.
     */
    public final int getPosition( int sequence, short[] frame )
    {
        int w = 0;

        for ( int i = 0; i < frame[0]; i++ )
        {
            w += (entries[ seqOffsets[sequence] + (i << 1) ] >> 0xa) & 0x1f;
        }

        w += frame[1];

        return w;
    }

    /**
     * True only on the final tick: with the ticks above, position {2,3}, worth 8.
     */
    public final boolean isLast( int sequence, short[] frame )
    {
        final int totalTicks = totalTicks( sequence );

        final int position = getPosition( sequence, frame );

        return (position == (totalTicks - 1));
    }

    public final int getSequenceLength( int sequence )
    {
        return sequenceLengths[sequence];
    }

    public final int getFrameTicks( int sequence, int i )
    {
        return (entries[ seqOffsets[sequence] + (i << 1) ] >> 0xa) & 0x1f;
    }

    /**
     * Moves one tick, going to the next step once the step's tick count is reached and back to
     * step 0 after the last step; with ticks 3, {0,2} becomes {1,0}.
     */
    public final void advance( short sequence, short position[] )
    {
        position[1]++;

        if ( position[1] < ((entries[ seqOffsets[sequence] + (position[0] << 1) ] >> 0xa) & 0x1f) )
            return;
        position[1] = 0x0;
        ++position[0];
        if ( position[0] < sequenceLengths[sequence] )
            return;
        position[0] = 0;
    }

    /**
     * Fields must be read in exactly this order; every variable-length table is preceded by its
     * count.
     */
    public static final Animation read( DataInputStream is ) throws Exception
    {
        final Animation animation = new Animation();

        animation.spriteParts = is.readShort();

        animation.baseFrames = new short[animation.spriteParts];

        animation.currentFrames = new short[animation.spriteParts];

        animation.subMapping = new short[animation.spriteParts][];

        animation.mappingInfo = new short[animation.spriteParts][];

        for ( int i = 0; i < animation.spriteParts; i++ )
        {
            animation.baseFrames[i] = is.readShort();

            animation.currentFrames[i] = animation.baseFrames[i];
        }

        for ( int i = 0; i < animation.spriteParts; i++ )
        {

            short count = is.readShort();

            animation.subMapping[i] = new short[count];

            for ( int j = 0; j < count; j++ )
            {
                animation.subMapping[ i][j] = is.readShort();
            }
        }

        for ( int i = 0; i < animation.spriteParts; i++ )
        {
            final byte b = is.readByte();
            animation.mappingInfo[i] = new short[b];
            System.out.println( "\n>>>>>>mc=" + b );
            for ( int j = 0; j < b; j++ )
            {
                animation.mappingInfo[i][j] = is.readShort();
                System.out.println( ">>>>>>>>>>>>anim.mappingInfo[" + i + "][" + j + "]=" + animation.mappingInfo[ i][j] );
            }
        }

        animation.pairCount = is.readShort();

        animation.packedPairs = new int[animation.pairCount];

        for ( int i = 0; i < animation.pairCount; i++ )
        {
            animation.packedPairs[i] = is.readInt();
        }

        animation.frameCount = is.readShort();

        animation.frameBoxes = new byte[animation.frameCount << 1];

        is.readFully( animation.frameBoxes );

        animation.frameSizes = new byte[animation.frameCount];

        is.readFully( animation.frameSizes );

        // One more offset than frames, like seqOffsets.
        animation.frameOffsets = new short[animation.frameCount + 1];

        for ( int i = 0; i < animation.frameOffsets.length; i++ )
        {
            animation.frameOffsets[i] = is.readShort();
        }

        animation.pieceCount = is.readShort();

        animation.piecesInfo = new int[animation.pieceCount];

        for ( int i = 0; i < animation.pieceCount; i++ )
        {
            animation.piecesInfo[i] = is.readInt();
        }

        animation.sequenceCount = is.readShort();

        animation.primaryBitInfos = new byte[animation.sequenceCount];

        is.readFully( animation.primaryBitInfos );

        animation.sequenceLengths = new byte[animation.sequenceCount];

        is.readFully( animation.sequenceLengths );

        animation.seqOffsets = new short[animation.sequenceCount + 1];

        for ( int i = 0; i < animation.seqOffsets.length; i++ )
        {
            animation.seqOffsets[i] = is.readShort();
        }

        animation.entryCount = is.readShort();

        // Two shorts per step: timing and frame id, then the extra word.
        animation.entries = new short[animation.entryCount << 1];

        for ( int i = 0; i < animation.entries.length; i++ )
        {
            animation.entries[i] = is.readShort();
        }

        animation.bodyBoxCount = is.readShort();

        animation.hitBoxCount = is.readShort();

        animation.bodyBoxes = new short[animation.bodyBoxCount << 2];

        animation.hitBoxes = new short[animation.hitBoxCount << 2];

        for ( int i = 0; i < animation.bodyBoxes.length; i++ )
        {
            animation.bodyBoxes[i] = is.readShort();
        }

        for ( int i = 0; i < animation.hitBoxes.length; i++ )
        {
            animation.hitBoxes[i] = is.readShort();
        }

        animation.boxCount = is.readShort();

        // Five bytes per box.
        animation.boxBytes = new byte[animation.boxCount * 5];

        is.readFully( animation.boxBytes );

        // Creates the zeroed default frames so drawDefault works right after reading.
        animation.copyDefaultFrames();

        return animation;
    }

    /**
     * Sets one bit per sprite index used, base or mapped, in a 64-bit-per-long bitset: index 70
     * sets bit 6 of marks[1]. marks must be long enough for the largest index.
     */
    public final void markUsed( long[] marks )
    {
        for ( int i = 0; i < baseFrames.length; i++ )
        {

            int index = baseFrames[i];
            marks[index / 64] |= 1L << (index % 64);

            for ( int j = 0; j < mappingInfo[i].length; j++ )
            {

                int ki = mappingInfo[i][j];

                marks[ki / 64] |= 1L << (ki % 64);
            }
        }
    }

    /**
     * Drops the decoded tables; markUsed and copyDefaultFrames still work, but drawing, layout and
     * timing calls read these tables and must not be used afterwards.
     */
    public final void release()
    {
        packedPairs = null;
        frameBoxes = null;
        frameSizes = null;
        piecesInfo = null;
        primaryBitInfos = null;
        sequenceLengths = null;
        entries = null;
        bodyBoxes = null;
        hitBoxes = null;
        boxBytes = null;
    }

}
