package app.synth;

import app.ports.InputPort;
import app.ports.OutputPort;

/** Base class for modules with two inputs and an output.*/
public abstract class DualInputBase extends SynthUnit {

    public InputPort inputA;
    public InputPort inputB;
    public OutputPort output;

    public DualInputBase() {
        // Ports are stored in this order, which is the order tick() visits them.
        addPort( inputA = new InputPort("InputA") );
        addPort( inputB = new InputPort("InputB") );
        addPort( output = new OutputPort("Output") );
    }

}
