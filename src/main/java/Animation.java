import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Animation
{
    private short entryCount;

    private static short animSet[] = new short[4];

    private short defaultFrames[];

    private byte frameSizes[];

    private short seqOffsets[];

    private short boxCount;

    private short spriteParts;

    private short baseFrames[];

    private short layoutCount;

    private int[] packedPairs; // high 16 bits: sprite part id, low 16 bits: frame index

    private static Sprite sprites[];

    private short mappingInfo[][];

    private short layoutBCount;

    private short entries[];

    public short sequenceCount;

    private byte[] otherBitInfos;

    private byte boxBytes[];

    private byte[] primaryBitInfos;

    private static short animFrame[] = new short[4];

    private short pieceCount;

    private int piecesInfo[];

    private short pairCount;

    private short subMapping[][];

    private short layoutA[];

    private short layoutB[];

    private byte frameTable[];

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

    public final void drawWithFrames( Graphics g, int dt, short layout[], int offX, int offY, boolean mirror, short[] frames )
    {
        applyFramesAndDraw( g, dt, layout[0], offX, offY, mirror, frames );
    }

    public final void applyFramesAndDraw( Graphics g, int dt, int type, int offX, int offY, boolean mirror, short[] frames )
    {

        if ( frames == null )
            frames = defaultFrames;

        for ( int i = 0; i < spriteParts; i++ )
        {
            final int info = frames[i];

            final int mapKey = (((int) info) >> 0x8) & 0xff;

            final int frameIndex = ((int) info) & 0xff;

            currentFrames[i] = (short) (mapKey == 0 ? baseFrames[i] : mappingInfo[i][mapKey - 1]);

            try
            {
                sprites[currentFrames[i]].mapFrame( sprites[baseFrames[i]], frameIndex );
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
            }
        }

        drawPieces( g, dt, type, offX, offY, mirror );
    }

    public final void drawDefault( Graphics g, int dt, int type, int offX, int offY, boolean mirror )
    {
        applyFramesAndDraw( g, dt, type, offX, offY, mirror, defaultFrames );
    }

    public final void drawPieces( Graphics g, int dt, int type, int offX, int offY, boolean mirror )
    {
        final int seq = seqOffsets[dt] + (type << 1);

        int frame = seq;

        frame = (entries[frame] >> 0) & 0x3ff;

        final int info = frame;

        for ( int j = 0; j < frameSizes[info]; j++ )
        {
            // piece: transform (3 bits), part frame (10), x (9, signed), y (9, signed)
            final int unpackedInfo = piecesInfo[ frameOffsets[ info ] + j];

            int partFrameIndex = (unpackedInfo >> 0x12) & 0x3ff;
            int x = (unpackedInfo >> 0x9) & 0x1ff;
            int y = unpackedInfo & 0x1ff;

            int type2 = (unpackedInfo >> 0x1c) & 0x7;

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
                type2 = type2 == 0 ? 4
                        : type2 == 4 ? 0
                        : type2 == 2 ? 5
                        : type2 == 5 ? 2
                        : type2 == 1 ? 6
                        : (type2 == 3 ? 7 : type2);

                if ( type2 == 6 || type2 == 7 )
                {
                    x = -x - spr.getFrameHeight( f );
                }
                else
                {
                    x = -x - spr.getFrameWidth( f );
                }
            }

            spr.drawFrame( g, f, offX + x, offY + y, 0x14, type2 );
        }
    }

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

    public final short[] getLayout( byte type2, int dt, int type )
    {
        final int seq = seqOffsets[dt] + (type << 1);

        int frame = seq;

        frame = (entries[frame] >> 0) & 0x3ff;

        final int info = frame;

        int p = 0;

        switch ( type2 )
        {
            case 1:
            {
                p = frameTable[info << 1] & 0xff;

                p <<= 2;

                System.arraycopy( layoutA, p, animSet, 0x00, 4 );

                return animSet;
            }

            case 2:
            {
                p = frameTable[ (info << 1) + 1] & 0xff;

                p <<= 2;

                System.arraycopy( layoutB, p, animFrame, 0x00, 4 );

                return animFrame;
            }
        }

        return null;
    }

    public final boolean hasExtra( int dt, int type )
    {
        final int inf = entries[seqOffsets[dt] + (type << 1) + 1];

        if ( (inf != 0x0) )
        {
            return true;
        }

        return false;
    }

    public final int getExtraBits( int dt, int type )
    {
        return (entries[seqOffsets[dt] + (type << 1) + 1] & 0xf00) >> 0x8;
    }

    public final int totalWidth( int dt )
    {
        int w = 0;

        for ( int i = 0; i < otherBitInfos[dt]; i++ )
        {
            w += ((entries) [ seqOffsets[dt] + (i << 1) ] >> 0xa) & 0x1f;
        }

        return w;
    }

    public final int getPosition( int dt, short[] frame )
    {
        int w = 0;

        for ( int i = 0; i < frame[0]; i++ )
        {
            w += ((entries) [ seqOffsets[dt] + (i << 1) ] >> 0xa) & 0x1f;
        }

        w += frame[1];

        return w;
    }

    public final boolean isLast( int dt, short[] frame )
    {
        final int totalWidth = totalWidth( dt );

        final int position = getPosition( dt, frame );

        return (position == (totalWidth - 1));
    }

    public final int getSequenceLength( int dt )
    {
        return otherBitInfos[dt];
    }

    public final int getEntryWidth( int dt, int i )
    {
        return ((entries) [ seqOffsets[dt] + (i << 1) ] >> 0xa) & 0x1f;
    }

    public final void advance( short dt, short sub2[] )
    {
        sub2[1]++;

        if ( sub2[1] < (((entries) [ seqOffsets[dt] + (sub2[0] << 1) ] >> 0xa) & 0x1f) )
            return;
        {
            sub2[1] = 0x0;
            ++sub2[0];
        }
        if ( sub2[0] < otherBitInfos[dt] )
            return;
        sub2[0] = 0;
    }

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

        animation.frameTable = new byte[animation.frameCount << 1];

        is.readFully( animation.frameTable );

        animation.frameSizes = new byte[animation.frameCount];

        is.readFully( animation.frameSizes );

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

        animation.otherBitInfos = new byte[animation.sequenceCount];

        is.readFully( animation.otherBitInfos );

        animation.seqOffsets = new short[animation.sequenceCount + 1];

        for ( int i = 0; i < animation.seqOffsets.length; i++ )
        {
            animation.seqOffsets[i] = is.readShort();
        }

        animation.entryCount = is.readShort();

        animation.entries = new short[animation.entryCount << 1];

        for ( int i = 0; i < animation.entries.length; i++ )
        {
            animation.entries[i] = is.readShort();
        }

        animation.layoutCount = is.readShort();

        animation.layoutBCount = is.readShort();

        animation.layoutA = new short[animation.layoutCount << 2];

        animation.layoutB = new short[animation.layoutBCount << 2];

        for ( int i = 0; i < animation.layoutA.length; i++ )
        {
            animation.layoutA[i] = is.readShort();
        }

        for ( int i = 0; i < animation.layoutB.length; i++ )
        {
            animation.layoutB[i] = is.readShort();
        }

        animation.boxCount = is.readShort();

        animation.boxBytes = new byte[animation.boxCount * 5];

        is.readFully( animation.boxBytes );

        animation.copyDefaultFrames();

        return animation;
    }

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

    public final void release()
    {
        packedPairs = null;
        frameTable = null;
        frameSizes = null;
        piecesInfo = null;
        primaryBitInfos = null;
        otherBitInfos = null;
        entries = null;
        layoutA = null;
        layoutB = null;
        boxBytes = null;
    }

}
