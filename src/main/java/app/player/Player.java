/*
 * Contract for a playback engine: setListener registers a SynthUnit, prepare takes an
 * AccountManager and a PlaybackEvent, and the other methods control and query playback.
 */
package app.player;

import app.synth.SynthUnit;

import playback.AccountManager;
import playback.PlaybackEvent;

public abstract interface Player
{
	public abstract void setListener(SynthUnit listener);
	
	public abstract boolean isPlaying();
	
	public abstract void seekTo(double position)
	  throws InterruptedException;
	
	public abstract void prepare(AccountManager manager, PlaybackEvent event);
	
	public abstract AccountManager getState();
	
	public abstract void setMuted(boolean muted);
	
	public abstract void start();
	
	public abstract void stop();
}
