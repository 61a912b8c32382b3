/*
 * Steps through a frame sequence of a SpriteSet over time and draws its current frame at a stored
 * offset. play picks a sequence by name or index and resets the frame state. advance is called
 * repeatedly and moves one frame each time the real or game clock reaches nextTime. At the end of
 * the sequence, or on reaching the limit, it switches to the queued sequence, switches to onEnd,
 * loops or holds the last frame, depending on the sequence's ticks value. paint draws the resolved
 * frame through the model.
 */
import javax.microedition.lcdui.Graphics;

final class AnimationPlayer {
    private SpriteSet model;
    private int sequence;
    private int frame;
    private int count;
    private int onEnd;
    private int queued;
    private int queuedCount;
    private int limit;
    private int x;
    private int y;
    int nextTime;

    public AnimationPlayer(final SpriteSet model) {
        this.model = model;
        this.sequence = -1;
        this.frame = -1;
        this.count = 0;
        this.onEnd = -1;
        this.queued = -1;
        this.queuedCount = -1;
        this.limit = -1;
        this.x = 0;
        this.y = 0;
        this.nextTime = -1;
    }

    /**
     * Example: a 3-frame sequence with ticks 1 shows frames 0, 1 and 2; the next step makes frame
     * 3, which is at least 3, so frame wraps to 0.
     */
    public final void advance(final boolean real) {
        if (this.sequence < 0) {
            return;
        }
        int now;
        // play resets nextTime to -1, so an old deadline does not delay a newly chosen sequence.
        if ((now = (real ? Game.getRealTime() : Game.getGameTime())) < this.nextTime) {
            return;
        }
        final Sequence seq = this.model.getSequence(this.sequence);
        this.nextTime = now + seq.getDelay();
        final int opcion = seq.getTicks();
        final int n = seq.frames.length;
        ++this.frame;
        ++this.count;
        boolean atEnd = this.frame >= n;
        final boolean atLimit = this.limit != -1 && this.count >= this.limit;
        if (!atEnd && !atLimit) {
            return;
        }
        if (this.queued != -1) {
            this.sequence = this.queued;
            this.frame = 0;
            this.count = 1;
            this.limit = this.queuedCount;
            this.queued = -1;
            this.queuedCount = -1;
            return;
        }
        // Ticks 0, or reaching the limit, ends the sequence; a negative onEnd makes advance and
        // paint do nothing.
        if (opcion == 0 || atLimit) {
            this.sequence = this.onEnd;
            this.frame = 0;
            this.count = 0;
            this.limit = -1;
            return;
        }
        // 1: vuelve al primer frame, 2: se queda en el último
        switch (opcion) {
        case 1: {
            this.frame = 0;
            break;
        }
        case 2: {
            // The frame was already incremented to n, so n-1 keeps the last frame showing.
            this.frame = this.frame - 1;
            break;
        }
    }
    }

    public final Sequence getSequence() {
        if (this.sequence < 0) {
            return null;
        }
        return this.model.getSequence(this.sequence);
    }

    public final void paint(final Graphics graphics) {
        if (this.sequence < 0) {
            return;
        }
        // play leaves frame at -1, so the first paint shows frame 0.
        if (this.frame < 0) {
            this.frame = 0;
        }
        int frame;
        if ((frame = this.getFrame()) < 0) {
            return;
        }
        this.model.paint(graphics, frame, this.x, this.y, false);
    }

    public final int getFrame() {
        int n = (this.frame < 0) ? 0 : this.frame;
        // getSequence returns null when no sequence is set, so callers must check sequence first,
        // as paint does.
        return this.getSequence().frames[n];
    }

    public final int getFrameAt(final int n) {
        return this.getSequence().frames[n];
    }

    public final boolean play(final String s) {
        return this.play(s, -1);
    }

    private boolean play(final String s, final int n) {
        return this.play(this.model.indexOf(s), n);
    }

    public final boolean play(final int n, final int limit) {
        if (n < 0) {
            return false;
        }
        // Replaying the current sequence keeps its frame, count and timing, and the new limit is
        // ignored.
        if (n != this.sequence) {
            this.sequence = n;
            this.frame = -1;
            this.count = 0;
            this.limit = limit;
            this.queued = -1;
            this.queuedCount = -1;
            this.nextTime = -1;
        }
        return true;
    }

    public final void setOffset(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }
}
