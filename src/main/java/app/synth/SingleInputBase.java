package app.synth;

import app.ports.InputPort;
import app.ports.OutputPort;

/**
 * Base class for modules with single input and single output.
 */
public abstract class SingleInputBase extends SynthUnit implements OutputProvider {

    /**
     * This class is abstract, so subclasses must supply getOutput().
     */
    public InputPort input;
    public OutputPort output;

    public SingleInputBase() {
        addPort( input = new InputPort("Input") );
        addPort( output = new OutputPort("Output") );
    }
}
