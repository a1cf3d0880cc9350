package xy.phoyo.device.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import xy.phoyo.Analytics;
import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.error.Assertion;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.CommandExecutor;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.Pair;
import xy.phoyo.util.SoundCache;
import xy.phoyo.util.TextUtils;

/**
 * This class provides a simple API to play {@link Sound}s.
 * 
 * <br/><br/> Sounds are groupped by audio tracks ({@link SoundTrack}). Sounds played on 
 * different tracks are independent of each other.
 *
 */
public class Audio {
	
	/**
	 * Manual test: a speech is played on a separate track while short sounds are played 
	 * (synchronously and asynchronously) on the default track.
	 * @param args not used
	 */
	public static void main(final String[] args) throws Exception {
		System.out.println("You should hear simultaneously 5 short sounds and 1 long speech");
		// The speech runs on its own track, so later plays on the default track never interrupt
		// it.
		play(new SoundTrack("test"), SoundCache.PHOYO_INSTANCE.get(TheConstants.previewSpeechFilePath), false);
		
		final Sound shortSound=TheConstants.pushedButtonSoundData;
		play(SoundTrack.DEFAULT, shortSound, true);
		play(SoundTrack.DEFAULT, shortSound, false);
		// A play on a track first interrupts whatever already runs there, so this sleep lets the
		// asynchronous sound finish before the rotation starts.
		MiscUtils.sleepSafely(MathUtils.round(1_000 * getDurationSeconds(shortSound)));
		
		rotate(SoundTrack.DEFAULT, new Sound[]{shortSound}, 3, new ISoundEndListener() {
			@Override
			public void handleInterruption() {
				//	does nothing
			}
			
			@Override
			public void handleCompletion(final int remainingPlays) {
				//	does nothing
			}
		});
	}
	
	/**
	 * Returns the sound most recently started on the track, before any silence padding; it is kept
	 * after playback ends.
	 */
	public static Sound getLastSoundData(final SoundTrack track) {
		return track.lastSoundData;
	}
	
	/**
	 * Plays once each sound of a play list, in order. This is an equivalent 
	 * of {@link #loop(SoundTrack, Sound, int, boolean)}, but with more than one sound.
	 * 
	 * @param track sound track to play on
	 * @param sounds sound list data to play
	 * @param wait whether this call must be synchronous
	 */
	public static void playList(final SoundTrack track, final Sound[] sounds, final boolean wait) {
		// One rotation step per sound plays each once, in order; an empty array fails the positive
		// play count check.
		rotate(track, sounds, sounds.length, wait);
	}
	
	/**
	 * Plays once each sound of a play list, in order. This is an equivalent 
	 * of {@link #loop(SoundTrack, Sound, int, ISoundEndListener)}, but with more than one sound.
	 * 
	 * <br/><br/>Since this call is asynchronous, the given {@link ISoundEndListener} may be called either:
	 * 	<ul>
	 * 		<li> call only {@link ISoundEndListener#handleCompletion(int)} if completely reached one time or more </li>
	 * 		<li> call only {@link ISoundEndListener#handleInterruption()} if never been able to completely reach the end</li>
	 * 		<li> call first {@link ISoundEndListener#handleCompletion(int)} and then {@link ISoundEndListener#handleInterruption()} if 
	 * 			have been able to reach the end of at least one play and be interrupted before going through a second play</li>
	 * 	</ul>
	 * 
	 * @param track sound track to play on
	 * @param sounds sound list data to play
	 * @param loopListener call back of sound interrruption and completion after the given play count played
	 */
	public static void playList(final SoundTrack track, final Sound[] sounds, final ISoundEndListener loopListener) {
		rotate(track, sounds, sounds.length, loopListener);
	}
	
	/**
	 * Plays a sound clip the given number of times. This is an equivalent of 
	 * {@link #rotate(SoundTrack, Sound[], int, boolean)} with a single sound.
	 * 
	 * @param track sound track to play on
	 * @param sound sound clip data to play
	 * @param iterations number of plays
	 * @param wait whether this call must be synchronous
	 */
	public static void loop(final SoundTrack track, final Sound sound, final int iterations, boolean wait) {
		rotate(track, new Sound[]{sound}, iterations, wait);
	}
	
	
	/**
	 * Plays a sound clip the given number of times. This is an equivalent of 
	 * {@link #rotate(SoundTrack, Sound[], int, ISoundEndListener)} with a single sound.
	 * 
	 * <br/><br/>Since this call is asynchronous, the given {@link ISoundEndListener} may be called either:
	 * 	<ul>
	 * 		<li> call only {@link ISoundEndListener#handleCompletion(int)} if completely reached one time or more </li>
	 * 		<li> call only {@link ISoundEndListener#handleInterruption()} if never been able to completely reach the end</li>
	 * 		<li> call first {@link ISoundEndListener#handleCompletion(int)} and then {@link ISoundEndListener#handleInterruption()} if 
	 * 			have been able to reach the end of at least one play and be interrupted before going through a second play</li>
	 * 	</ul>
	 * 
	 * @param track sound track to play on
	 * @param sound sound clip data to play
	 * @param iterations number of plays
	 * @param loopListener call back of sound interrruption and completion after the given play count played
	 */
	public static void loop(SoundTrack track, Sound sound, int iterations, final ISoundEndListener loopListener) {
		rotate(track, new Sound[]{sound}, iterations, loopListener);
	}
	
	public static void rotate(final SoundTrack track, final Sound[] sounds, final int playCount, final boolean wait) {
		// A null listener makes rotate block; the no-op listener keeps the call asynchronous.
		rotate(track, sounds, playCount, wait?null:NO_WAIT_SOUND_LISTENER);
	}
	
	public static void rotate(final SoundTrack track, final Sound[] sounds, final int playCount, ISoundEndListener loopListener) {
		Assertion.check(new Assertion.Predicate() {
			@Override
			protected boolean isTrue() {
				return playCount > 0;
			}
		});
		
		//	loop until finished
		final boolean[] mustWait=new boolean[1];
		// In synchronous mode a local listener clears the flag on interruption or on the last
		// completion, and the caller polls it below. A one-element array is used because the
		// anonymous class can only capture effectively final variables.
		if(loopListener==null) {
			mustWait[0]=true;
			loopListener=new ISoundEndListener() {
				@Override
				public void handleInterruption() {
					mustWait[0]=false;
				}

				@Override
				public void handleCompletion(final int remainingPlays) {
					if(remainingPlays==0) {
						mustWait[0]=false;
					}
				}
			};
		}
		
		// Holding the track lock serializes rotate and stop on the same track, so two plays never
		// start on one track at once.
		synchronized(track){
			// While this is set, monitors interrupt running clips and no new clip runner starts,
			// so any rotation already on this track ends.
			track.requestingIntrerruption=true;
			waitForInterruption(track);
			// Cleared before starting, otherwise the new clip would be treated as interrupted at
			// once.
			track.requestingIntrerruption=false;
			
			//	start
			if(TheConfiguration.LoggingConfiguration.verbose) Log.info(new StringBuilder("Playing ")
				.append(getSynchronizationAdjective(loopListener))
				.append(" audio sounds (")
				.append(playCount)
				.append(" rotative execution(s) on ")
				.append(TextUtils.toString(sounds))
				.append(")").toString());
			startRotation(track, sounds, playCount, loopListener);
		}
		
		//	let the sound(s) play…
		while(mustWait[0]) {
			// Polled outside the track lock, so stop or another play on this track can still
			// interrupt the sounds being waited for.
			MiscUtils.relieveCPU();
		}
	}
	
	private static String getSynchronizationAdjective(final ISoundEndListener listener) {
		if(listener==null) {
			return "synchronous";
		} else {
			return "asynchronous";
		}
	}
	
	/**
	 * Plays data[0], then on completion recurses with the array shifted left and one play fewer.
	 * With [A, B, C] and a count of 4 the order is A, B, C, A, and the listener receives 3, 2, 1,
	 * 0.
	 */
	static void startRotation(final SoundTrack track, final Sound[] data, final int playCount, final ISoundEndListener loopListener) {
		// Stays true between two clips, when no clip runner is alive, so waitForInterruption and
		// isPlaying do not see the track as idle mid-rotation.
		track.rotating=true;
		startClip(track, data[0], new ISoundEndListener() {
			@Override
			public void handleInterruption() {
				track.rotating=false;
				if(loopListener!=null) {
					// Each callback gets its own thread, so a slow listener cannot hold up the
					// clip monitor; callbacks may therefore arrive out of order.
					new Thread(MiscUtils.formatThreadName(Audio.class, "Rotation Interruption Notifier")) {
						@Override
						public void run() {
							loopListener.handleInterruption();
						};
					}.start();
				}
			}

			@Override
			public void handleCompletion(final int remainingPlays) {
				Assertion.check(new Assertion.Predicate() {
					@Override
					protected boolean isTrue() {
						// startClip always reports completion with zero remaining, since it covers
						// a single clip.
						return remainingPlays==0;
					}
				});
				
				if(playCount>1) {
					//	there are more played to come
					if(TheConfiguration.LoggingConfiguration.verbose) Log.info(new StringBuilder("Continuing audio sound loop (")
						.append(playCount-1)
						.append(" remaining iteration(s))").toString());
					
					//	signal that the current play is done
					new Thread(MiscUtils.formatThreadName(Audio.class, "Rotation Intermediate Step Completion Notifier")) {
						@Override
						public void run() {
							loopListener.handleCompletion(playCount-1);
						};
					}.start();
					
					//	continue
					startRotation(track, shiftedLeft(data), playCount-1, loopListener);
				} else {
					//	this was the end
					track.rotating=false;
					if(loopListener!=null) {
						new Thread(MiscUtils.formatThreadName(Audio.class, "Rotation Last Step Completion Notifier")) {
							@Override
							public void run() {
								loopListener.handleCompletion(0);
							};
						}.start();
					}
				}
			}
		});
	}
	
	/**
	 * Plays once a sound clip (one rotation).
	 * 
	 * @param track sound track to play on
	 * @param data sound clip data to play
	 * @param wait whether this call must be synchronous
	 */
	public static void play(final SoundTrack track, final Sound data, final boolean wait) {
		play(track, data, wait?null:NO_WAIT_SOUND_LISTENER);
	}
	
	/**
	 * Plays once a sound clip (one rotation).
	 * 
	 * <br/><br/>Since this call is asynchronous, the given {@link ISoundEndListener} may be called either:
	 * 	<ul>
	 * 		<li> call only {@link ISoundEndListener#handleCompletion(int)} if completely reached </li>
	 * 		<li> call only {@link ISoundEndListener#handleInterruption()} if never been able to completely reach the end</li>
	 * 	</ul>
	 * 
	 * @param track sound track to play on
	 * @param data sound clip data to play
	 * @param listener call back of sound interrruption and completion
	 */
	public static void play(final SoundTrack track, final Sound data, final ISoundEndListener listener) {
		rotate(track, new Sound[]{data}, 1, listener);
	}
	
	/**
	 * Starts playing a clip. Supports audio formats recognizable by java or command-line–playable.
	 *
	 * @param track sound track to play on
	 * @param data clip data to play
	 * @param listener call back of clip interruption and completion
	 */
	private static void startClip(final SoundTrack track, final Sound data, final ISoundEndListener listener) {
		track.lastSoundData=data;
		if(TheConfiguration.LoggingConfiguration.verbose) Log.info(new StringBuilder("Starting ")
			.append(getSynchronizationAdjective(listener))
			.append(" audio sound play: ")
			.append(data).toString());
		
		startClipAndWhentItEnds(track, data, new Runnable() {
			@Override
			public void run() {
				// The clip runner has already ended here, because the monitor only exits after it
				// stops.
				closeClip(track);
				
				// Decided by the flag when the clip ends, so a stop requested just after a natural
				// end is still reported as an interruption.
				if(track.requestingIntrerruption) {
					if(listener!=null) listener.handleInterruption();
				} else {
					if(listener!=null) listener.handleCompletion(0);
				}
			}
		});
	}
	
	/**
	 * Stops the clip(s) currently playing on the track or does nothing if currently no clips are playing. 
	 * Blocks until the interruption is completed.
	 * 
	 * @param track sound track audio must be stopped on
	 */
	public static void stop(final SoundTrack track) {
		// The lock is held while waiting, so no play can start on this track until the current one
		// has fully stopped.
		synchronized(track){
			track.requestingIntrerruption=true;
			waitForInterruption(track);
			track.requestingIntrerruption=false;
		}
	}
	
	private static void waitForInterruption(final SoundTrack track) {
		if(TheConfiguration.LoggingConfiguration.verbose) Log.info(new StringBuilder("Waiting for currently playing audio sound(s) interruption. Current sound: ").append(track.lastSoundData).toString());
		// The runner covers a playing clip; rotating covers the gap before the next clip of a
		// rotation.
		while(isClipOpen(track) || track.rotating) {
			MiscUtils.relieveCPU();
		}
	}
	
	private static void startClipAndWhentItEnds(final SoundTrack track, final Sound soundData, final Runnable runnable) {
		//	play clip into a separate thread
		final Thread clipRunner=new Thread(MiscUtils.formatThreadName(Audio.class, "Clip Runner")) {
			@Override
			public void run() {
				runClip(track, soundData);
			}
		};
		// Stored even when never started; an unstarted thread is not alive, so isClipOpen reports
		// false for it.
		track.clipRunner=clipRunner;
		// With an interruption pending the clip never starts; the monitor finds the runner not
		// alive and reports an interruption right away.
		if(!track.requestingIntrerruption) clipRunner.start();
		
		//	monitor stopping requests from other threads
		new Thread(MiscUtils.formatThreadName(Audio.class, "Clip Monitor")) {
			@Override
			public void run() {
				// Ends when the runner finishes by itself or after it is interrupted and joined;
				// either way the end runnable runs once per clip.
				while(true) {
					if(!clipRunner.isAlive()) break;
					
					if(track.requestingIntrerruption) {
						//	stop playing clip if possible
						clipRunner.interrupt();
						
						//	wait until the clip runner is stopped
						try {
							clipRunner.join();
						} catch (final InterruptedException e) {
							throw new UnexpectedError(e);
						}
						break;
					} else {
						MiscUtils.relieveCPU();
					}
				}
				
				runnable.run();
			}
		}.start();
	}
	
	//	runs in a thread a clip, returns when completed. interruptable
	private static void runClip(final SoundTrack track, Sound soundData) {
		//	insert one second of silence at the beginning for each estimated skipped second of playback
		for(int i=0; i<TheConfiguration.AudioConfiguration.estimatedPlaybackBeginingSkippedSeconds; i++) {
			// A configured value of 2 prepends two one-second silences, so a device that skips the
			// start of playback loses only silence.
			soundData=SoundCache.PHOYO_INSTANCE.join(TheConstants.silence1sSoundData, soundData);
		}
		
		// play the clip
		if(TheConfiguration.AudioConfiguration.customDriverPlayCommandPattern.length()>0) {
			//	command-line play
			runCommandLineClip(soundData);
		} else {
			//	java play
			defaultRunClip(track, soundData);
		}
		if(TheConfiguration.LoggingConfiguration.verbose) Log.info(new StringBuilder(track.requestingIntrerruption?"Interrupted":"Ended")
			.append(" audio sound play: ")
			.append(track.lastSoundData).toString());
	}
	
	/**
	 * Used when the play command pattern is empty. The duration comes from the padded data, so the
	 * wait in feedSoundLine covers the silence too.
	 */
	private static void defaultRunClip(final SoundTrack track, final Sound soundData) {
		final AudioInputStream audioInputStream=getStream(soundData);
		final SourceDataLine soundLine=getSoundLine(audioInputStream, track);
		feedSoundLine(soundLine, audioInputStream, track, getDurationSeconds(soundData));
	}
	
	private static SourceDataLine getSoundLine(final AudioInputStream audioInputStream, final SoundTrack track) {
		//	find the audio line
		final AudioFormat audioFormat=audioInputStream.getFormat();
		return getSoundLine(audioFormat, track);
	}
	
	/**
	 * One line per track and format string, reused by every later clip with that pair; after each
	 * clip it is stopped and flushed, not closed.
	 */
	private static Map<Pair<SoundTrack, String>, SourceDataLine> soundLineCache=new HashMap<>();
	private static Object soundLineCacheMutex=new Object();
	//	TODO when to remove the audio lines from cache if memory tight?
	private static SourceDataLine getSoundLine(final AudioFormat audioFormat, final SoundTrack track) {
		// The lock stays held through the initialization sleep, so concurrent requests for any
		// line wait for it.
		synchronized(soundLineCacheMutex) {
			final Pair<SoundTrack, String> soundLineKey=new Pair<>(track, audioFormat.toString());
			SourceDataLine result=soundLineCache.get(soundLineKey);
			if(result==null) {
				if(TheConfiguration.LoggingConfiguration.verbose) Log.info(new StringBuilder("Opening audio line on track ")
					.append(track)
					.append(" for format ")
					.append(audioFormat).toString());
				final DataLine.Info lineInfo=new DataLine.Info(SourceDataLine.class, audioFormat);
				try {
					result=(SourceDataLine)AudioSystem.getLine(lineInfo);
					result.open(audioFormat);
				} catch (final Throwable e) {
					//	no sound
					Log.error(e);
					Analytics.track("AudioLineUnavailable", e.toString());
					// A failed open caches a silent line, so later plays with this track and
					// format do not retry and run silently for their normal duration.
					result=getNullSoundDataLine(lineInfo);
				}
				soundLineCache.put(soundLineKey, result);
				
				//	wait a constant time, regardless of how the (possibly asynchronous) audio line opens
				MiscUtils.sleepSafely(1_000 * TheConfiguration.AudioConfiguration.estimatedSoundLineInitializationSeconds);
			}
			return result;
		}
	}
	
	private static SourceDataLine getNullSoundDataLine(final DataLine.Info lineInfo) {
		// Silent line for an unavailable device: writes are discarded, it reports itself open and
		// never running, and listener registration throws.
		return new SourceDataLine() {
			
			@Override
			public void removeLineListener(final LineListener listener) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public void addLineListener(final LineListener listener) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public void open() throws LineUnavailableException {
				
			}
			
			@Override
			public void open(final AudioFormat format, final int bufferSize) throws LineUnavailableException {
				
			}
			
			@Override
			public void open(final AudioFormat format) throws LineUnavailableException {
				
			}
			
			@Override
			public boolean isOpen() {
				return true;
			}
			
			@Override
			public boolean isControlSupported(final Control.Type control) {
				return false;
			}
			
			@Override
			public Line.Info getLineInfo() {
				return lineInfo;
			}
			
			@Override
			public Control[] getControls() {
				return new Control[0];
			}
			
			@Override
			public Control getControl(final Control.Type control) {
				return null;
			}
			
			@Override
			public void close() {
				
			}
			
			@Override
			public void start() {
				
			}
			
			@Override
			public void stop() {
				
			}
			
			@Override
			public boolean isRunning() {
				return false;
			}
			
			@Override
			public boolean isActive() {
				return false;
			}
			
			@Override
			public long getMicrosecondPosition() {
				return -1;
			}
			
			@Override
			public long getLongFramePosition() {
				return -1;
			}
			
			@Override
			public float getLevel() {
				return -1;
			}
			
			@Override
			public int getFramePosition() {
				return -1;
			}
			
			@Override
			public AudioFormat getFormat() {
				return lineInfo.getFormats()[0];
			}
			
			@Override
			public int getBufferSize() {
				return -1;
			}
			
			@Override
			public void flush() {
				
			}
			
			@Override
			public void drain() {
				
			}
			
			@Override
			public int available() {
				return 0;
			}
			
			@Override
			public int write(final byte[] b, final int off, final int len) {
				// feedSoundLine ignores this value, so timing still comes from its clock wait.
				return -1;
			}
		};
	}

	/**
	 * Decodes the bytes, then converts them to the configured target format, so every line opened
	 * by defaultRunClip uses that one format.
	 */
	public static AudioInputStream getStream(final Sound soundData) {
		AudioInputStream in;
		try {
			in=AudioSystem.getAudioInputStream(new ByteArrayInputStream(soundData.getBytes()));
		} catch (final UnsupportedAudioFileException e) {
			throw new UnexpectedError("Audio format not supported", e);
		} catch (final IOException e) {
			throw new UnexpectedError(e);
		}
		
		try {
			in=AudioSystem.getAudioInputStream(getTargetFormat(), in);
		} catch (final IllegalArgumentException e) {
			throw new UnexpectedError(new StringBuilder("Audio format not supported: ").append(in.getFormat()).append(". Expected: ")
				.append(getTargetFormat()).toString(), e);
		}
		
		return in;
	}
	
	private static AudioFormat getTargetFormat() {
		return new AudioFormat(
			TheConfiguration.AudioConfiguration.targetFormatSampleRate, 
			TheConfiguration.AudioConfiguration.targetFormatSampleSizeInBits, 
			TheConfiguration.AudioConfiguration.targetFormatChannels, 
			TheConfiguration.AudioConfiguration.targetFormatSigned, 
			TheConfiguration.AudioConfiguration.targetFormatBigEndian
		);
	}
	
	private static void feedSoundLine(final SourceDataLine soundLine, final AudioInputStream audioInputStream, final SoundTrack track, final float durationSeconds) {
		soundLine.start();
		try{
			final long startTime=System.currentTimeMillis();
			int nBytesRead=0;
			// The setting is multiplied by 1024 bytes; a value of 64 gives a 65,536-byte buffer.
			final int BUFFER_SIZE=TheConfiguration.AudioConfiguration.bufferSizeMegaBytes*1024;
			final byte[] sampledData=new byte[BUFFER_SIZE];
			// Interruption is checked before every read, so a stop takes effect once the pending
			// write returns; write blocks until the line accepts the data.
			while(nBytesRead!=-1) {
				//	interruption check
				if(Thread.currentThread().isInterrupted() || track.requestingIntrerruption) {
					return;
				}
				
				try {
					nBytesRead=audioInputStream.read(sampledData, 0, sampledData.length);
				} catch (final IOException e) {
					throw new UnexpectedError(e);
				}
				
				if(nBytesRead >= 0) {
					soundLine.write(sampledData, 0, nBytesRead);
				}
			}
			
			//	wait until the end of the clip duration, so to block the line until free 
			while(!(Thread.currentThread().isInterrupted() || track.requestingIntrerruption)) {
				// write returns once data is buffered, not heard, so playback is timed by wall
				// clock from the start. For 2.5 seconds the loop exits 2,500 ms after startTime
				// unless interrupted.
				final long elapsedTime=System.currentTimeMillis() - startTime;
				final long remainingTime=(long)(1_000 * durationSeconds) - elapsedTime;
				if(remainingTime <= 0) {
					break;
				} else {
					MiscUtils.relieveCPU();
				}
			}
		} finally {
			//	stop audio play
			soundLine.stop();
			// Drops data buffered but not yet played, so an interrupted clip goes silent and the
			// cached line starts empty for the next clip.
			soundLine.flush();
		}
	}

	/**
	 * Used when the play command pattern is non-empty; the pattern gets the file path as its only
	 * format argument.
	 */
	private static void runCommandLineClip(final Sound soundData) {
		try {
			File file;
			// A sound without an existing file is written to a temporary file, since the command
			// needs a path.
			if(soundData.getFile()!=null && soundData.getFile().exists()) {
				//	file exists
				file=soundData.getFile();
			} else {
				//	file not real. Create a file
				file=FileUtils.createTemporaryFile();
				FileUtils.writeBinary(file, soundData.getBytes(), false);
			}
			
			final String playCommand=String.format(TheConfiguration.AudioConfiguration.customDriverPlayCommandPattern, file.getPath());
			CommandExecutor.run(playCommand, true);
		} catch (final Exception e){
			throw new UnexpectedError(new StringBuilder("Failed to play audio ")
				.append(soundData)
				.append(" through command-line '")
				.append(TheConfiguration.AudioConfiguration.customDriverPlayCommandPattern)
				.append(": ")
				.append(e.toString()).toString(), e);
		}
	}
	
	private static boolean isClipOpen(final SoundTrack track){
		final boolean result=track.clipRunner!=null && track.clipRunner.isAlive();
		return result;
	}

	private static void closeClip(final SoundTrack track) {
		if(track.clipRunner!=null) {
			track.clipRunner.interrupt();
			try {
				track.clipRunner.join();
			} catch (final InterruptedException e) {
				throw new UnexpectedError(e);
			}
		}
	}
	
	//	loop sounds, starting from beginning of list, then shifting to the left every time
	static Sound[] shiftedLeft(final Sound[] tab) {
		// Rotates by one: [A, B, C] becomes [B, C, A]. Returns a new array and leaves the input
		// unchanged; an empty array gives an empty array.
		final Sound[] result=new Sound[tab.length];
		for(int i = 0; i < tab.length; i++) {
			result[i]=tab[(i+1) % tab.length];
		}
		return result;
	}

	public static boolean isPlaying(final SoundTrack track) {
		if(track.rotating || isClipOpen(track)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Non-null so rotate does not block; both events are ignored.
	 */
	private final static ISoundEndListener NO_WAIT_SOUND_LISTENER=new ISoundEndListener() {
		@Override
		public void handleInterruption() {
			//	does nothing
		}
		
		@Override
		public void handleCompletion(final int remainingPlays) {
			//	does nothing
		}
	};
	
	/**
	 * Weak keys let entries go once a Sound is no longer strongly referenced elsewhere.
	 */
	private static Map<Sound, Float> soundDurationCache=new WeakHashMap<>();
	private static Object soundDurationCacheMutex=new Object();
	
	public static float getDurationSeconds(Sound data) {
		synchronized(soundDurationCacheMutex){
			Float result=soundDurationCache.get(data);
			if(result==null) {
				try {
					final AudioInputStream audioStream=AudioSystem.getAudioInputStream(new ByteArrayInputStream(data.getBytes()));
					AudioFormat format=audioStream.getFormat();
					
					//	Convert sound format to get frame rate
					if(!AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding())) {
						// Keeps rate, sample size, channels and byte order, switching only the
						// encoding to signed PCM so the byte count matches frame size times
						// frames.
						format=new AudioFormat(format.getSampleRate(), format.getSampleSizeInBits(), format.getChannels(), true, format.isBigEndian());
						data=convert(data, format);
					}
					// Seconds = bytes / (frameSize × frameRate); 176,400 bytes of 4-byte frames at
					// 44,100 frames per second give 1.0.
					result=(float)data.getBytes().length / (format.getFrameSize() * format.getFrameRate());
				} catch (final Exception e) {
					throw new UnexpectedError(new StringBuilder("Failed to compute sound duration: ").append(e.toString()).toString(), e);
				}
				soundDurationCache.put(data, result);
			}
			return result;
		}
	}
	
	/**
	 * The new bytes keep the original file reference. The WAVE data goes through a temporary file,
	 * deleted in the finally block even when reading fails.
	 */
	public static Sound convert(final Sound soundData, final AudioFormat newFormat) {
		try {
			final AudioInputStream audioStream=AudioSystem.getAudioInputStream(new ByteArrayInputStream(soundData.getBytes()));
			final AudioInputStream newAudioStream = AudioSystem.getAudioInputStream(newFormat, audioStream);
			final File tmpFile=FileUtils.createTemporaryFile();
			try {
				AudioSystem.write(newAudioStream, AudioFileFormat.Type.WAVE, tmpFile);
				return new Sound(soundData.getFile(), FileUtils.readBinary(tmpFile));
			} finally {
				FileUtils.delete(tmpFile);
			}
		} catch (final Throwable t) {
			throw new UnexpectedError(new StringBuilder("Failed to convert sound '")
				.append(soundData)
				.append("' to format '")
				.append(newFormat)
				.append("'").toString());
		}
	}
	
	public static Sound join(final Sound... sounds) {
		try {
			long length=0;
			final List<AudioInputStream> inputStreams=new ArrayList<>();
			
			for(final Sound sound : sounds) {
				inputStreams.add(getStream(sound));
				length+=AudioSystem.getAudioInputStream(new ByteArrayInputStream(sound.getBytes())).getFrameLength();
			}
			
			// Every part was converted to the target format, so the raw frames can be concatenated
			// and declared with that format; the summed length goes into the WAVE header.
			final AudioInputStream appendedStreams=new AudioInputStream(new SequenceInputStream(Collections.enumeration(inputStreams)), getTargetFormat(), length);
			final ByteArrayOutputStream out=new ByteArrayOutputStream();
			AudioSystem.write(appendedStreams, AudioFileFormat.Type.WAVE, out);
			
			return new Sound(Sound.getJoinedSoundsVirtualFile(sounds), out.toByteArray());
		} catch(final Throwable t) {
			throw new UnexpectedError(new StringBuilder("Failed to join sounds: ")
				.append(sounds)
				.append(": ")
				.append(t.toString()).toString(), t);
		}
	}
}
