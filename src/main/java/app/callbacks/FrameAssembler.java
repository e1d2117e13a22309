package app.callbacks;

import app.radar.model.SweepDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects individual {@link SweepDefinition} frames received from the device until
 * the entire sweep has been observed.
 */
public class FrameAssembler {
    /**
     * The bit masks are ints, so frameCount must stay below 32; at 32 the shift wraps and the
     * complete mask becomes zero.
     */
    public final int frameCount;
    public final SweepDefinition[] frames;
    public int receivedMask;
    public int completeMask;

    /**
     * Creates a frame assembler expecting {@code frameCount} frames.
     *
     * @param frameCount total number of frames in a sweep
     */
    public FrameAssembler(int frameCount) {
        this.frameCount = frameCount;
        frames = new SweepDefinition[frameCount];
        // With frameCount 3 the complete mask is 0b111.
        completeMask = (1 << frameCount) - 1;
    }

    /**
     * Adds a frame to the assembler.
     *
     * @param slot received frame
     * @return list of frames if all frames were collected; otherwise {@code null}
     */
    public List addFrame(SweepDefinition slot) {
        int index = slot.getIndex();
        // Out-of-range indexes are ignored instead of thrown, so stray frames cannot break
        // assembly.
        if (index < 0 || index >= frames.length) {
            return null;
        }
        frames[index] = slot;
        // A repeated frame replaces the earlier one and leaves the mask unchanged.
        receivedMask |= (1 << index);
        if (receivedMask == completeMask) {
            List result = new ArrayList();
            // Frames stay in index order, and the mask is not cleared, so each later frame returns
            // the full set again.
            for (SweepDefinition frame : frames) {
                result.add(frame);
            }
            return result;
        }
        return null;
    }
}
