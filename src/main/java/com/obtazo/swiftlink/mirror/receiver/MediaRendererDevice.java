/*
 * Builds a UPnP MediaRenderer root device with AVTransport, ConnectionManager and RenderingControl
 * services, declares each service's state variables and actions, and binds every action to one of
 * the inner ActionHandler classes. When a request arrives, a handler parses its string input
 * arguments from an Attributes map into Java types and forwards the call to one of three callback
 * interfaces held in public fields. It then turns whatever the callback stored in ValueHolder
 * objects back into name/value output pairs. A null callback field makes the handler throw an
 * ActionException with code 501. The setter methods push new values into state variables of the
 * built services, and startServer, stopServer and networkUpdated share a synchronized started flag
 * that controls the underlying device's lifecycle.
 */
package com.obtazo.swiftlink.mirror.receiver;

import android.content.pm.PackageManager;
import android.os.Build;

import app.media.Logger2;
import app.media.LoggerProvider;
import upnp.Action;
import upnp.ActionException;
import upnp.ActionHandler;
import upnp.Argument;
import upnp.Direction;
import upnp.StateVariable;
import upnp.UpnpDevice;
import upnp.UpnpService;
import app.download.schedule.ValueHolder;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;

import org.apache.http.message.BasicNameValuePair;

/**
 * One instance owns one rootDevice. The three callback fields can be assigned after construction,
 * because every handler reads its field when a request is handled, not when the action is
 * registered.
 */
public class MediaRendererDevice {

	/**
	 * Used only by the constructor, to log the device model, Android release and the app version
	 * values read from the package manager.
	 */
	private static final Logger2 logger = LoggerProvider.getLogger();

	/**
	 * Callbacks for the AVTransport actions. Query methods receive freshly created, empty
	 * ValueHolder objects and must store a value in each one: the handlers call toString() on the
	 * Long and Integer values, so an unset numeric holder ends in a NullPointerException. Every
	 * command method except setPlayMode also receives the errorHandlerAddress the handler was
	 * given.
	 */
	public interface AVTransportHandler {

		/**
		 * All three results are Strings and go into the CurrentTransportState,
		 * CurrentTransportStatus and CurrentSpeed outputs unchanged, so any formatting must be
		 * done here.
		 */
		void getTransportInfo(long instanceId, ValueHolder<String> currentTransportState, ValueHolder<String> currentTransportStatus, ValueHolder<String> currentSpeed);

		/**
		 * track is a Long and relCount and absCount are Integers, each printed with toString();
		 * for example a track of 3 becomes "3". The four time and metadata strings are sent
		 * exactly as the implementation formats them.
		 */
		void getPositionInfo(long instanceId, ValueHolder<Long> track, ValueHolder<String> trackDuration, ValueHolder<String> trackMetaData, ValueHolder<String> trackUri,
				ValueHolder<String> relTime, ValueHolder<String> absTime, ValueHolder<Integer> relCount, ValueHolder<Integer> absCount);

		/**
		 * Fills the nine GetMediaInfo outputs. Only nrTracks is numeric and printed with
		 * toString(); the other eight are passed through as the implementation stores them.
		 */
		void getMediaInfo(long instanceId, ValueHolder<Long> nrTracks, ValueHolder<String> mediaDuration, ValueHolder<String> currentUri, ValueHolder<String> currentUriMetaData,
				ValueHolder<String> nextUri, ValueHolder<String> nextUriMetaData, ValueHolder<String> playMedium, ValueHolder<String> recordMedium, ValueHolder<String> writeStatus);

		/**
		 * The single String becomes the Actions output of GetCurrentTransportActions without
		 * further processing.
		 */
		void getCurrentTransportActions(long instanceId, ValueHolder<String> actions);

		/**
		 * The three strings map one to one onto the PlayMedia, RecMedia and RecQualityModes
		 * outputs.
		 */
		void getDeviceCapabilities(long instanceId, ValueHolder<String> playMedia, ValueHolder<String> recMedia, ValueHolder<String> recQualityModes);

		/**
		 * playMode becomes the PlayMode output and recQualityMode becomes RecQualityMode.
		 */
		void getTransportSettings(long instanceId, ValueHolder<String> playMode, ValueHolder<String> recQualityMode);

		void next(long instanceId, String errorHandlerAddress);

		void previous(long instanceId, String errorHandlerAddress);

		void pause(long instanceId, String errorHandlerAddress);

		/**
		 * The only AVTransport command with a result: patentResponse becomes the PatentResponse
		 * output after the call returns.
		 */
		void patentActivation(long instanceId, String patentRequest, ValueHolder<String> patentResponse, String errorHandlerAddress);

		/**
		 * speed is the raw Speed argument string and is not parsed into a number before it arrives
		 * here.
		 */
		void play(long instanceId, String speed, String errorHandlerAddress);

		/**
		 * unit and target are both raw strings; the unit argument is declared against the
		 * A_ARG_TYPE_SeekMode variable, whose allowed values list seek modes such as ABS_TIME and
		 * REL_TIME.
		 */
		void seek(long instanceId, String unit, String target, String errorHandlerAddress);

		/**
		 * Unlike the other AVTransport commands, this one is not given the errorHandlerAddress.
		 */
		void setPlayMode(long instanceId, String newPlayMode);

		/**
		 * uriMetaData is null when the request carries no CurrentURIMetaData argument, because
		 * Attributes.getValue returns null for a missing key.
		 */
		void setAVTransportURI(long instanceId, String uri, String uriMetaData, String errorHandlerAddress);

		void stop(long instanceId, String errorHandlerAddress);
	}

	/**
	 * Callbacks for the RenderingControl actions. ui2 quantities such as brightness and the colour
	 * gains use char, Java's unsigned 16-bit type, so 0 to 65535 fit without a sign; i2 quantities
	 * (both keystones and VolumeDB) use short. The audio methods also take the Channel argument
	 * string unchanged.
	 */
	public interface RenderingControlHandler {

		void getBlueVideoBlackLevel(long instanceId, ValueHolder<Character> blueVideoBlackLevel);

		void getBlueVideoGain(long instanceId, ValueHolder<Character> blueVideoGain);

		void getBrightness(long instanceId, ValueHolder<Character> brightness);

		void getColorTemperature(long instanceId, ValueHolder<Character> colorTemperature);

		void getContrast(long instanceId, ValueHolder<Character> contrast);

		void getGreenVideoBlackLevel(long instanceId, ValueHolder<Character> greenVideoBlackLevel);

		void getGreenVideoGain(long instanceId, ValueHolder<Character> greenVideoGain);

		void getHorizontalKeystone(long instanceId, ValueHolder<Short> horizontalKeystone);

		void getLoudness(long instanceId, String channel, ValueHolder<Boolean> loudness);

		void getMute(long instanceId, String channel, ValueHolder<Boolean> mute);

		void getRedVideoBlackLevel(long instanceId, ValueHolder<Character> redVideoBlackLevel);

		void getRedVideoGain(long instanceId, ValueHolder<Character> redVideoGain);

		void getSharpness(long instanceId, ValueHolder<Character> sharpness);

		void getVerticalKeystone(long instanceId, ValueHolder<Short> verticalKeystone);

		/**
		 * Stored as a char; the handler prints it with an int cast, so a stored value of 50 is
		 * reported as "50".
		 */
		void getVolume(long instanceId, String channel, ValueHolder<Character> volume);

		void getVolumeDB(long instanceId, String channel, ValueHolder<Short> volumeDB);

		/**
		 * Both holders must be filled; they become the MinValue and MaxValue outputs, in that
		 * order.
		 */
		void getVolumeDBRange(long instanceId, String channel, ValueHolder<Short> minValue, ValueHolder<Short> maxValue);

		void listPresets(long instanceId, ValueHolder<String> presetNameList);

		/**
		 * presetName is passed as received; the A_ARG_TYPE_PresetName allowed values declared in
		 * the constructor are not compared against it here.
		 */
		void selectPreset(long instanceId, String presetName);

		void setBlueVideoBlackLevel(long instanceId, char blueVideoBlackLevel);

		void setBlueVideoGain(long instanceId, char blueVideoGain);

		void setBrightness(long instanceId, char brightness);

		void setColorTemperature(long instanceId, char colorTemperature);

		void setContrast(long instanceId, char contrast);

		void setGreenVideoBlackLevel(long instanceId, char greenVideoBlackLevel);

		void setGreenVideoGain(long instanceId, char greenVideoGain);

		void setHorizontalKeystone(long instanceId, short horizontalKeystone);

		void setLoudness(long instanceId, String channel, boolean loudness);

		void setMute(long instanceId, String channel, boolean mute);

		void setRedVideoBlackLevel(long instanceId, char redVideoBlackLevel);

		void setRedVideoGain(long instanceId, char redVideoGain);

		void setSharpness(long instanceId, char sharpness);

		void setVerticalKeystone(long instanceId, short verticalKeystone);

		/**
		 * Takes an int rather than char, so the DesiredVolume value reaches the implementation
		 * without the 16-bit narrowing the other ui2 setters apply; "150" arrives as 150.
		 */
		void setVolume(long instanceId, String channel, int volume);

		/**
		 * The value comes from the DesiredVolume argument, parsed with Short.valueOf.
		 */
		void setVolumeDB(long instanceId, String channel, short volumeDB);
	}

	/**
	 * Callbacks for the ConnectionManager actions. Unlike the other two interfaces, these methods
	 * take no instance ID.
	 */
	public interface ConnectionManagerHandler {

		void getCurrentConnectionIDs(ValueHolder<String> connectionIDs);

		void getProtocolInfo(ValueHolder<String> source, ValueHolder<String> sink);

		/**
		 * rcsId, avTransportId and peerConnectionId are Integers printed with toString(), so all
		 * three must be set; the four String holders are passed through as they are.
		 */
		void getConnectionInfo(int connectionID, ValueHolder<Integer> rcsId, ValueHolder<Integer> avTransportId,
				ValueHolder<String> protocolInfo, ValueHolder<String> peerConnectionManager, ValueHolder<Integer> peerConnectionId,
				ValueHolder<String> direction, ValueHolder<String> status);
	}

	/**
	 * Serves GetCurrentConnectionIDs, which has no input arguments; the callback's single string
	 * becomes the ConnectionIDs output.
	 */
	private class GetCurrentConnectionIDsHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (connectionManagerHandler != null) {
				ValueHolder<String> connectionIDs = new ValueHolder<String>();
				connectionManagerHandler.getCurrentConnectionIDs(connectionIDs);
				outputs.add(new BasicNameValuePair("ConnectionIDs", connectionIDs.value));
			}
			else {
				// Error code 501 with text naming the action; outputs is left untouched. Every
				// handler below uses the same failure path when its callback field is null.
				throw new ActionException(501, "GetCurrentConnectionIDs Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetCurrentConnectionInfo: one integer input and seven outputs, added in the same
	 * order and with the same names as the out arguments declared for this action in the
	 * constructor.
	 */
	private class GetCurrentConnectionInfoHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (connectionManagerHandler != null) {
				// Attributes looks names up case-insensitively, so "connectionid" also matches. A
				// missing argument yields null, and Integer.valueOf(null) throws a
				// NumberFormatException, not an ActionException, as does any text outside the int
				// range.
				int connectionID = Integer.valueOf(arguments.getValue("ConnectionID"));
				ValueHolder<Integer> rcsId = new ValueHolder<Integer>();
				ValueHolder<Integer> avTransportId = new ValueHolder<Integer>();
				ValueHolder<String> protocolInfo = new ValueHolder<String>();
				ValueHolder<String> peerConnectionManager = new ValueHolder<String>();
				ValueHolder<Integer> peerConnectionId = new ValueHolder<Integer>();
				ValueHolder<String> direction = new ValueHolder<String>();
				ValueHolder<String> status = new ValueHolder<String>();
				connectionManagerHandler.getConnectionInfo(connectionID, rcsId, avTransportId, 
					protocolInfo, peerConnectionManager, peerConnectionId, direction, status);
				// The Integer holders are printed with toString(); for example an rcsId of 0
				// becomes "0". The String holders that follow are added as they are.
				outputs.add(new BasicNameValuePair("RcsID", rcsId.value.toString()));
				outputs.add(new BasicNameValuePair("AVTransportID", avTransportId.value.toString()));
				outputs.add(new BasicNameValuePair("ProtocolInfo", protocolInfo.value));
				outputs.add(new BasicNameValuePair("PeerConnectionManager", peerConnectionManager.value));
				outputs.add(new BasicNameValuePair("PeerConnectionID", peerConnectionId.value.toString()));
				outputs.add(new BasicNameValuePair("Direction", direction.value));
				outputs.add(new BasicNameValuePair("Status", status.value));
			}
			else {
				throw new ActionException(501, "GetCurrentConnectionInfo Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetProtocolInfo, which has no inputs; it adds Source first and Sink second, matching
	 * the declared out arguments.
	 */
	private class GetProtocolInfoHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (connectionManagerHandler != null) {
				ValueHolder<String> source = new ValueHolder<String>();
				ValueHolder<String> sink = new ValueHolder<String>();
				connectionManagerHandler.getProtocolInfo(source, sink);
				outputs.add(new BasicNameValuePair("Source", source.value));
				outputs.add(new BasicNameValuePair("Sink", sink.value));
			}
			else {
				throw new ActionException(501, "GetProtocolInfo Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetBlueVideoBlackLevel: parse the instance ID, ask the callback, print the char
	 * result as a decimal number.
	 */
	private class GetBlueVideoBlackLevelHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				// InstanceID is declared as ui4, so its largest value 4294967295 needs a long;
				// Long.valueOf parses it and auto-unboxing yields the primitive.
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				ValueHolder<Character> blueVideoBlackLevel = new ValueHolder<Character>();
				renderingControlHandler.getBlueVideoBlackLevel(instanceId, blueVideoBlackLevel);
				// The int cast is what makes the output a number: a char holding 50 prints as
				// "50", whereas String.valueOf on the char itself would give "2".
				outputs.add(new BasicNameValuePair("CurrentBlueVideoBlackLevel", String.valueOf((int)blueVideoBlackLevel.value.charValue())));
			}
			else {
				throw new ActionException(501, "GetBlueVideoBlackLevel Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetBlueVideoGain the same way as the black-level getter above; the declared
	 * BlueVideoGain range is 0 to 100 in steps of 1.
	 */
	private class GetBlueVideoGainHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				ValueHolder<Character> blueVideoGain = new ValueHolder<Character>();
				renderingControlHandler.getBlueVideoGain(instanceId, blueVideoGain);
				// The (int) cast again turns the unsigned char into its decimal text rather than a
				// character.
				outputs.add(new BasicNameValuePair("CurrentBlueVideoGain", String.valueOf((int)blueVideoGain.value.charValue())));
			}
			else {
				throw new ActionException(501, "GetBlueVideoGain Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetBrightness. The declared range is 0 to 100, and the value is printed as received
	 * from the callback, without being compared to that range here.
	 */
	private class GetBrightnessHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				ValueHolder<Character> brightness = new ValueHolder<Character>();
				renderingControlHandler.getBrightness(instanceId, brightness);
				outputs.add(new BasicNameValuePair("CurrentBrightness", String.valueOf((int)brightness.value.charValue())));
			}
			else {
				throw new ActionException(501, "GetBrightness Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetColorTemperature, whose declared range 0 to 65535 spans the whole char type; 6500
	 * is printed as "6500".
	 */
	private class GetColorTemperatureHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				ValueHolder<Character> colorTemperature = new ValueHolder<Character>();
				renderingControlHandler.getColorTemperature(instanceId, colorTemperature);
				outputs.add(new BasicNameValuePair("CurrentColorTemperature", String.valueOf((int)colorTemperature.value.charValue())));
			}
			else {
				throw new ActionException(501, "GetColorTemperature Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetContrast; same parse, call and decimal output as the other ui2 getters.
	 */
	private class GetContrastHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				ValueHolder<Character> contrast = new ValueHolder<Character>();
				renderingControlHandler.getContrast(instanceId, contrast);
				outputs.add(new BasicNameValuePair("CurrentContrast", String.valueOf((int)contrast.value.charValue())));
			}
			else {
				throw new ActionException(501, "GetContrast Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetGreenVideoBlackLevel; identical in shape to the blue and red black-level getters
	 * apart from the callback and output name.
	 */
	private class GetGreenVideoBlackLevelHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				ValueHolder<Character> greenVideoBlackLevel = new ValueHolder<Character>();
				renderingControlHandler.getGreenVideoBlackLevel(instanceId, greenVideoBlackLevel);
				outputs.add(new BasicNameValuePair("CurrentGreenVideoBlackLevel", String.valueOf((int)greenVideoBlackLevel.value.charValue())));
			}
			else {
				throw new ActionException(501, "GetGreenVideoBlackLevel Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetGreenVideoGain, writing the CurrentGreenVideoGain output as a decimal string.
	 */
	private class GetGreenVideoGainHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				ValueHolder<Character> greenVideoGain = new ValueHolder<Character>();
				renderingControlHandler.getGreenVideoGain(instanceId, greenVideoGain);
				outputs.add(new BasicNameValuePair("CurrentGreenVideoGain", String.valueOf((int)greenVideoGain.value.charValue())));
			}
			else {
				throw new ActionException(501, "GetGreenVideoGain Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetHorizontalKeystone. The value is a signed short, so Short.toString keeps the sign:
	 * -12 becomes "-12".
	 */
	private class GetHorizontalKeystoneHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				ValueHolder<Short> horizontalKeystone = new ValueHolder<Short>();
				renderingControlHandler.getHorizontalKeystone(instanceId, horizontalKeystone);
				outputs.add(new BasicNameValuePair("CurrentHorizontalKeystone", horizontalKeystone.value.toString()));
			}
			else {
				throw new ActionException(501, "GetHorizontalKeystone Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetLoudness, the first getter here to read the Channel argument as well as the
	 * instance ID.
	 */
	private class GetLoudnessHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				// Channel is passed through as text; the allowed values Master, LF and RF declared
				// in the constructor are not checked here, and a missing Channel arrives as null.
				String channel = arguments.getValue("Channel");
				ValueHolder<Boolean> loudness = new ValueHolder<Boolean>();
				renderingControlHandler.getLoudness(instanceId, channel, loudness);
				// The Boolean is reported as "1" or "0". Auto-unboxing the holder's value means
				// the callback must set it, or a NullPointerException follows.
				outputs.add(new BasicNameValuePair("CurrentLoudness", loudness.value ? "1" : "0"));
			}
			else {
				throw new ActionException(501, "GetLoudness Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetMute with the same channel handling and "1"/"0" encoding as GetLoudness.
	 */
	private class GetMuteHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				String channel = arguments.getValue("Channel");
				ValueHolder<Boolean> mute = new ValueHolder<Boolean>();
				renderingControlHandler.getMute(instanceId, channel, mute);
				outputs.add(new BasicNameValuePair("CurrentMute", mute.value ? "1" : "0"));
			}
			else {
				throw new ActionException(501, "GetMute Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetRedVideoBlackLevel, one of the three colour black-level getters.
	 */
	private class GetRedVideoBlackLevelHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				ValueHolder<Character> redVideoBlackLevel = new ValueHolder<Character>();
				renderingControlHandler.getRedVideoBlackLevel(instanceId, redVideoBlackLevel);
				outputs.add(new BasicNameValuePair("CurrentRedVideoBlackLevel", String.valueOf((int)redVideoBlackLevel.value.charValue())));
			}
			else {
				throw new ActionException(501, "GetRedVideoBlackLevel Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetRedVideoGain; the value is printed through the same int cast as the other ui2
	 * getters.
	 */
	private class GetRedVideoGainHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				ValueHolder<Character> redVideoGain = new ValueHolder<Character>();
				renderingControlHandler.getRedVideoGain(instanceId, redVideoGain);
				outputs.add(new BasicNameValuePair("CurrentRedVideoGain", String.valueOf((int)redVideoGain.value.charValue())));
			}
			else {
				throw new ActionException(501, "GetRedVideoGain Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetSharpness, declared with range 0 to 100 and step 1.
	 */
	private class GetSharpnessHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				ValueHolder<Character> sharpness = new ValueHolder<Character>();
				renderingControlHandler.getSharpness(instanceId, sharpness);
				outputs.add(new BasicNameValuePair("CurrentSharpness", String.valueOf((int)sharpness.value.charValue())));
			}
			else {
				throw new ActionException(501, "GetSharpness Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetVerticalKeystone, the signed counterpart of the horizontal keystone getter; output
	 * keeps a leading minus for negative values.
	 */
	private class GetVerticalKeystoneHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				ValueHolder<Short> verticalKeystone = new ValueHolder<Short>();
				renderingControlHandler.getVerticalKeystone(instanceId, verticalKeystone);
				outputs.add(new BasicNameValuePair("CurrentVerticalKeystone", verticalKeystone.value.toString()));
			}
			else {
				throw new ActionException(501, "GetVerticalKeystone Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetVolume: instance ID and channel in, a char volume out, printed in decimal.
	 */
	private class GetVolumeHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				String channel = arguments.getValue("Channel");
				ValueHolder<Character> volume = new ValueHolder<Character>();
				renderingControlHandler.getVolume(instanceId, channel, volume);
				outputs.add(new BasicNameValuePair("CurrentVolume", String.valueOf((int)volume.value.charValue())));
			}
			else {
				throw new ActionException(501, "GetVolume Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetVolumeDB. The output is named CurrentVolume, the same name the constructor gives
	 * this action's out argument bound to the VolumeDB variable.
	 */
	private class GetVolumeDBHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				String channel = arguments.getValue("Channel");
				ValueHolder<Short> volumeDB = new ValueHolder<Short>();
				renderingControlHandler.getVolumeDB(instanceId, channel, volumeDB);
				outputs.add(new BasicNameValuePair("CurrentVolume", volumeDB.value.toString()));
			}
			else {
				throw new ActionException(501, "GetVolumeDB Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetVolumeDBRange, returning two signed shorts for the given channel.
	 */
	private class GetVolumeDBRangeHandler implements ActionHandler {
		
		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				String channel = arguments.getValue("Channel");
				ValueHolder<Short> minValue = new ValueHolder<Short>();
				ValueHolder<Short> maxValue = new ValueHolder<Short>();
				renderingControlHandler.getVolumeDBRange(instanceId, channel, minValue, maxValue);
				// MinValue is added before MaxValue, the order of the two out arguments declared
				// for this action.
				outputs.add(new BasicNameValuePair("MinValue", minValue.value.toString()));
				outputs.add(new BasicNameValuePair("MaxValue", maxValue.value.toString()));
			}
			else {
				throw new ActionException(501, "GetVolumeDBRange Handler Not Specified");
			}
		}
	}

	/**
	 * Serves ListPresets; the callback's string becomes CurrentPresetNameList without being split
	 * or checked.
	 */
	private class ListPresetsHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				ValueHolder<String> presetNameList = new ValueHolder<String>();
				renderingControlHandler.listPresets(instanceId, presetNameList);
				outputs.add(new BasicNameValuePair("CurrentPresetNameList", presetNameList.value));
			}
			else {
				throw new ActionException(501, "ListPresets Handler Not Specified");
			}
		}
	}

	/**
	 * Serves SelectPreset, a command with no outputs; on success the outputs list is left empty.
	 */
	private class SelectPresetHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				String presetName = arguments.getValue("PresetName");
				renderingControlHandler.selectPreset(instanceId, presetName);
			}
			else {
				throw new ActionException(501, "SelectPreset Handler Not Specified");
			}
		}
	}

	/**
	 * Serves SetBlueVideoBlackLevel: parse the instance ID and desired level, then hand both to
	 * the callback; nothing is added to outputs.
	 */
	private class SetBlueVideoBlackLevelHandler implements ActionHandler {
		
		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				// Parsed as an int and then narrowed to char, which keeps only the low 16 bits:
				// "70000" becomes 4464 and "-1" becomes 65535, while 0 to 65535 pass unchanged.
				// Non-numeric text throws a NumberFormatException.
				char desiredBlueVideoBlackLevel = (char)Integer.valueOf(arguments.getValue("DesiredBlueVideoBlackLevel")).intValue();
				renderingControlHandler.setBlueVideoBlackLevel(instanceId, desiredBlueVideoBlackLevel);
			}
			else {
				throw new ActionException(501, "SetBlueVideoBlackLevel Handler Not Specified");
			}
		}
	}

	/**
	 * Serves SetBlueVideoGain with the same int-to-char narrowing as the black-level setter.
	 */
	private class SetBlueVideoGainHandler implements ActionHandler {
		
		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				char desiredBlueVideoGain = (char)Integer.valueOf(arguments.getValue("DesiredBlueVideoGain")).intValue();
				renderingControlHandler.setBlueVideoGain(instanceId, desiredBlueVideoGain);
			}
			else {
				throw new ActionException(501, "SetBlueVideoGain Handler Not Specified");
			}
		}
	}

	/**
	 * Serves SetBrightness; the declared 0 to 100 range is not enforced here, so "150" reaches the
	 * callback as 150.
	 */
	private class SetBrightnessHandler implements ActionHandler {
		
		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				char desiredBrightness = (char)Integer.valueOf(arguments.getValue("DesiredBrightness")).intValue();
				renderingControlHandler.setBrightness(instanceId, desiredBrightness);
			}
			else {
				throw new ActionException(501, "SetBrightness Handler Not Specified");
			}
		}
	}

	/**
	 * Serves SetColorTemperature; inputs up to 65535 survive the char narrowing exactly, for
	 * example "6500" stays 6500.
	 */
	private class SetColorTemperatureHandler implements ActionHandler {
		
		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				char desiredColorTemperature = (char)Integer.valueOf(arguments.getValue("DesiredColorTemperature")).intValue();
				renderingControlHandler.setColorTemperature(instanceId, desiredColorTemperature);
			}
			else {
				throw new ActionException(501, "SetColorTemperature Handler Not Specified");
			}
		}
	}

	/**
	 * Serves SetContrast, narrowing the DesiredContrast integer to char.
	 */
	private class SetContrastHandler implements ActionHandler {
		
		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				char desiredContrast = (char)Integer.valueOf(arguments.getValue("DesiredContrast")).intValue();
				renderingControlHandler.setContrast(instanceId, desiredContrast);
			}
			else {
				throw new ActionException(501, "SetContrast Handler Not Specified");
			}
		}
	}

	/**
	 * Serves SetGreenVideoBlackLevel; the desired value follows the same parse-then-narrow path as
	 * the other colour setters.
	 */
	private class SetGreenVideoBlackLevelHandler implements ActionHandler {
		
		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				char desiredGreenVideoBlackLevel = (char)Integer.valueOf(arguments.getValue("DesiredGreenVideoBlackLevel")).intValue();
				renderingControlHandler.setGreenVideoBlackLevel(instanceId, desiredGreenVideoBlackLevel);
			}
			else {
				throw new ActionException(501, "SetGreenVideoBlackLevel Handler Not Specified");
			}
		}
	}

	/**
	 * Serves SetGreenVideoGain; only the argument name and callback method differ from the other
	 * gain setters.
	 */
	private class SetGreenVideoGainHandler implements ActionHandler {
		
		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				char desiredGreenVideoGain = (char)Integer.valueOf(arguments.getValue("DesiredGreenVideoGain")).intValue();
				renderingControlHandler.setGreenVideoGain(instanceId, desiredGreenVideoGain);
			}
			else {
				throw new ActionException(501, "SetGreenVideoGain Handler Not Specified");
			}
		}
	}

	/**
	 * Serves SetHorizontalKeystone with a signed 16-bit value.
	 */
	private class SetHorizontalKeystoneHandler implements ActionHandler {
		
		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				// Short.valueOf does not wrap: "-32768" to "32767" parse, while "40000" throws a
				// NumberFormatException instead of being narrowed like the char setters.
				short desiredHorizontalKeystone = Short.valueOf(arguments.getValue("DesiredHorizontalKeystone"));
				renderingControlHandler.setHorizontalKeystone(instanceId, desiredHorizontalKeystone);
			}
			else {
				throw new ActionException(501, "SetHorizontalKeystone Handler Not Specified");
			}
		}
	}

	/**
	 * Serves SetLoudness; the boolean input is matched as text rather than parsed by a library
	 * call.
	 */
	private class SetLoudnessHandler implements ActionHandler {
		
		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				String channel = arguments.getValue("Channel");
				// Only the exact strings "1", "true" and "yes" give true; "0", "false" and also
				// "TRUE" give false, because equals is case-sensitive. A missing argument makes
				// the first equals call throw a NullPointerException.
				boolean desiredLoudness = (arguments.getValue("DesiredLoudness").equals("1") ||
					arguments.getValue("DesiredLoudness").equals("true") || 
					arguments.getValue("DesiredLoudness").equals("yes"));
				renderingControlHandler.setLoudness(instanceId, channel, desiredLoudness);
			}
			else {
				throw new ActionException(501, "SetLoudness Handler Not Specified");
			}
		}
	}

	/**
	 * Serves SetMute using the same three accepted true spellings as SetLoudness.
	 */
	private class SetMuteHandler implements ActionHandler {
		
		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				String channel = arguments.getValue("Channel");
				// The local name aside, this holds the parsed DesiredMute value passed to setMute.
				boolean desiredLoudness = (arguments.getValue("DesiredMute").equals("1") ||
					arguments.getValue("DesiredMute").equals("true") || 
					arguments.getValue("DesiredMute").equals("yes"));
				renderingControlHandler.setMute(instanceId, channel, desiredLoudness);
			}
			else {
				throw new ActionException(501, "SetMute Handler Not Specified");
			}
		}
	}

	/**
	 * Serves SetRedVideoBlackLevel, narrowing the parsed integer to char like the other ui2
	 * setters.
	 */
	private class SetRedVideoBlackLevelHandler implements ActionHandler {
		
		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				char desiredRedVideoBlackLevel = (char)Integer.valueOf(arguments.getValue("DesiredRedVideoBlackLevel")).intValue();
				renderingControlHandler.setRedVideoBlackLevel(instanceId, desiredRedVideoBlackLevel);
			}
			else {
				throw new ActionException(501, "SetRedVideoBlackLevel Handler Not Specified");
			}
		}
	}

	/**
	 * Serves SetRedVideoGain; "65536" would wrap to 0 through the char cast.
	 */
	private class SetRedVideoGainHandler implements ActionHandler {
		
		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				char desiredRedVideGain = (char)Integer.valueOf(arguments.getValue("DesiredRedVideoGain")).intValue();
				renderingControlHandler.setRedVideoGain(instanceId, desiredRedVideGain);
			}
			else {
				throw new ActionException(501, "SetRedVideoGain Handler Not Specified");
			}
		}
	}

	/**
	 * Serves SetSharpness with the same parse-then-narrow conversion.
	 */
	private class SetSharpnessHandler implements ActionHandler {
		
		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				char desiredSharpness = (char)Integer.valueOf(arguments.getValue("DesiredSharpness")).intValue();
				renderingControlHandler.setSharpness(instanceId, desiredSharpness);
			}
			else {
				throw new ActionException(501, "SetSharpness Handler Not Specified");
			}
		}
	}

	/**
	 * Serves SetVerticalKeystone; out-of-range text fails in Short.valueOf rather than wrapping.
	 */
	private class SetVerticalKeystoneHandler implements ActionHandler {
		
		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				short desiredVerticalKeystone = Short.valueOf(arguments.getValue("DesiredVerticalKeystone"));
				renderingControlHandler.setVerticalKeystone(instanceId, desiredVerticalKeystone);
			}
			else {
				throw new ActionException(501, "SetVerticalKeystone Handler Not Specified");
			}
		}
	}

	/**
	 * Serves SetVolume, the only ui2 setter that keeps the full int.
	 */
	private class SetVolumeHandler implements ActionHandler {
		
		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				String channel = arguments.getValue("Channel");
				// No char cast here, so the parsed value reaches setVolume exactly, including
				// values above 65535 or below 0.
				int desiredVolume = Integer.valueOf(arguments.getValue("DesiredVolume"));
				renderingControlHandler.setVolume(instanceId, channel, desiredVolume);
			}
			else {
				throw new ActionException(501, "SetVolume Handler Not Specified");
			}
		}
	}

	/**
	 * Serves SetVolumeDB, parsing a signed short for the given channel.
	 */
	private class SetVolumeDBHandler implements ActionHandler {
		
		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (renderingControlHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				String channel = arguments.getValue("Channel");
				// The input argument is called DesiredVolume, matching the name declared for this
				// action in the constructor, where it is bound to the VolumeDB variable.
				short desiredVolume = Short.valueOf(arguments.getValue("DesiredVolume"));
				renderingControlHandler.setVolumeDB(instanceId, channel, desiredVolume);
			}
			else {
				throw new ActionException(501, "SetVolumeDB Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetCurrentTransportActions; the first of the AVTransport handlers, which all check
	 * avTransportHandler rather than the rendering field.
	 */
	private class GetCurrentTransportActionsHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (avTransportHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				ValueHolder<String> actions = new ValueHolder<String>();
				avTransportHandler.getCurrentTransportActions(instanceId, actions);
				// The callback's string becomes the Actions output as is.
				outputs.add(new BasicNameValuePair("Actions", actions.value));
			}
			else {
				throw new ActionException(501, "GetCurrentTransportActions Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetDeviceCapabilities, adding its three string outputs in declared order.
	 */
	private class GetDeviceCapabilitiesHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (avTransportHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				ValueHolder<String> playMedia = new ValueHolder<String>();
				ValueHolder<String> recMedia = new ValueHolder<String>();
				ValueHolder<String> recQualityModes = new ValueHolder<String>();
				avTransportHandler.getDeviceCapabilities(instanceId, playMedia, recMedia, recQualityModes);
				outputs.add(new BasicNameValuePair("PlayMedia", playMedia.value));
				outputs.add(new BasicNameValuePair("RecMedia", recMedia.value));
				outputs.add(new BasicNameValuePair("RecQualityModes", recQualityModes.value));
			}
			else {
				throw new ActionException(501, "GetDeviceCapabilities Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetMediaInfo, the action with the most outputs; every holder must be filled before
	 * the outputs are built.
	 */
	private class GetMediaInfoHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (avTransportHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				ValueHolder<Long> nrTracks = new ValueHolder<Long>();
				ValueHolder<String> mediaDuration = new ValueHolder<String>();
				ValueHolder<String> currentUri = new ValueHolder<String>();
				ValueHolder<String> currentUriMetaData = new ValueHolder<String>();
				ValueHolder<String> nextUri = new ValueHolder<String>();
				ValueHolder<String> nextUriMetaData = new ValueHolder<String>();
				ValueHolder<String> playMedium = new ValueHolder<String>();
				ValueHolder<String> recordMedium = new ValueHolder<String>();
				ValueHolder<String> writeStatus = new ValueHolder<String>();
				avTransportHandler.getMediaInfo(instanceId, nrTracks, mediaDuration, currentUri, currentUriMetaData, 
					nextUri, nextUriMetaData, playMedium, recordMedium, writeStatus);
				// NrTracks is the only numeric output and is printed with Long.toString; the rest
				// are strings passed on unchanged.
				outputs.add(new BasicNameValuePair("NrTracks", nrTracks.value.toString()));
				outputs.add(new BasicNameValuePair("MediaDuration", mediaDuration.value));
				outputs.add(new BasicNameValuePair("CurrentURI", currentUri.value));
				outputs.add(new BasicNameValuePair("CurrentURIMetaData", currentUriMetaData.value));
				outputs.add(new BasicNameValuePair("NextURI", nextUri.value));
				outputs.add(new BasicNameValuePair("NextURIMetaData", nextUriMetaData.value));
				outputs.add(new BasicNameValuePair("PlayMedium", playMedium.value));
				outputs.add(new BasicNameValuePair("RecordMedium", recordMedium.value));
				outputs.add(new BasicNameValuePair("WriteStatus", writeStatus.value));
			}
			else {
				throw new ActionException(501, "GetMediaInfo Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetPositionInfo, reporting track, duration, metadata, URI and four position values.
	 */
	private class GetPositionInfoHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (avTransportHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				ValueHolder<Long> track = new ValueHolder<Long>();
				ValueHolder<String> trackDuration = new ValueHolder<String>();
				ValueHolder<String> trackMetaData = new ValueHolder<String>();
				ValueHolder<String> trackUri = new ValueHolder<String>();
				ValueHolder<String> relTime = new ValueHolder<String>();
				ValueHolder<String> absTime = new ValueHolder<String>();
				ValueHolder<Integer> relCount = new ValueHolder<Integer>();
				ValueHolder<Integer> absCount = new ValueHolder<Integer>();
				avTransportHandler.getPositionInfo(instanceId, track, trackDuration, trackMetaData, 
					trackUri, relTime, absTime, relCount, absCount);
				// Track, RelCount and AbsCount go through toString(), so their holders must not be
				// left empty; the four string outputs between them are added as they are.
				outputs.add(new BasicNameValuePair("Track", track.value.toString()));
				outputs.add(new BasicNameValuePair("TrackDuration", trackDuration.value));
				outputs.add(new BasicNameValuePair("TrackMetaData", trackMetaData.value));
				outputs.add(new BasicNameValuePair("TrackURI", trackUri.value));
				outputs.add(new BasicNameValuePair("RelTime", relTime.value));
				outputs.add(new BasicNameValuePair("AbsTime", absTime.value));
				outputs.add(new BasicNameValuePair("RelCount", relCount.value.toString()));
				outputs.add(new BasicNameValuePair("AbsCount", absCount.value.toString()));
			}
			else {
				throw new ActionException(501, "GetPositionInfo Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetTransportInfo, reporting state, status and speed as three strings.
	 */
	private class GetTransportInfoHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (avTransportHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				ValueHolder<String> currentTransportState = new ValueHolder<String>();
				ValueHolder<String> currentTransportStatus = new ValueHolder<String>();
				ValueHolder<String> currentSpeed = new ValueHolder<String>();
				avTransportHandler.getTransportInfo(instanceId, currentTransportState, currentTransportStatus, currentSpeed);
				outputs.add(new BasicNameValuePair("CurrentTransportState", currentTransportState.value));
				outputs.add(new BasicNameValuePair("CurrentTransportStatus", currentTransportStatus.value));
				outputs.add(new BasicNameValuePair("CurrentSpeed", currentSpeed.value));
			}
			else {
				throw new ActionException(501, "GetTransportInfo Handler Not Specified");
			}
		}
	}

	/**
	 * Serves GetTransportSettings, reporting play mode and record quality mode.
	 */
	private class GetTransportSettingsHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (avTransportHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				ValueHolder<String> playMode = new ValueHolder<String>();
				ValueHolder<String> recQualityMode = new ValueHolder<String>();
				avTransportHandler.getTransportSettings(instanceId, playMode, recQualityMode);
				outputs.add(new BasicNameValuePair("PlayMode", playMode.value));
				outputs.add(new BasicNameValuePair("RecQualityMode", recQualityMode.value));
			}
			else {
				throw new ActionException(501, "GetTransportSettings Handler Not Specified");
			}
		}
	}

	/**
	 * Serves Next, a command without outputs.
	 */
	private class NextHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (avTransportHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				// errorHandlerAddress is forwarded exactly as the dispatcher passed it to handle.
				avTransportHandler.next(instanceId, errorHandlerAddress);
			}
			else {
				throw new ActionException(501, "Next Handler Not Specified");
			}
		}
	}

	/**
	 * Serves PatentActivation, the one AVTransport command that both takes an extra input and
	 * returns an output.
	 */
	private class PatentActivationHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (avTransportHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				String patentRequest = arguments.getValue("PatentRequest");
				ValueHolder<String> patentResponse = new ValueHolder<String>();
				avTransportHandler.patentActivation(instanceId, patentRequest, patentResponse, errorHandlerAddress);
				// The callback's response string is read after the call returns and added as
				// PatentResponse.
				outputs.add(new BasicNameValuePair("PatentResponse", patentResponse.value));
			}
			else {
				throw new ActionException(501, "PatentActivation Handler Not Specified");
			}
		}
	}

	/**
	 * Serves Pause, forwarding only the instance ID and errorHandlerAddress.
	 */
	private class PauseHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (avTransportHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				avTransportHandler.pause(instanceId, errorHandlerAddress);
			}
			else {
				throw new ActionException(501, "Pause Handler Not Specified");
			}
		}
	}

	/**
	 * Serves Play; the speed text is not converted before reaching the callback.
	 */
	private class PlayHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (avTransportHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				String speed = arguments.getValue("Speed");
				avTransportHandler.play(instanceId, speed, errorHandlerAddress);
			}
			else {
				throw new ActionException(501, "Play Handler Not Specified");
			}
		}
	}

	/**
	 * Serves Previous, the mirror of NextHandler.
	 */
	private class PreviousHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (avTransportHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				avTransportHandler.previous(instanceId, errorHandlerAddress);
			}
			else {
				throw new ActionException(501, "Previous Handler Not Specified");
			}
		}
	}

	/**
	 * Serves Seek, forwarding the unit and target as raw strings.
	 */
	private class SeekHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (avTransportHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				String unit = arguments.getValue("Unit");
				String target = arguments.getValue("Target");
				avTransportHandler.seek(instanceId, unit, target, errorHandlerAddress);
			}
			else {
				throw new ActionException(501, "Seek Handler Not Specified");
			}
		}
	}

	/**
	 * Serves SetAVTransportURI, passing the URI and its metadata to the callback.
	 */
	private class SetAVTransportURIHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (avTransportHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				String uri = arguments.getValue("CurrentURI");
				String uriMetaData = arguments.getValue("CurrentURIMetaData");
				avTransportHandler.setAVTransportURI(instanceId, uri, uriMetaData, errorHandlerAddress);
			}
			else {
				throw new ActionException(501, "SetAVTransportURI Handler Not Specified");
			}
		}
	}

	/**
	 * Serves SetPlayMode; errorHandlerAddress is received but not forwarded, matching the
	 * interface signature.
	 */
	private class SetPlayModeHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (avTransportHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				String newPlayMode = arguments.getValue("NewPlayMode");
				avTransportHandler.setPlayMode(instanceId, newPlayMode);
			}
			else {
				throw new ActionException(501, "SetPlayMode Handler Not Specified");
			}
		}
	}

	/**
	 * Serves Stop, forwarding only the instance ID and errorHandlerAddress.
	 */
	private class StopHandler implements ActionHandler {

		@Override
		public void handle(Action action, Attributes arguments, List<BasicNameValuePair> outputs, String errorHandlerAddress)
				throws ActionException {
			if (avTransportHandler != null) {
				long instanceId = Long.valueOf(arguments.getValue("InstanceID"));
				avTransportHandler.stop(instanceId, errorHandlerAddress);
			}
			else {
				throw new ActionException(501, "Stop Handler Not Specified");
			}
		}
	}

	/**
	 * Read by the three ConnectionManager handlers on every request; while null, those actions
	 * fail with code 501.
	 */
	public ConnectionManagerHandler connectionManagerHandler;
	/**
	 * Read by every AVTransport handler on each request; may be set or replaced after the device
	 * has started.
	 */
	public AVTransportHandler avTransportHandler;
	/**
	 * Read by every RenderingControl handler on each request; null makes those actions fail with
	 * code 501.
	 */
	public RenderingControlHandler renderingControlHandler;
	/**
	 * Built by the constructor, which also adds the three services to it; startServer, stopServer
	 * and networkUpdated act on it.
	 */
	public UpnpDevice rootDevice;

	/**
	 * Guarded by synchronized on this in startServer, stopServer and networkUpdated; the
	 * state-variable setters do not consult it.
	 */
	private boolean started = false;

	// Device whose services receive the state variable updates below
	private UpnpDevice device;

	/**
	 * udn and name go to the UpnpDevice constructor with the MediaRenderer device type.
	 * MirrorApplication.getInstance() is dereferenced straight away, so it must already return an
	 * instance. The three services are then built in turn, each by declaring its state variables,
	 * then its actions, then adding it to rootDevice.
	 */
	public MediaRendererDevice(String udn, String name) {
		rootDevice = new UpnpDevice(udn, name, "urn:schemas-upnp-org:device:MediaRenderer:1");

		// One list is reused for every action below and cleared before each action's arguments are
		// added.
		List<Argument> arguments = new ArrayList<Argument>();
		Direction in = Direction.IN;
		Direction out = Direction.OUT;

		// Fill device information as needed
		rootDevice.friendlyName = MirrorApplication.getInstance().getDeviceName() + " - " + MirrorApplication.getInstance().getString(R.string.app_name);
		rootDevice.manufacturer = "Example AG";
		rootDevice.manufacturerUrl = "http://www.vendor.example";
		rootDevice.modelDescription = "TV";

		rootDevice.modelName = "Example TVs";

		// Reads the app's version from the package manager to fill modelNumber and buildNumber.
		PackageManager pm = MirrorApplication.getInstance().getPackageManager();
		String packageName = MirrorApplication.getInstance().getPackageName();
		// getPackageInfo can throw PackageManager.NameNotFoundException; any exception is caught
		// and ignored, so construction continues and both fields keep whatever value UpnpDevice
		// gave them.
		try {
			rootDevice.modelNumber = pm.getPackageInfo(packageName, 0).versionName;
			// versionCode is an int turned into text, for example 42 becomes "42".
			rootDevice.buildNumber = String.valueOf(pm.getPackageInfo(packageName, 0).versionCode);
		}
		catch (Exception e) {

		}

		// Logged once per construction, between separator lines, for diagnostics.
		logger.info("*************************");
		logger.info("Device name: " + Build.MODEL);
		logger.info("Android: " + Build.VERSION.RELEASE);
		logger.info("Version: " + rootDevice.modelNumber);
		logger.info("Version code: " + rootDevice.buildNumber);
		logger.info("*************************\r\n");

		// The service ID string given here is the key updateLastChange later passes to getService,
		// so the two must stay identical.
		UpnpService avTransport = new UpnpService("urn:schemas-upnp-org:service:AVTransport:1", "urn:upnp-org:serviceId:AVTransport");

		// Allowed seek units; the Seek action's Unit argument is bound to this variable.
		StateVariable SV_A_ARG_TYPE_SeekMode = new StateVariable("A_ARG_TYPE_SeekMode", "string"
				, false);
		SV_A_ARG_TYPE_SeekMode.setAllowedValues(new String[] { "ABS_TIME", "REL_TIME", "ABS_COUNT", "REL_COUNT",
			"TRACK_NR", "CHANNEL_FREQ", "TAPE-INDEX", "FRAME" });
		avTransport.addStateVariable(SV_A_ARG_TYPE_SeekMode);

		avTransport.addStateVariable(new StateVariable("NextAVTransportURI", "string", false));

		StateVariable SV_PlaybackStorageMedium = new StateVariable("PlaybackStorageMedium", "string",
				false);
		SV_PlaybackStorageMedium.setAllowedValues(new String[] { "UNKNOWN", "DV", "MINI-DV", "VHS", "W-VHS",
			"S-VHS", "D-VHS", "VHSC", "VIDEO8", "HI8", "CD-ROM", "CD-DA", "CD-R", "CD-RW", "VIDEO-CD", "SACD", "MD-AUDIO",
			"MD-PICTURE", "DVD-ROM", "DVD-VIDEO", "DVD-R", "DVD+RW", "DVD-RW", "DVD-RAM", "DVD-AUDIO", "DAT", "LD", "HDD",
			"MICRO-MV", "NETWORK", "NONE", "NOT_IMPLEMENTED", " vendor-defined " });
		avTransport.addStateVariable(SV_PlaybackStorageMedium);

		StateVariable SV_RecordStorageMedium = new StateVariable("RecordStorageMedium", "string",
				false);
		SV_RecordStorageMedium.setAllowedValues(new String[] { "UNKNOWN", "DV", "MINI-DV", "VHS", "W-VHS", "S-VHS",
			"D-VHS", "VHSC", "VIDEO8", "HI8", "CD-ROM", "CD-DA", "CD-R", "CD-RW", "VIDEO-CD", "SACD", "MD-AUDIO", "MD-PICTURE",
			"DVD-ROM", "DVD-VIDEO", "DVD-R", "DVD+RW", "DVD-RW", "DVD-RAM", "DVD-AUDIO", "DAT", "LD", "HDD", "MICRO-MV",
			"NETWORK", "NONE", "NOT_IMPLEMENTED", " vendor-defined " });
		avTransport.addStateVariable(SV_RecordStorageMedium);

		// Type for the InstanceID input of every AVTransport action; ui4 values reach 4294967295,
		// which is why the handlers parse it as a long.
		avTransport.addStateVariable(new StateVariable("A_ARG_TYPE_InstanceID", "ui4", false));

		StateVariable SV_CurrentTrack = new StateVariable("CurrentTrack", "ui4", false);
		// 4294967295 is 2 to the power 32 minus 1, the ui4 maximum, with a step of 1.
		SV_CurrentTrack.setRange("0", "4294967295", "1");
		avTransport.addStateVariable(SV_CurrentTrack);

		StateVariable SV_TransportState = new StateVariable("TransportState", "string", false);
		SV_TransportState.setAllowedValues(new String[] { "STOPPED", "PAUSED_PLAYBACK", "PAUSED_RECORDING", "PLAYING",
			"RECORDING", "TRANSITIONING", "NO_MEDIA_PRESENT" });
		avTransport.addStateVariable(SV_TransportState);

		avTransport.addStateVariable(new StateVariable("PossiblePlaybackStorageMedia", "string", false));

		StateVariable SV_CurrentPlayMode = new StateVariable("CurrentPlayMode", "string", false);
		SV_CurrentPlayMode.setAllowedValues(new String[] { "NORMAL", "SHUFFLE", "REPEAT_ONE", "REPEAT_ALL", "RANDOM",
			"DIRECT_1", "INTRO", "SHUFFLE_NORMAL", "SHUFFLE_REPEAL_ONE", "SHUFFLE_REPEAT_ALL" });
		// NORMAL is also the first entry of the allowed values above.
		SV_CurrentPlayMode.setDefaultValue("NORMAL");
		avTransport.addStateVariable(SV_CurrentPlayMode);

		avTransport.addStateVariable(new StateVariable("A_ARG_TYPE_PatentActivation", "string", false));

		StateVariable SV_TransportStatus = new StateVariable("TransportStatus", "string", false);
		SV_TransportStatus.setAllowedValues(new String[] { "OK", "ERROR_OCCURRED", " vendor-defined " });
		avTransport.addStateVariable(SV_TransportStatus);

		StateVariable SV_CurrentRecordQualityMode = new StateVariable("CurrentRecordQualityMode", "string",
				false);
		SV_CurrentRecordQualityMode.setAllowedValues(new String[] { "0:EP", "1:LP", "2:SP", "0:BASIC", "1:MEDIUM",
			"2:HIGH", "NOT_IMPLEMENTED", " vendor-defined " });
		avTransport.addStateVariable(SV_CurrentRecordQualityMode);

		avTransport.addStateVariable(new StateVariable("CurrentTrackDuration", "string", false));
		avTransport.addStateVariable(new StateVariable("CurrentTrackURI", "string", false));
		avTransport.addStateVariable(new StateVariable("AVTransportURI", "string", false));
		avTransport.addStateVariable(new StateVariable("AbsoluteCounterPosition", "i4", false));
		avTransport.addStateVariable(new StateVariable("PossibleRecordQualityModes", "string", false));
		// The third argument is true only for this variable in AVTransport; updateLastChange
		// writes it.
		avTransport.addStateVariable(new StateVariable("LastChange", "string", true));
		avTransport.addStateVariable(new StateVariable("NextAVTransportURIMetaData", "string", false));
		avTransport.addStateVariable(new StateVariable("AVTransportURIMetaData", "string", false));
		avTransport.addStateVariable(new StateVariable("A_ARG_TYPE_SeekTarget", "string", false));
		avTransport.addStateVariable(new StateVariable("AbsoluteTimePosition", "string", false));

		StateVariable SV_RecordMediumWriteStatus = new StateVariable("RecordMediumWriteStatus", "string",
				false);
		SV_RecordMediumWriteStatus.setAllowedValues(new String[] { "WRITABLE", "PROTECTED", "NOT_WRITABLE",
			"UNKNOWN", "NOT_IMPLEMENTED" });
		avTransport.addStateVariable(SV_RecordMediumWriteStatus);

		avTransport.addStateVariable(new StateVariable("CurrentTransportActions", "string", false));
		avTransport.addStateVariable(new StateVariable("RelativeTimePosition", "string", false));
		avTransport.addStateVariable(new StateVariable("CurrentTrackMetaData", "string", false));
		avTransport.addStateVariable(new StateVariable("CurrentMediaDuration", "string", false));

		StateVariable SV_TransportPlaySpeed = new StateVariable("TransportPlaySpeed", "string", false);
		SV_TransportPlaySpeed.setAllowedValues(new String[] { "1", " vendor-defined " });
		avTransport.addStateVariable(SV_TransportPlaySpeed);

		avTransport.addStateVariable(new StateVariable("RelativeCounterPosition", "i4", false));

		StateVariable SV_NumberOfTracks = new StateVariable("NumberOfTracks", "ui4", false);
		// Same ui4 span as CurrentTrack but with no step given (null).
		SV_NumberOfTracks.setRange("0", "4294967295", null);
		avTransport.addStateVariable(SV_NumberOfTracks);

		avTransport.addStateVariable(new StateVariable("PossibleRecordStorageMedia", "string", false));

		// From here each action is described by its arguments, which look up state variables
		// already added above; an action's arguments must refer to variables added before it.
		arguments.clear();
		arguments.add(new Argument("InstanceID", in, avTransport.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("Actions", out, avTransport.getStateVariable("CurrentTransportActions")));
		// The new handler instance is an inner class, so it reads this object's avTransportHandler
		// field at request time.
		avTransport.addAction(new Action("GetCurrentTransportActions", arguments, new GetCurrentTransportActionsHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, avTransport.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("PlayMedia", out, avTransport.getStateVariable("PossiblePlaybackStorageMedia")));
		arguments.add(new Argument("RecMedia", out, avTransport.getStateVariable("PossibleRecordStorageMedia")));
		arguments.add(new Argument("RecQualityModes", out, avTransport.getStateVariable("PossibleRecordQualityModes")));
		avTransport.addAction(new Action("GetDeviceCapabilities", arguments, new GetDeviceCapabilitiesHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, avTransport.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("NrTracks", out, avTransport.getStateVariable("NumberOfTracks")));
		arguments.add(new Argument("MediaDuration", out, avTransport.getStateVariable("CurrentMediaDuration")));
		arguments.add(new Argument("CurrentURI", out, avTransport.getStateVariable("AVTransportURI")));
		arguments.add(new Argument("CurrentURIMetaData", out, avTransport.getStateVariable("AVTransportURIMetaData")));
		arguments.add(new Argument("NextURI", out, avTransport.getStateVariable("NextAVTransportURI")));
		arguments.add(new Argument("NextURIMetaData", out, avTransport.getStateVariable("NextAVTransportURIMetaData")));
		arguments.add(new Argument("PlayMedium", out, avTransport.getStateVariable("PlaybackStorageMedium")));
		arguments.add(new Argument("RecordMedium", out, avTransport.getStateVariable("RecordStorageMedium")));
		arguments.add(new Argument("WriteStatus", out, avTransport.getStateVariable("RecordMediumWriteStatus")));
		// The nine out arguments here are in the same order as the outputs GetMediaInfoHandler
		// appends.
		avTransport.addAction(new Action("GetMediaInfo", arguments, new GetMediaInfoHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, avTransport.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("Track", out, avTransport.getStateVariable("CurrentTrack")));
		arguments.add(new Argument("TrackDuration", out, avTransport.getStateVariable("CurrentTrackDuration")));
		arguments.add(new Argument("TrackMetaData", out, avTransport.getStateVariable("CurrentTrackMetaData")));
		arguments.add(new Argument("TrackURI", out, avTransport.getStateVariable("CurrentTrackURI")));
		arguments.add(new Argument("RelTime", out, avTransport.getStateVariable("RelativeTimePosition")));
		arguments.add(new Argument("AbsTime", out, avTransport.getStateVariable("AbsoluteTimePosition")));
		arguments.add(new Argument("RelCount", out, avTransport.getStateVariable("RelativeCounterPosition")));
		arguments.add(new Argument("AbsCount", out, avTransport.getStateVariable("AbsoluteCounterPosition")));
		// Out arguments match the order in which GetPositionInfoHandler adds Track through
		// AbsCount.
		avTransport.addAction(new Action("GetPositionInfo", arguments, new GetPositionInfoHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, avTransport.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("CurrentTransportState", out, avTransport.getStateVariable("TransportState")));
		arguments.add(new Argument("CurrentTransportStatus", out, avTransport.getStateVariable("TransportStatus")));
		arguments.add(new Argument("CurrentSpeed", out, avTransport.getStateVariable("TransportPlaySpeed")));
		// Binds the three transport-info outputs to the TransportState, TransportStatus and
		// TransportPlaySpeed variables.
		avTransport.addAction(new Action("GetTransportInfo", arguments, new GetTransportInfoHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, avTransport.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("PlayMode", out, avTransport.getStateVariable("CurrentPlayMode")));
		arguments.add(new Argument("RecQualityMode", out, avTransport.getStateVariable("CurrentRecordQualityMode")));
		avTransport.addAction(new Action("GetTransportSettings", arguments, new GetTransportSettingsHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, avTransport.getStateVariable("A_ARG_TYPE_InstanceID")));
		avTransport.addAction(new Action("Next", arguments, new NextHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, avTransport.getStateVariable("A_ARG_TYPE_InstanceID")));
		// PatentRequest and PatentResponse both refer to the same A_ARG_TYPE_PatentActivation
		// variable.
		arguments.add(new Argument("PatentRequest", in, avTransport.getStateVariable("A_ARG_TYPE_PatentActivation")));
		arguments.add(new Argument("PatentResponse", out, avTransport.getStateVariable("A_ARG_TYPE_PatentActivation")));
		avTransport.addAction(new Action("PatentActivation", arguments, new PatentActivationHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, avTransport.getStateVariable("A_ARG_TYPE_InstanceID")));
		avTransport.addAction(new Action("Pause", arguments, new PauseHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, avTransport.getStateVariable("A_ARG_TYPE_InstanceID")));
		// Speed input shares TransportPlaySpeed with the CurrentSpeed output of GetTransportInfo.
		arguments.add(new Argument("Speed", in, avTransport.getStateVariable("TransportPlaySpeed")));
		avTransport.addAction(new Action("Play", arguments, new PlayHandler()));
		
		arguments.clear();
		arguments.add(new Argument("InstanceID", in, avTransport.getStateVariable("A_ARG_TYPE_InstanceID")));
		avTransport.addAction(new Action("Previous", arguments, new PreviousHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, avTransport.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("Unit", in, avTransport.getStateVariable("A_ARG_TYPE_SeekMode")));
		arguments.add(new Argument("Target", in, avTransport.getStateVariable("A_ARG_TYPE_SeekTarget")));
		// Unit is bound to the seek-mode list and Target to a plain string variable.
		avTransport.addAction(new Action("Seek", arguments, new SeekHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, avTransport.getStateVariable("A_ARG_TYPE_InstanceID")));
		// The same AVTransportURI variable also backs GetMediaInfo's CurrentURI output.
		arguments.add(new Argument("CurrentURI", in, avTransport.getStateVariable("AVTransportURI")));
		arguments.add(new Argument("CurrentURIMetaData", in, avTransport.getStateVariable("AVTransportURIMetaData")));
		avTransport.addAction(new Action("SetAVTransportURI", arguments, new SetAVTransportURIHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, avTransport.getStateVariable("A_ARG_TYPE_InstanceID")));
		// NewPlayMode is typed by CurrentPlayMode, whose default is NORMAL.
		arguments.add(new Argument("NewPlayMode", in, avTransport.getStateVariable("CurrentPlayMode")));
		avTransport.addAction(new Action("SetPlayMode", arguments, new SetPlayModeHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, avTransport.getStateVariable("A_ARG_TYPE_InstanceID")));
		avTransport.addAction(new Action("Stop", arguments, new StopHandler()));

		// Only after all its state variables and actions exist is the service added to the device.
		rootDevice.addService(avTransport);

		// The service ID here is the key the three ConnectionManager setters use with getService.
		UpnpService connectionManager = new UpnpService("urn:schemas-upnp-org:service:ConnectionManager:1",
				"urn:upnp-org:serviceId:ConnectionManager");

		StateVariable SV_A_ARG_TYPE_ConnectionStatus = new StateVariable("A_ARG_TYPE_ConnectionStatus",
				"string", false);
		SV_A_ARG_TYPE_ConnectionStatus.setAllowedValues(new String[] { "OK", "ContentFormatMismatch",
			"InsufficientBandwidth", "UnreliableChannel", "Unknown" });
		connectionManager.addStateVariable(SV_A_ARG_TYPE_ConnectionStatus);

		// Used for both the ConnectionID input and the PeerConnectionID output of
		// GetCurrentConnectionInfo.
		connectionManager.addStateVariable(new StateVariable("A_ARG_TYPE_ConnectionID", "i4", false));

		StateVariable SV_A_ARG_TYPE_Direction = new StateVariable("A_ARG_TYPE_Direction", "string", false);
		SV_A_ARG_TYPE_Direction.setAllowedValues(new String[] { "Input", "Output" });
		connectionManager.addStateVariable(SV_A_ARG_TYPE_Direction);

		connectionManager.addStateVariable(new StateVariable("A_ARG_TYPE_RcsID", "i4", false));
		// This, SinkProtocolInfo and CurrentConnectionIDs are the only ConnectionManager variables
		// with true as third argument, and exactly these are written by setSourceProtocolInfo,
		// setSinkProtocolInfo and setCurrentConnectionIDs.
		connectionManager.addStateVariable(new StateVariable("SourceProtocolInfo", "string", true));
		connectionManager.addStateVariable(new StateVariable("SinkProtocolInfo", "string", true));
		connectionManager.addStateVariable(new StateVariable("A_ARG_TYPE_ProtocolInfo", "string", false));
		connectionManager.addStateVariable(new StateVariable("A_ARG_TYPE_ConnectionManager", "string", false));
		connectionManager.addStateVariable(new StateVariable("A_ARG_TYPE_AVTransportID", "i4", false));
		connectionManager.addStateVariable(new StateVariable("CurrentConnectionIDs", "string", true));

		arguments.clear();
		// ConnectionManager actions have no InstanceID argument, unlike those of the other two
		// services.
		arguments.add(new Argument("ConnectionIDs", out, connectionManager.getStateVariable("CurrentConnectionIDs")));
		connectionManager.addAction(new Action("GetCurrentConnectionIDs", arguments, new GetCurrentConnectionIDsHandler()));

		arguments.clear();
		arguments.add(new Argument("ConnectionID", in, connectionManager.getStateVariable("A_ARG_TYPE_ConnectionID")));
		arguments.add(new Argument("RcsID", out, connectionManager.getStateVariable("A_ARG_TYPE_RcsID")));
		arguments.add(new Argument("AVTransportID", out, connectionManager.getStateVariable("A_ARG_TYPE_AVTransportID")));
		arguments.add(new Argument("ProtocolInfo", out, connectionManager.getStateVariable("A_ARG_TYPE_ProtocolInfo")));
		arguments.add(new Argument("PeerConnectionManager", out, connectionManager.getStateVariable("A_ARG_TYPE_ConnectionManager")));
		arguments.add(new Argument("PeerConnectionID", out, connectionManager.getStateVariable("A_ARG_TYPE_ConnectionID")));
		arguments.add(new Argument("Direction", out, connectionManager.getStateVariable("A_ARG_TYPE_Direction")));
		arguments.add(new Argument("Status", out, connectionManager.getStateVariable("A_ARG_TYPE_ConnectionStatus")));
		// Seven out arguments follow one input, matching the order GetCurrentConnectionInfoHandler
		// adds its outputs.
		connectionManager.addAction(new Action("GetCurrentConnectionInfo", arguments, new GetCurrentConnectionInfoHandler()));

		arguments.clear();
		arguments.add(new Argument("Source", out, connectionManager.getStateVariable("SourceProtocolInfo")));
		arguments.add(new Argument("Sink", out, connectionManager.getStateVariable("SinkProtocolInfo")));
		// Source and Sink outputs read the two protocol-info variables that the setters below
		// update.
		connectionManager.addAction(new Action("GetProtocolInfo", arguments, new GetProtocolInfoHandler()));

		// Second service added to the root device.
		rootDevice.addService(connectionManager);

		// The service ID here is the key setRenderingLastChange uses with getService.
		UpnpService renderingControl = new UpnpService("urn:schemas-upnp-org:service:RenderingControl:1",
				"urn:upnp-org:serviceId:RenderingControl");

		StateVariable SV_RedVideoBlackLevel = new StateVariable("RedVideoBlackLevel", "ui2", false);
		// Most video settings here share the 0 to 100 range with step 1.
		SV_RedVideoBlackLevel.setRange("0", "100", "1");
		renderingControl.addStateVariable(SV_RedVideoBlackLevel);

		StateVariable SV_ColorTemperature = new StateVariable("ColorTemperature", "ui2", false);
		// The full ui2 span, the only colour setting that uses it.
		SV_ColorTemperature.setRange("0", "65535", "1");
		renderingControl.addStateVariable(SV_ColorTemperature);

		StateVariable SV_Sharpness = new StateVariable("Sharpness", "ui2", false);
		SV_Sharpness.setRange("0", "100", "1");
		renderingControl.addStateVariable(SV_Sharpness);

		StateVariable SV_A_ARG_TYPE_PresetName = new StateVariable("A_ARG_TYPE_PresetName", "string",
				false);
		SV_A_ARG_TYPE_PresetName.setAllowedValues(new String[] { "FactoryDefaults", "InstallationDefaults",
			"Vendor defined" });
		renderingControl.addStateVariable(SV_A_ARG_TYPE_PresetName);

		StateVariable SV_BlueVideoGain = new StateVariable("BlueVideoGain", "ui2", false);
		SV_BlueVideoGain.setRange("0", "100", "1");
		renderingControl.addStateVariable(SV_BlueVideoGain);

		StateVariable SV_HorizontalKeystone = new StateVariable("HorizontalKeystone", "i2", false);
		// -32768 to 32767 is the whole short range, which is why the keystone handlers use short.
		SV_HorizontalKeystone.setRange("-32768", "32767", "1");
		renderingControl.addStateVariable(SV_HorizontalKeystone);

		StateVariable SV_Contrast = new StateVariable("Contrast", "ui2", false);
		SV_Contrast.setRange("0", "100", "1");
		renderingControl.addStateVariable(SV_Contrast);

		// RenderingControl declares its own InstanceID variable; the AVTransport one cannot be
		// shared because lookups are per service.
		renderingControl.addStateVariable(new StateVariable("A_ARG_TYPE_InstanceID", "ui4", false));

		StateVariable SV_Brightness = new StateVariable("Brightness", "ui2", false);
		SV_Brightness.setRange("0", "100", "1");
		renderingControl.addStateVariable(SV_Brightness);

		StateVariable SV_Volume = new StateVariable("Volume", "ui2", false);
		SV_Volume.setRange("0", "100", "1");
		renderingControl.addStateVariable(SV_Volume);

		renderingControl.addStateVariable(new StateVariable("Mute", "boolean", false));

		// Written by setRenderingLastChange; like the AVTransport LastChange it is declared with
		// true as third argument.
		renderingControl.addStateVariable(new StateVariable("LastChange", "string", true));

		renderingControl.addStateVariable(new StateVariable("PresetNameList", "string", false));

		StateVariable SV_RedVideoGain = new StateVariable("RedVideoGain", "ui2", false);
		SV_RedVideoGain.setRange("0", "100", "1");
		renderingControl.addStateVariable(SV_RedVideoGain);

		StateVariable SV_BlueVideoBlackLevel = new StateVariable("BlueVideoBlackLevel", "ui2", false);
		SV_BlueVideoBlackLevel.setRange("0", "100", "1");
		renderingControl.addStateVariable(SV_BlueVideoBlackLevel);

		renderingControl.addStateVariable(new StateVariable("Loudness", "boolean", false));

		StateVariable SV_VolumeDB = new StateVariable("VolumeDB", "i2", false);
		// VolumeDB spans the whole i2 range with no step given.
		SV_VolumeDB.setRange("-32768", "32767", null);
		renderingControl.addStateVariable(SV_VolumeDB);

		StateVariable SV_VerticalKeystone = new StateVariable("VerticalKeystone", "i2", false);
		SV_VerticalKeystone.setRange("-32768", "32767", "1");
		renderingControl.addStateVariable(SV_VerticalKeystone);

		StateVariable SV_GreenVideoBlackLevel = new StateVariable("GreenVideoBlackLevel", "ui2", false);
		SV_GreenVideoBlackLevel.setRange("0", "100", "1");
		renderingControl.addStateVariable(SV_GreenVideoBlackLevel);

		StateVariable SV_GreenVideoGain = new StateVariable("GreenVideoGain", "ui2", false);
		SV_GreenVideoGain.setRange("0", "100", "1");
		renderingControl.addStateVariable(SV_GreenVideoGain);

		StateVariable SV_A_ARG_TYPE_Channel = new StateVariable("A_ARG_TYPE_Channel", "string", false);
		// The channel names accepted by the audio actions; the handlers pass Channel on without
		// checking it against this list.
		SV_A_ARG_TYPE_Channel.setAllowedValues(new String[] { "Master", "LF", "RF" });
		renderingControl.addStateVariable(SV_A_ARG_TYPE_Channel);

		// RenderingControl actions follow, each an InstanceID input plus, for most, a value bound
		// to the matching variable declared above.
		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("CurrentBlueVideoBlackLevel", out, renderingControl.getStateVariable("BlueVideoBlackLevel")));
		renderingControl.addAction(new Action("GetBlueVideoBlackLevel", arguments, new GetBlueVideoBlackLevelHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("CurrentBlueVideoGain", out, renderingControl.getStateVariable("BlueVideoGain")));
		renderingControl.addAction(new Action("GetBlueVideoGain", arguments, new GetBlueVideoGainHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("CurrentBrightness", out, renderingControl.getStateVariable("Brightness")));
		renderingControl.addAction(new Action("GetBrightness", arguments, new GetBrightnessHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("CurrentColorTemperature", out, renderingControl.getStateVariable("ColorTemperature")));
		renderingControl.addAction(new Action("GetColorTemperature", arguments, new GetColorTemperatureHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("CurrentContrast", out, renderingControl.getStateVariable("Contrast")));
		renderingControl.addAction(new Action("GetContrast", arguments, new GetContrastHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("CurrentGreenVideoBlackLevel", out, renderingControl.getStateVariable("GreenVideoBlackLevel")));
		renderingControl.addAction(new Action("GetGreenVideoBlackLevel", arguments, new GetGreenVideoBlackLevelHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("CurrentGreenVideoGain", out, renderingControl.getStateVariable("GreenVideoGain")));
		renderingControl.addAction(new Action("GetGreenVideoGain", arguments, new GetGreenVideoGainHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("CurrentHorizontalKeystone", out, renderingControl.getStateVariable("HorizontalKeystone")));
		renderingControl.addAction(new Action("GetHorizontalKeystone", arguments, new GetHorizontalKeystoneHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("Channel", in, renderingControl.getStateVariable("A_ARG_TYPE_Channel")));
		arguments.add(new Argument("CurrentLoudness", out, renderingControl.getStateVariable("Loudness")));
		renderingControl.addAction(new Action("GetLoudness", arguments, new GetLoudnessHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("Channel", in, renderingControl.getStateVariable("A_ARG_TYPE_Channel")));
		arguments.add(new Argument("CurrentMute", out, renderingControl.getStateVariable("Mute")));
		renderingControl.addAction(new Action("GetMute", arguments, new GetMuteHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("CurrentRedVideoBlackLevel", out, renderingControl.getStateVariable("RedVideoBlackLevel")));
		renderingControl.addAction(new Action("GetRedVideoBlackLevel", arguments, new GetRedVideoBlackLevelHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("CurrentRedVideoGain", out, renderingControl.getStateVariable("RedVideoGain")));
		renderingControl.addAction(new Action("GetRedVideoGain", arguments, new GetRedVideoGainHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("CurrentSharpness", out, renderingControl.getStateVariable("Sharpness")));
		renderingControl.addAction(new Action("GetSharpness", arguments, new GetSharpnessHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("CurrentVerticalKeystone", out, renderingControl.getStateVariable("VerticalKeystone")));
		renderingControl.addAction(new Action("GetVerticalKeystone", arguments, new GetVerticalKeystoneHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("Channel", in, renderingControl.getStateVariable("A_ARG_TYPE_Channel")));
		arguments.add(new Argument("CurrentVolume", out, renderingControl.getStateVariable("Volume")));
		renderingControl.addAction(new Action("GetVolume", arguments, new GetVolumeHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("Channel", in, renderingControl.getStateVariable("A_ARG_TYPE_Channel")));
		// The out argument is named CurrentVolume but bound to VolumeDB, matching the name
		// GetVolumeDBHandler writes.
		arguments.add(new Argument("CurrentVolume", out, renderingControl.getStateVariable("VolumeDB")));
		renderingControl.addAction(new Action("GetVolumeDB", arguments, new GetVolumeDBHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("Channel", in, renderingControl.getStateVariable("A_ARG_TYPE_Channel")));
		// Both MinValue and MaxValue take their type from the same VolumeDB variable.
		arguments.add(new Argument("MinValue", out, renderingControl.getStateVariable("VolumeDB")));
		arguments.add(new Argument("MaxValue", out, renderingControl.getStateVariable("VolumeDB")));
		renderingControl.addAction(new Action("GetVolumeDBRange", arguments, new GetVolumeDBRangeHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("CurrentPresetNameList", out, renderingControl.getStateVariable("PresetNameList")));
		renderingControl.addAction(new Action("ListPresets", arguments, new ListPresetsHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("PresetName", in, renderingControl.getStateVariable("A_ARG_TYPE_PresetName")));
		// PresetName takes its allowed values from A_ARG_TYPE_PresetName.
		renderingControl.addAction(new Action("SelectPreset", arguments, new SelectPresetHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("DesiredBlueVideoBlackLevel", in, renderingControl.getStateVariable("BlueVideoBlackLevel")));
		renderingControl.addAction(new Action("SetBlueVideoBlackLevel", arguments, new SetBlueVideoBlackLevelHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("DesiredBlueVideoGain", in, renderingControl.getStateVariable("BlueVideoGain")));
		renderingControl.addAction(new Action("SetBlueVideoGain", arguments, new SetBlueVideoGainHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("DesiredBrightness", in, renderingControl.getStateVariable("Brightness")));
		renderingControl.addAction(new Action("SetBrightness", arguments, new SetBrightnessHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("DesiredColorTemperature", in, renderingControl.getStateVariable("ColorTemperature")));
		renderingControl.addAction(new Action("SetColorTemperature", arguments, new SetColorTemperatureHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("DesiredContrast", in, renderingControl.getStateVariable("Contrast")));
		renderingControl.addAction(new Action("SetContrast", arguments, new SetContrastHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("DesiredGreenVideoBlackLevel", in, renderingControl.getStateVariable("GreenVideoBlackLevel")));
		renderingControl.addAction(new Action("SetGreenVideoBlackLevel", arguments, new SetGreenVideoBlackLevelHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("DesiredGreenVideoGain", in, renderingControl.getStateVariable("GreenVideoGain")));
		renderingControl.addAction(new Action("SetGreenVideoGain", arguments, new SetGreenVideoGainHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("DesiredHorizontalKeystone", in, renderingControl.getStateVariable("HorizontalKeystone")));
		renderingControl.addAction(new Action("SetHorizontalKeystone", arguments, new SetHorizontalKeystoneHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("Channel", in, renderingControl.getStateVariable("A_ARG_TYPE_Channel")));
		// DesiredLoudness is typed boolean here, while SetLoudnessHandler accepts "1", "true" or
		// "yes" as true.
		arguments.add(new Argument("DesiredLoudness", in, renderingControl.getStateVariable("Loudness")));
		renderingControl.addAction(new Action("SetLoudness", arguments, new SetLoudnessHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("Channel", in, renderingControl.getStateVariable("A_ARG_TYPE_Channel")));
		arguments.add(new Argument("DesiredMute", in, renderingControl.getStateVariable("Mute")));
		renderingControl.addAction(new Action("SetMute", arguments, new SetMuteHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("DesiredRedVideoBlackLevel", in, renderingControl.getStateVariable("RedVideoBlackLevel")));
		renderingControl.addAction(new Action("SetRedVideoBlackLevel", arguments, new SetRedVideoBlackLevelHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("DesiredRedVideoGain", in, renderingControl.getStateVariable("RedVideoGain")));
		renderingControl.addAction(new Action("SetRedVideoGain", arguments, new SetRedVideoGainHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("DesiredSharpness", in, renderingControl.getStateVariable("Sharpness")));
		renderingControl.addAction(new Action("SetSharpness", arguments, new SetSharpnessHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("DesiredVerticalKeystone", in, renderingControl.getStateVariable("VerticalKeystone")));
		renderingControl.addAction(new Action("SetVerticalKeystone", arguments, new SetVerticalKeystoneHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("Channel", in, renderingControl.getStateVariable("A_ARG_TYPE_Channel")));
		// DesiredVolume for SetVolume is bound to Volume; SetVolumeDB below uses the same argument
		// name bound to VolumeDB.
		arguments.add(new Argument("DesiredVolume", in, renderingControl.getStateVariable("Volume")));
		renderingControl.addAction(new Action("SetVolume", arguments, new SetVolumeHandler()));

		arguments.clear();
		arguments.add(new Argument("InstanceID", in, renderingControl.getStateVariable("A_ARG_TYPE_InstanceID")));
		arguments.add(new Argument("Channel", in, renderingControl.getStateVariable("A_ARG_TYPE_Channel")));
		arguments.add(new Argument("DesiredVolume", in, renderingControl.getStateVariable("VolumeDB")));
		renderingControl.addAction(new Action("SetVolumeDB", arguments, new SetVolumeDBHandler()));

		// Third and last service; after this the device has all three.
		rootDevice.addService(renderingControl);

		// The setters below reach the services through this field.
		device = rootDevice;
	}

	/**
	 * Forwards only while started, so calls before startServer or after stopServer have no effect.
	 */
	public synchronized void networkUpdated() {
		if (started) {
			System.err.println("rootDevice NetworkUpdated");
			rootDevice.notifyNetworkUpdated();
		}
	}

	/**
	 * Looks up AVTransport by its service ID and sets its LastChange variable. Not synchronized
	 * and not gated by started, so it can be called before the server starts.
	 */
	public void updateLastChange(String lastChange) {
		UpnpService service = device.getService("urn:upnp-org:serviceId:AVTransport");
		service.getStateVariable("LastChange").setValue(lastChange);
	}

	/**
	 * Writes the ConnectionManager CurrentConnectionIDs variable; GetCurrentConnectionIDs still
	 * returns whatever connectionManagerHandler supplies.
	 */
	public void setCurrentConnectionIDs(String currentConnectionIDs) {
		UpnpService service = device.getService("urn:upnp-org:serviceId:ConnectionManager");
		service.getStateVariable("CurrentConnectionIDs").setValue(currentConnectionIDs);
	}

	/**
	 * Updates SinkProtocolInfo; the GetProtocolInfo action itself still takes its Sink output from
	 * connectionManagerHandler.
	 */
	public void setSinkProtocolInfo(String sinkProtocolInfo) {
		UpnpService service = device.getService("urn:upnp-org:serviceId:ConnectionManager");
		service.getStateVariable("SinkProtocolInfo").setValue(sinkProtocolInfo);
	}

	/**
	 * Updates SourceProtocolInfo in the same way as setSinkProtocolInfo.
	 */
	public void setSourceProtocolInfo(String sourceProtocolInfo) {
		UpnpService service = device.getService("urn:upnp-org:serviceId:ConnectionManager");
		service.getStateVariable("SourceProtocolInfo").setValue(sourceProtocolInfo);
	}

	/**
	 * Same as updateLastChange but for the RenderingControl service's LastChange variable.
	 */
	public void setRenderingLastChange(String lastChange) {
		UpnpService service = device.getService("urn:upnp-org:serviceId:RenderingControl");
		service.getStateVariable("LastChange").setValue(lastChange);
	}

	/**
	 * Starts the device once and returns the port reported by rootDevice.start. If start throws,
	 * the stack trace is printed, started stays false and 0 is returned, so a later call tries
	 * again. While already started, the tcpPort argument is returned: after startServer(a, 8080)
	 * has succeeded, a second call returns 8080 whatever port the first call reported.
	 */
	public synchronized int startServer(int udpPort, int tcpPort) {
		if (!started) {
			System.err.println("rootDevice StartServer");
			int port = 0;
			try {
				port = rootDevice.start(udpPort, tcpPort);
				// Set only after start returns without throwing.
				started = true;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return port;
		}
		return tcpPort;
	}

	/**
	 * Stops the device and clears the flag, so a later startServer starts it again; a second
	 * stopServer in a row does nothing.
	 */
	public synchronized void stopServer() {
		if (started) {
			System.err.println("rootDevice StopServer");
			rootDevice.stop();
			started = false;
		}
	}
}
