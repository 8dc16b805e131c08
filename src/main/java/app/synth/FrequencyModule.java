/*
 * Extends the single-input, single-output unit with a Frequency input whose range is set by
 * setRange(40.0, 400.0, 6000.0).
 */
package app.synth;

import app.ports.InputPort;

public abstract class FrequencyModule extends SingleInputBase {
    public InputPort frequency;

    public FrequencyModule() {
        super();
        addPort( frequency = new InputPort("Frequency") );
        frequency.setRange(40.0, 400.0, 6000.0);
    }
}
