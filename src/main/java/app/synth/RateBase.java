package app.synth;

import app.ports.InputPort;

/** Base class for modules that play at a rate specified by the input.*/
public abstract class RateBase extends SynthModule {
    public InputPort rate;

    public RateBase() {
        super();
        // Added after the SynthModule ports, since super() runs first.
        addPort(rate = new InputPort("Rate",1.0));
    }
}
