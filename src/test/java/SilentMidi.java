/*
 * Supplies a do-nothing MIDI synthesizer through Java Sound's device-provider lookup. Its one
 * device info is offered only while the silentMidi property is set, and getDevice returns a single
 * shared Synth that it creates on first use. That Synth tracks only an open flag and discards
 * every message through one fixed receiver. It refuses transmitters and reports no channels,
 * instruments or soundbank.
 */
import javax.sound.midi.*;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * A silent MIDI synthesizer for a machine without a sound line, so MicroEmulator's MIDI player can open,
 * load the tune and run its sequencer. Offered only while the system property silentMidi is set (J17
 * sets it with javax.sound.midi.Synthesizer=SilentMidi#Silent); registered in META-INF/services.
 */
public class SilentMidi extends MidiDeviceProvider {
	/**
	 * The empty anonymous subclass is needed because MidiDevice.Info's constructor is protected.
	 */
	static final MidiDevice.Info INFO = new MidiDevice.Info("Silent", "test", "silent synthesizer", "1") { };
	private static Synth synth;

	public MidiDevice.Info[] getDeviceInfo() {
		// With the property unset the array is empty, so MidiSystem never sees this device.
		return System.getProperty("silentMidi") == null ? new MidiDevice.Info[0] : new MidiDevice.Info[] { INFO };
	}

	public synchronized MidiDevice getDevice(MidiDevice.Info info) {
		// The check is by identity, so only the INFO instance above is accepted.
		if (info != INFO) throw new IllegalArgumentException();
		// It is created under the provider's lock, so every caller gets the same instance and
		// shares its open flag.
		if (synth == null) synth = new Synth();
		return synth;
	}

	static final class Synth implements Synthesizer {
		private boolean open;
		/**
		 * Every message sent to this receiver is dropped.
		 */
		private final Receiver receiver = new Receiver() {
			public void send(MidiMessage m, long t) { }
			public void close() { }
		};
		public Info getDeviceInfo() { return INFO; }
		public void open() { open = true; }
		public void close() { open = false; }
		public boolean isOpen() { return open; }
		/**
		 * Following MidiDevice's conventions, -1 means timestamps are not supported here, and -1
		 * from getMaxReceivers means receivers are unlimited.
		 */
		public long getMicrosecondPosition() { return -1; }
		public int getMaxReceivers() { return -1; }
		public int getMaxTransmitters() { return 0; }
		public Receiver getReceiver() { return receiver; }
		public java.util.List<Receiver> getReceivers() { return java.util.Collections.singletonList(receiver); }
		/**
		 * This throws because getMaxTransmitters reports 0.
		 */
		public Transmitter getTransmitter() throws MidiUnavailableException { throw new MidiUnavailableException(); }
		public java.util.List<Transmitter> getTransmitters() { return java.util.Collections.emptyList(); }
		public int getMaxPolyphony() { return 0; }
		public long getLatency() { return 0; }
		public MidiChannel[] getChannels() { return new MidiChannel[0]; }
		public VoiceStatus[] getVoiceStatus() { return new VoiceStatus[0]; }
		public boolean isSoundbankSupported(Soundbank s) { return false; }
		public boolean loadInstrument(Instrument i) { return false; }
		public void unloadInstrument(Instrument i) { }
		public boolean remapInstrument(Instrument from, Instrument to) { return false; }
		public Soundbank getDefaultSoundbank() { return null; }
		public Instrument[] getAvailableInstruments() { return new Instrument[0]; }
		public Instrument[] getLoadedInstruments() { return new Instrument[0]; }
		public boolean loadAllInstruments(Soundbank s) { return false; }
		public void unloadAllInstruments(Soundbank s) { }
		public boolean loadInstruments(Soundbank s, Patch[] p) { return false; }
		public void unloadInstruments(Soundbank s, Patch[] p) { }
	}
}
