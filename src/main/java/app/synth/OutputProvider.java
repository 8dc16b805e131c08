package app.synth;

import app.ports.OutputPort;

/** Interface for a Unit that has a single output.
 */
public interface OutputProvider {
    /**
     * The single output port that other units connect to.
     */
    OutputPort getOutput();
}
