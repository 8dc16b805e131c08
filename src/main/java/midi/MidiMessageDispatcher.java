/*
 * Parses one MIDI channel message from a byte range and calls a per-type method. Subclasses
 * override those methods, because most defaults here throw a NullPointerException via throw null,
 * while polyPressure and sendDataEntry do nothing. Control changes 98 to 101 build a per-channel
 * parameter number, and CC 6 and 38 each report it with the data value through applyPending.
 */
package midi;

public class MidiMessageDispatcher {

    /**
     * Per channel, bits 0-13 hold the parameter number and msbFlag marks it as NRPN.
     */
    private int[] msbValues = new int[16];
    private int[] lsbValues = new int[16];
    private int msbFlag = 0x4000;
    private int valueMask = 0x3FFF;

    private void checkLength(int minLength, int length) {
        if (length < minLength) {
            throw new IllegalArgumentException("Expected message of at least " + minLength + " bytes but got " + length + " bytes.");
        }
    }

    // Hands the collected (N)RPN parameter and data value on, depending on the flag set by CC 98/99
    private void applyPending(int channel) {
        // An RPN number, which has the flag clear, goes to onControlValue as stored; an NRPN
        // number is passed on with the flag masked off.
        int rawMsb = msbValues[channel];
        if ((msbFlag & rawMsb) == 0) {
            onControlValue(channel, rawMsb, lsbValues[channel]);
        } else {
            sendDataEntry(channel, rawMsb & valueMask, lsbValues[channel]);
        }
    }

    public void channelPressure(int channel, int pressure) {
        throw null;
    }

    public void controlOther(int channel, int id, int value) {
        throw null;
    }

    public void sendDataEntry(int msbData, int type, int lsbData) {
    }

    public void noteOff(int channel, int note, int velocity) {
        throw null;
    }

    public void noteOn(int channel, int note, int velocity) {
        throw null;
    }

    public void processMessage(byte[] bytes, int offset, int length) {
        checkLength(1, length);

        byte firstByte = bytes[offset];
        // High nibble is the type and low nibble the channel, e.g. 0x93 is a note-on on channel 3.
        // Unlisted types such as 0xF0 are ignored.
        int typeNibble = firstByte & 0xF0;
        int channel = firstByte & 0xF;

        switch (typeNibble) {
            case 0x90: {
                checkLength(3, length);

                byte velocity = bytes[offset + 2];
                // A note-on with velocity 0 is delivered as a note-off.
                if (velocity == 0) {
                    noteOff(channel, bytes[offset + 1], velocity);
                } else {
                    noteOn(channel, bytes[offset + 1], velocity);
                }
                break;
            }
            case 0x80: {
                checkLength(3, length);

                noteOff(channel, bytes[offset + 1], bytes[offset + 2]);
                break;
            }
            case 0xA0: {
                checkLength(3, length);

                polyPressure(channel, bytes[offset + 1], bytes[offset + 2]);
                break;
            }
            case 0xD0: {
                checkLength(2, length);

                channelPressure(channel, bytes[offset + 1]);
                break;
            }
            case 0xB0: {
                checkLength(3, length);

                controlChange(channel, bytes[offset + 1], bytes[offset + 2]);
                break;
            }
            case 0xC0: {
                checkLength(2, length);

                programChange(channel, bytes[offset + 1]);
                break;
            }
            case 0xE0: {
                checkLength(3, length);

                // Data bytes arrive LSB first: 0x00 then 0x40 give 8192, the centre.
                pitchBend(channel, (bytes[offset + 2] << 7) +
                        bytes[offset + 1]);
                break;
            }
        }
    }

    public void pitchBend(int channel, int value) {
        throw null;
    }

    public void polyPressure(int channel, int note, int pressure) {
    }

    public void programChange(int channel, int program) {
        throw null;
    }

    public void controlChange(int channel, int id, int value) {
        switch (id) {
            case 0x62: {
                // CC 98 replaces the low 7 bits and sets the NRPN flag.
                msbValues[channel] = (msbValues[channel] & ~0x7F) | msbFlag | value;
                break;
            }
            case 0x63: {
                // CC 99 sets the flag and the high bits, clearing the low ones.
                msbValues[channel] = msbFlag | (value << 7);
                break;
            }
            case 0x64: {
                // CC 100 replaces the low 7 bits and leaves the rest, flag included.
                msbValues[channel] = (msbValues[channel] & ~0x7F) | value;
                break;
            }
            case 0x65: {
                // CC 101 sets the high bits and clears both the low bits and the flag.
                msbValues[channel] = value << 7;
                break;
            }
            case 0x06: {
                // Resets the fine part and reports at once; a following CC 38 reports again.
                lsbValues[channel] = value << 7;
                applyPending(channel);
                break;
            }
            case 0x26: {
                lsbValues[channel] = (lsbValues[channel] & ~0x7F) | value;
                applyPending(channel);
                break;
            }
            default: {
                controlOther(channel, id, value);
                break;
            }
        }
    }

    public void onControlValue(int channel, int msb, int lsb) {
        throw null;
    }


}
