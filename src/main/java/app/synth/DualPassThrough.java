/*
 * Copies two mono inputs into the two channels of one output port, so channel 0 carries inputA and
 * channel 1 carries inputB. Each process call writes only frames from beginFrame up to, but not
 * including, endFrame.
 */
package app.synth;

import app.ports.InputPort;
import app.ports.OutputPort;

public class DualPassThrough extends SynthUnit {

    public InputPort inputA;
    public InputPort inputB;
    public OutputPort output;

    public DualPassThrough() {
        addPort( inputA = new InputPort("InputA") );
        addPort( inputB = new InputPort("InputB") );
        addPort( output = new OutputPort( 2, "OutputB") );
    }

    @Override
    public void process( int beginFrame, int endFrame ) {
        double[] input0 =  inputA.getBuffer();
        double[] input1 =  inputB.getBuffer();

        double[] output0 = output.getBuffer(0);
        double[] output1 = output.getBuffer(1);

        for( int i = beginFrame; i < endFrame; i++ ) {
            output0[i] = input0[i];
            output1[i] = input1[i];
        }
    }
}
