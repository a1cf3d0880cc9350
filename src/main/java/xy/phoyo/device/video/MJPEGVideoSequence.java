package xy.phoyo.device.video;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.MiscUtils;

/**
 * <p>Represents a readable stream of sequential JPEG Images.</p>
 * <p>Tries to read as much data as possible until it meets EOI marker. 
 * Whenever image reader throws an exception for some reason, we skip the bytes and 
 * properly handle the stream.</p> 
 *
 */
public class MJPEGVideoSequence implements IVideoSequence {
	
	public static interface IMJPEGStreamProvider {
	
		public InputStream acquireInputStream();
		public void releaseInputStream(InputStream is);
	}
	
	/**
	 * Always holds one decoded frame ahead; hasNext() only checks that frame.
	 */
	protected static class MJPEGFrameIterator implements Iterator<Image> {
		
		private static final int STREAM_READ_TIMEOUT = 5000;
		
		private static final byte[] JPEG_END = { (byte)0xFF, (byte)0xD9 };
		/**
		 * Mark read limit. A frame larger than this can invalidate the mark, and then reset()
		 * fails.
		 */
		private static final int MAX_IMAGE_SIZE = 10000000;
	
		protected MJPEGVideoSequence sequence;
		protected InputStream input;
		protected BufferedImage nextImage;
		protected BufferedInputStream bufferedStream;
		
		protected int skippedImageReaderErrors = 0;
		
		/**
		 * The single daemon thread lets stalled reads be timed out without keeping the JVM alive.
		 */
		protected ExecutorService safeReadingExecutor = Executors.newSingleThreadExecutor(
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread result = new Thread(r, MiscUtils.formatThreadName(
						MJPEGVideoSequence.class, "StreamReader"));
					result.setDaemon(true);
					return result;
				}
			});

		public MJPEGFrameIterator(MJPEGVideoSequence sequence) {
			this.sequence = sequence;
			this.input = sequence.streamProvider.acquireInputStream();
			this.bufferedStream = new BufferedInputStream(input);
			
			prepareNext();
		}

		protected void prepareNext() {
			try {
				// Marks before the probe byte so reset() returns to the start of the frame.
				bufferedStream.mark(MAX_IMAGE_SIZE);
				
				if (bufferedStream.read() == -1) {
					nextImage = null;
					return;
				}
				
				bufferedStream.reset();
					
				ImageInputStream imageStream = ImageIO.createImageInputStream(bufferedStream);
				try {
				Iterator<ImageReader> readerIterator = ImageIO.getImageReaders(imageStream);
				if (!readerIterator.hasNext()) {
					throw new UnexpectedError("Invalid image format");
				}
				ImageReader reader = readerIterator.next();
				reader.setInput(imageStream);
				nextImage = reader.read(0);
				// Counts consecutive failures only; the tenth in a row aborts.
				skippedImageReaderErrors = 0;
				} catch (Throwable t) {
					if (TheConfiguration.LoggingConfiguration.verbose) {
						Log.info("Skipped: " + t);
					}
					skippedImageReaderErrors++;
					if (skippedImageReaderErrors == 10) {
						throw new UnexpectedError("Persistent image reader error detected: " + t, t);
					}
					
					// After a failure, skips past the next EOI marker and retries from there. A -1
					// result ends iteration.
					if (-1 == MiscUtils.readUntil(
							safeReadingExecutor, 
							bufferedStream, 
							new ByteArrayOutputStream(), 
							STREAM_READ_TIMEOUT, 
							null,
							new byte[][] { JPEG_END })
					) {
						nextImage = null;
						return;
					}
					
					// Recursion depth is bounded by the ten-failure limit.
					prepareNext();
					return;
				}
				
				if (nextImage == null) {
					throw new UnexpectedError();
				}
				
				// The ImageInputStream may have read ahead of the frame. Rewinding to the mark and
				// skipping the consumed count leaves bufferedStream at the next frame.
				long lastImageByteCount = imageStream.getStreamPosition();

				bufferedStream.reset(); // return to mark
				bufferedStream.skip(lastImageByteCount); // skip exactly the number of bytes read
				
			} catch (Throwable t) {
				nextImage = null;
				throw new UnexpectedError(t);
			} finally {
				// Once no frame is available, the iterator disposes itself and releases the
				// stream.
				if (nextImage == null) {
					dispose();
				}
			}
		}

		@Override
		public Image next() {
			Image result = nextImage;
			prepareNext();
			return result;
		}

		@Override
		public boolean hasNext() {
			if (nextImage != null) return true;
			return false;
		}
		
		public void dispose() {
			safeReadingExecutor.shutdown(); 
			try {
				// Waits up to twice the read timeout, 10 s, for a pending read.
				safeReadingExecutor.awaitTermination(STREAM_READ_TIMEOUT*2, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				throw new UnexpectedError(e);
			}
			sequence.streamProvider.releaseInputStream(input);
		}
	}
	
	private IMJPEGStreamProvider streamProvider;
	private float fps;
	
	public MJPEGVideoSequence(IMJPEGStreamProvider source, float fps) {
		this.streamProvider = source;
		this.fps = fps;
	}
	
	@Override
	public float getFps() {
		return fps;
	}

	@Override
	public Iterator<Image> createFrameIterator() {
		return new MJPEGFrameIterator(this);
	}
	
	@Override
	public void disposeFrameIterator(Iterator<Image> frameIterator) {
		((MJPEGFrameIterator)frameIterator).dispose();
	}
}
