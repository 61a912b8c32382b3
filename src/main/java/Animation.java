/*
 * Plays frame sequences from a SpriteSet. An instance built from a SpriteSet is a player: it
 * tracks the selected sequence, its current frame and its screen position. An instance built from
 * a name holds one sequence's data, meaning frame numbers, labels, frame time and loop mode, as
 * read by SpriteSet.load. On the player, selectSequence or playSequence picks a sequence, advance
 * steps through its frames on a time deadline, and paint has the SpriteSet draw the current frame
 * at x, y. Select a sequence before calling frameAt or currentFrame, because with none selected
 * currentSequence returns null.
 */
import javax.microedition.lcdui.Graphics;

final class Animation
{
    private int frameIndex;
    private SpriteSet spriteSet;
    /**
     * Counts frame steps since the sequence was selected; advance compares it with maxLoops.
     */
    private int frameTicks;
    private String name;
    private int sequenceIndex;
    private int maxLoops;
    private int endSequence;
    private int pendingSequence;
    private int pendingLoops;
    private int x;
    private int y;
    public int[] frames;
    public String[] frameLabels;
    /**
     * In a sequence this is the time per frame. In a player it is the game time at which advance
     * next steps, and -1 makes the first advance step at once.
     */
    int frameDuration;

    public int frameAt(int num)
    {
        return this.currentSequence().frames[num];
    }

    public boolean playSequence(String sequenceName)
    {
        return this.selectSequence(this.spriteSet.indexOf(sequenceName), -1);
    }

    public Animation currentSequence()
    {
        Animation rc = null;

        if (this.sequenceIndex >= 0)
        {
            rc = this.spriteSet.getSequence(this.sequenceIndex);
        }

        return rc;
    }

    public int getY()
    {
        return this.y;
    }

    public int getX()
    {
        return this.x;
    }

    public void paint(Graphics gr)
    {
        if (this.sequenceIndex >= 0)
        {
            if (this.frameIndex < 0)
            this.frameIndex = 0;

            int curFrameNum = this.currentFrame();

            if (curFrameNum >= 0)
            {
                this.spriteSet.paint(gr, curFrameNum, this.x, this.y, false);
            }
        }

    }

    public int currentFrame()
    {
        int rc;

        // A negative index, as right after selectSequence, reads the first frame.
        if (this.frameIndex < 0)
        {
            rc = 0;
        }
        else
        {
            rc = this.frameIndex;
        }

        return this.currentSequence().frames[rc];
    }

    public void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public Animation(SpriteSet spr)
    {
        this.spriteSet = spr;
        this.sequenceIndex = -1;
        this.frameIndex = -1;
        this.endSequence = -1;
        this.pendingSequence = -1;
        this.pendingLoops = -1;
        this.maxLoops = -1;
        this.frameDuration = -1;
    }

    public Animation(String name)
    {
        this.name = name;
        this.frameDuration = 100;
    }

    public final void setFrameDuration(int duration)
    {
        this.frameDuration = duration;
    }

    public final void setMaxLoops(int val)
    {
        this.maxLoops = val;
    }

    public final String getName()
    {
        return this.name;
    }

    /**
     * Returns false only for a negative ID, such as indexOf's -1 for an unknown name. Picking the
     * sequence already playing returns true without restarting it.
     */
    public boolean selectSequence(int animID, int loopCount)
    {
        boolean rc = false;

        if (animID >= 0)
        {
            if (animID != this.sequenceIndex)
            {
                this.sequenceIndex = animID;
                // Set to -1 so the first advance, which fires at once because frameDuration is -1,
                // moves to frame 0.
                this.frameIndex = -1;
                this.frameTicks = 0;
                this.maxLoops = loopCount;
                this.pendingSequence = -1;
                this.pendingLoops = -1;
                this.frameDuration = -1;
            }
            rc = true;
        }

        return rc;
    }

    public void advance(boolean fastTime)
    {
        if (this.sequenceIndex >= 0)
        {
            int dur;

            if (!fastTime)
            {
                dur = GameCore.getGameTime();
            }
            else
            {
                dur = GameCore.elapsedMillis();
            }

            if (dur >= this.frameDuration)
            {
                Animation set = this.spriteSet.getSequence(this.sequenceIndex);
                this.frameDuration = set.frameDuration + dur;
                // 0: switch to the end sequence, 1: restart, 2: hold the last frame
                int loopMode = set.maxLoops;
                int frameCount = set.frames.length;
                boolean pastEnd;
                boolean loopsDone;

                this.frameIndex++;
                this.frameTicks++;

                if (this.frameIndex >= frameCount) {pastEnd = true;}
                else {pastEnd = false;}

                // loopsDone counts frame steps, not passes: with maxLoops 6 and 4 frames, the
                // sequence ends on its sixth step.
                if (this.maxLoops != -1 && this.frameTicks >= this.maxLoops) {loopsDone = true;}
                else {loopsDone = false;}

                if (!pastEnd && !loopsDone) {}
                else if (this.pendingSequence != -1)
                {
                    this.sequenceIndex = this.pendingSequence;
                    this.frameIndex = 0;
                    this.frameTicks = 1;
                    this.maxLoops = this.pendingLoops;
                    this.pendingSequence = -1;
                    this.pendingLoops = -1;
                }
                else if (loopMode != 0 && !loopsDone)
                {
                    switch (loopMode)
                    {
                        case 1:
                        {
                            loopMode = 0;
                            this.frameIndex = loopMode;
                            break;
                        }
                        case 2:
                        {
                            loopMode = this.frameIndex - 1;
                            this.frameIndex = loopMode;
                        }
                    }
                }
                else
                {
                    // Loop mode 0 or a used-up step limit moves to endSequence. When that is -1,
                    // paint and advance then do nothing.
                    this.sequenceIndex = this.endSequence;
                    this.frameIndex = 0;
                    this.frameTicks = 0;
                    this.maxLoops = -1;
                }
            }
        }

    }
}
