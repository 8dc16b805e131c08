/*
 * Turns raw MIDI bytes into synthesizer calls. processBytes hands them to the inherited parser,
 * whose callbacks are overridden here to scale 7-bit values to doubles. Poly pressure and NRPN
 * data entry keep the dispatcher's empty defaults and are dropped.
 */
package midi;

import synth.Synthesizer;

public class MidiEventForwarder extends MidiMessageDispatcher {

    private Synthesizer synthesizer;

    public MidiEventForwarder(Synthesizer synthesizer) {
        this.synthesizer = synthesizer;
    }


    @Override
    public void channelPressure(int channel, int pressure) {
        // Multiplying by 1/127 maps 0..127 onto 0.0..1.0.
        synthesizer.setChannelPressure(channel, pressure * 0.007874015748031496);
    }

    @Override
    public void controlOther(int channel, int controllerId, int value) {
        double doubleVal = value * 0.007874015748031496;
        // Handles only modulation (1), volume (7), pan (10) and brightness (74); other controllers
        // are ignored. Pan maps 0 to -1.0 and 127 to 1.0.
        switch (controllerId) {
            case 1:
                synthesizer.setModulation(channel, doubleVal * 0.1);
                break;
            case 74:
                synthesizer.setBrightness(channel, doubleVal);
                break;
            case 10:
                synthesizer.setPan(channel, doubleVal * 2.0 - 1.0);
                break;
            case 7:
                synthesizer.setVolume(channel, doubleVal);
                break;
        }
    }

    @Override
    public void noteOff(int channel, int note, int velocity) {
        synthesizer.noteOff(channel, note, velocity);
    }

    @Override
    public void noteOn(int channel, int note, int velocity) {
        synthesizer.noteOn(channel, note, velocity);
    }

    @Override
    public void pitchBend(int channel, int value) {
        // The 14-bit value is centred: 0 gives -1.0, 8192 gives 0, and 16383 gives about 0.99988.
        synthesizer.setPitchBend(channel, (value - 8192) * 0.0001220703125);
    }

    @Override
    public void programChange(int channel, int value) {
        synthesizer.programChange(channel, value);
    }

    @Override
    public void onControlValue(int channel, int msb, int lsb) {
        switch (msb) {
            case 0x00: {
                // For RPN 0 the upper data byte is whole semitones and the lower byte hundredths,
                // so data 2 and 50 give 306 and a range of 2.5.
                synthesizer.setPitchBendRange(channel, (lsb >> 7) + (lsb & 0x7F) * 0.01);
                break;
            }
        }
    }

    public void processBytes(byte[] in, int offset, int end) {
        processMessage(in, offset, end);
    }

}
