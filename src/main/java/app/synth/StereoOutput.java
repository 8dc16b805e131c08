/*
 * Final stage that writes its two-channel input to a Sink, interleaving channel 0 and then channel
 * 1 for each frame.
 */
package app.synth;

import app.ports.InputPort;

import java.io.IOException;

/**
 * Final output.
 */
public class StereoOutput extends SynthesizedUnit {

    public StereoOutput() {
        addPort( input = new InputPort( 2, "Input" ) );
    }

    @Override
    public void process(int beginFrame, int endFrame ) {
        // Send buffer to host.
        double[] allChannels0 = input.getBuffer( 0 );
        double[] allChannels1 = input.getBuffer( 1 );
        // Without a target, nothing is written. An IOException prints the stack trace and abandons
        // the rest of the block.
        if( target != null ) {
            for( int f = beginFrame; f < endFrame; ++f ) {
                try {
                    target.write( allChannels0[f] );
                    target.write( allChannels1[f] );
                } catch( IOException e ) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

}
