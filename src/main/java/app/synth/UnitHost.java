/*
 * Contract for a unit with one output that can be given a note, an envelope and a curve.
 */
package app.synth;

import app.envelope.Envelope;

public interface UnitHost extends OutputProvider {
    SynthUnit self();

    void setNote(int note);
    void setEnvelope(Envelope envelope);
    void setCurve(double v0, double duration, Envelope envelope);
}
