/*
 * Plays one queued animation effect from the shared GameWorld.animations table. Each draw call
 * whose delay matches the effect's timer advances the two-slot frame cursor, draws the current
 * frame and counts down loops until the effect reports it is done.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect {
    /**
     * Frame cursor passed to Animation.advance; slot 0 is the frame index drawn, and both slots at
     * zero count as a finished cycle.
     */
    public short[] frames;
    public short frameType;
    public short frameIndex;
    public int posX;
    public int posY;
    public boolean mirrored;
    public int timer;
    public int offsetX;
    public int offsetY;
    public int loopCount;

    public Effect(short type, short index, int posX, int posY, int offX, int offY, boolean mirror, int loops, int timer) {
        frames = new short[2];
        frameType = 0;
        frameIndex = 0;
        this.posX = -100;
        this.posY = -100;
        this.timer = 0;
        offsetX = 0;
        offsetY = 0;
        frameType = type;
        frameIndex = index;
        reset();
        this.posX = posX;
        this.posY = posY;
        offsetX = offX;
        offsetY = offY;
        mirrored = mirror;
        loopCount = loops;
        this.timer = timer;
    }

    public final boolean draw(Graphics g, int camX, int camY, int delay) {
        boolean finished = false;
        // Only effects whose timer equals the caller's delay are advanced and drawn, so a caller
        // paints one timer group per pass.
        if (timer == delay) {
            advanceFrame();
            Animation anim = null;
            try {
                anim = GameWorld.animations[frameType];
                // Mirrored effects sit at their own world position minus the global camera; others
                // follow the passed anchor plus their offset.
                if (mirrored) {
                    anim.drawPieces(g, frameIndex, frames[0], posX - GameWorld.cameraX, posY - GameWorld.cameraY, false);
                } else {
                    anim.drawPieces(g, frameIndex, frames[0], camX + offsetX, camY + offsetY, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A cycle ends when the cursor wraps to zero. With loopCount 2 the effect reports
            // finished on the second wrap, while a start of 0 goes negative and never reaches
            // zero.
            if (isFinished()) {
                loopCount--;
                if (loopCount == 0) {
                    finished = true;
                }
            }
        }
        return finished;
    }

    public final void reset() {
        clearFrames();
    }

    public final void clearFrames() {
        frames[1] = frames[0] = 0;
    }

    public final boolean isFinished() {
        if (frames[0] == 0 && frames[1] == 0) {
            return true;
        }
        return false;
    }

    public final void advanceFrame() {
        Animation anim = GameWorld.animations[frameType];
        anim.advance(frameIndex, frames);
    }

    public final void setup(short type, short index, int posX, int posY, boolean mirror, int loops) {
        frameType = type;
        frameIndex = index;
        reset();
        this.posX = posX;
        this.posY = posY;
        mirrored = mirror;
        loopCount = loops;
    }

}
