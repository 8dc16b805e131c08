package app.synth;

import app.ports.ControlInputPort;
import app.ports.OutputPort;

/**
 * Base class for modules with a single control and an output.
 * The control can be connected to continuously varying
 * units.
 */
public abstract class ControlInputBase extends SynthUnit implements OutputProvider {

    public ControlInputPort input;
    public OutputPort output;

    public ControlInputBase() {
        // A control port is used so the value can follow a connected source rather than stay
        // fixed.
        addPort( input = new ControlInputPort("Input") );
        addPort( output = new OutputPort("Output") );
    }

    /** Source will change continuously for this input if it
     * is connected to an Envelope or other source.
     */
    public void connectSource(SynthUnit source) {
        // The whole source unit is passed; the port decides which data it reads.
        input.connect( source );
    }
}
