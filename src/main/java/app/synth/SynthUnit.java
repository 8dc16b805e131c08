package app.synth;

import app.player.Player;
import app.ports.OutputPort;
import app.ports.Port;
import app.ports.Tickable;
import app.timing.Synthesizer;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Base class for any unit that can be added to a
 * synthesis engine.
 *
 */
public abstract class SynthUnit {

    /** Returns the unit itself. */
    public SynthUnit self() {
        return this;
    }

    /** Counter used to give each unit an id. */
    private static int instanceCounter;
    private final int id;

    /** References to each port. Ports are used to move
     * streams of numbers.
     */
    private final LinkedHashMap<String, Port> ports = new LinkedHashMap<String, Port>();

    protected Synthesizer synth;
    private long lastTime;
    private Circuit circuit;
    private boolean enabled = true;

    public SynthUnit() {
        // Ids follow construction order, starting at 0.
        id = instanceCounter++;
    }


    public void register() {
        // setSynthesizer() must be called before register().
        if( getSynthesizer() == null ) {
            throw new RuntimeException("This " + getClass().getName() + " was not add()ed to a Synthesizer."  );
        }
        getSynthesizer().addUnit( this );
    }

    /** Override for each unit to generate sound.
     * A block of frames will be generated between beginFrame
     * and endFrame.
     *
     * @param beginFrame  starting frame for a block of frames
     * @param endFrame    ending frame
     */
    public abstract void process(int beginFrame, int endFrame );

    /**
     * @return the engine
     */
    public Synthesizer getSynthesizer() {
        return synth;
    }

    /** This will return the topmost circuit containing this unit,
     * or itself if it is not in a circuit.
     */
    public SynthUnit getRoot() {
        SynthUnit top = this;
        // Follows each enclosing circuit outward until one has no parent.
        while( top.circuit != null ){
            top = top.circuit;
        }
        return top;
    }

    public Player getEngine() {
        return synth;
    }

    public void setSynthesizer(Synthesizer synthesizer) {
        // A unit belongs to at most one synthesizer; setting the same one again is allowed, while
        // any other value, null included, throws.
        if( (synth != null) && (synth != synthesizer) ) {
            throw new RuntimeException("Unit synthesisEngine already set.");
        }
        synth = synthesizer;
    }

    protected double sampleRatio( double targetRate ) {
        // Targets below the minimum rate give 1.0. Otherwise, at 44100 Hz a target of 11025 gives
        // 4.0.
        if( targetRate < synth.getMinRate() ) {
            return 1.0;
        } else {
            return getSampleRate()/targetRate;
        }
    }

    public int getBlockSize() {
        return synth.getBlockSize();
    }

    /** Add a port to this module.
     */
    public void addPort(Port port){
        port.setOwner(this);
        // Names are case-insensitive; a second port whose name differs only in case replaces the
        // first but keeps its position.
        ports.put(port.getName().toLowerCase(), port);
    }

    /** Add a port to this module. Caller provides the name for the port*/
    public void addPortNamed(Port port, String name){
        port.setName(name);
        addPort( port );
    }

    public Port getPort(String portName) {
        return ports.get(portName.toLowerCase());
    }

    /** Asks the synthesizer to refresh the root of this unit.
     */
    protected void refresh() {
        synth.refreshRoot( getRoot() );
    }

    /** Add two values, wrapping the result into the range -1 to +1.
     */
    protected double wrapAdd(double base, double toAdd ){
        double next = base + toAdd;
        // Only one wrap is applied: 0.8 + 0.5 gives -0.7. The result lies in [-1, 1) only when the
        // sum lies in [-3, 3).
        if( next >= 1.0 ){
            next -= 2.0;
        } else if( next < -1.0 ){
            next += 2.0;
        }
        return next;
    }

    /**
     * Fill all of the data in all of the output ports with zeros.
     */
    public void resetPorts() {
        Iterator<Port> iter = ports.values().iterator();
        while( iter.hasNext() ) {
            Port port = iter.next();
            if( port instanceof OutputPort ) {
                ((OutputPort) port).clear();
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void tick(long timeStamp, int beginFrame, int endFrame) {
        // A timestamp not greater than the last one is ignored, so each block is processed once
        // even when several units tick this one. lastTime starts at 0, so timestamp 0 is never
        // processed.
        if( enabled && (timeStamp > lastTime) ) {
            lastTime = timeStamp;
            Iterator<Port> iter = ports.values().iterator();
            while( iter.hasNext() ) {
                Port port = iter.next();
                // Ports tick before process(), so their buffers are ready for this block.
                if( port instanceof Tickable ) {
                    ((Tickable) port).tick( timeStamp, beginFrame, endFrame);
                }
            }
            // Handle our own data.
            process( beginFrame, endFrame );
        }
    }

    public double getSampleRate() {
        return synth.getSampleRate();
    }

    /**
     * @param circuit the circuit to set
     */
    public void setCircuit(Circuit circuit) {
        // To move a unit, clear its circuit with null first.
        if( this.circuit != null && circuit != null ) {
            throw new RuntimeException("Unit is already in a circuit.");
        }
        this.circuit = circuit;
    }

    /**
     * True if this will process incoming ticks. Defaults to true.
     * If you disable it, incoming ticks are ignored and the
     * output ports are cleared.
     */
    public void setEnabled(boolean e) {
        this.enabled = e;
        // If we are disabled then clear output ports.
        if( e == false ){
            resetPorts();
        }
    }

    /**
     * @return the circuit
     */
    public Circuit getCircuit() {
        return circuit;
    }


}
