package app.synth;

import app.io.Sink;
import app.ports.InputPort;

/** Base class for units that write their input to a sink.
 */
public abstract class SynthesizedUnit extends SynthUnit {

    protected Sink target;
    /**
     * Subclasses create and add this port; it stays null here.
     */
    public InputPort input;

    /** Connect this audio output module to the sink that
     * receives its data.
     */
    public void setTarget(Sink target) {
        // With a null target, subclasses write nothing.
        this.target = target;
    }

}
