package xy.phoyo.device.coin;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.MiscUtils;

public class EU1CoinAcceptor extends CoinAcceptor {
	/**
	 * Read once when the class loads; only the property value "true", in any letter case, gives
	 * true.
	 */
	public static final boolean DISABLED = Boolean.valueOf(System.getProperty("xy.phoyo.EU1CoinAcceptor.disabled", "false"));

	EventContext eventContext = new EventContext();
	private Thread serialPortReaderThread;
	private SerialPort serialPort;
	
	public EU1CoinAcceptor() {
		pauseOnStandBy(true);
	}

	/**
	 * Polls the port and pushes every received byte, in order, into the event parser. Any
	 * exception, including a read time-out, ends the loop through handleRunErrorAndStop.
	 */
	private class SerialPortReader implements Runnable {
		InputStream in;
		
		public SerialPortReader(InputStream in) {
			this.in = in;
		}

		public void run() {
			Log.info("Connected to the coin acceptor on the serial port "
				+ TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.WaferEU1Configuration.serialPortName);
			try {
				// The loop ends when waitForIncomingData returns false on interruption or when
				// consumeData returns false at end of stream.
				while (waitForIncomingData() && consumeData()) {
					if(Thread.currentThread().isInterrupted()) break;
				}
			} catch (Exception e) {
				handleRunErrorAndStop(e);
			}
		}
		
		private boolean consumeData() throws Exception {
			byte[] buffer = new byte[1024];
			int len = in.read(buffer);
			if (len <= -1) return false; // EoF reached
			else if(len > 0) {
				for (int i = 0; i < len; i++) {
					// Header constants such as 0x97 exceed 127, so bytes are compared as unsigned
					// ints rather than as signed Java bytes.
					int unsignedByte = MathUtils.unsignedByte(buffer[i]);
					eventContext.nextByte(unsignedByte);
				}
				return true;
			} else throw new UnexpectedError(); // since waitForIncomingData() was called already
		}

		// True if there is data available on the serial port
		private boolean waitForIncomingData() throws Exception {
			// The time-out counts from the start of this wait, so the device must send something,
			// such as the 0x98 heartbeat, within serialPortReadTimeOutMilliseconds or the reader
			// stops.
			long readStartTime = System.currentTimeMillis();
			while(true) {
				if (in.available() != 0) return true; // we have some meaningful input to work on
				// detect read time out
				long readDuration = System.currentTimeMillis() - readStartTime;
				if (readDuration > TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.WaferEU1Configuration.serialPortReadTimeOutMilliseconds)
					throw new Exception("Coin acceptor serial port '"
							+ TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.WaferEU1Configuration.serialPortName + "' read time out");
				MiscUtils.sleepSafely(TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.WaferEU1Configuration.serialPortPollingIntervalTimeMilliseconds);
				// Checked after each sleep; an interrupt ends the wait with false instead of an
				// exception.
				if(Thread.currentThread().isInterrupted()) return false;
			}
		}
	}

	/**
	 * A frame is a run of public int fields named A<n>, filled in numeric order of n. The
	 * constructor sets A1 to the header byte that selects the subclass, and a field named with a
	 * 0x suffix must receive exactly that value.
	 */
	public abstract class AbstractEvent {
		public int A1_Header_byte; // (First Byte) Command bytes of the system, such as 0x97 is coin data received from the EU1; 0x98 is "Serial communication heartbeat signal"
		
		/**
		 * Starts at 1 because A1 is the header byte already consumed to choose this event.
		 */
		private int currentByteFieldIndex = 1; // indicates the state of this event; index of current byte field (0-based)
		
		/**
		 * 	0-based indexing
		 */
		protected int getCurrentByteFieldIndex() { return currentByteFieldIndex; }

		/**
		 * Each byte fills the next field. Once all fields are filled, the following byte completes
		 * the event and is read as the next header, so eventComplete runs only when the byte after
		 * the last field arrives.
		 */
		public void nextByte(EventContext eventContext, int byteValue) {
			if(currentByteFieldIndex < getSortedByteFields().size()) {
				// set next byte as field
				Field field = getSortedByteFields().get(currentByteFieldIndex);
				try {
					field.set(this, byteValue);
				} catch (Throwable e) {
					throw new UnexpectedError(e);
				}
				// check for any errors
				try {
					// Runs before the increment, so getCurrentByteFieldIndex still points at the
					// field just set.
					validateAfterEachByteReception();
				} catch (Exception e) {
					fireCoinError(new Exception("Event Byte field '"
						+ field.getName() + "': " + e.getMessage() + "\nError occurred while creating: " + this, e));
					// The rest of this frame is then skipped until Unknown sees a known header;
					// the increment below only touches the discarded event.
					eventContext.setCurrentEvent(new Unknown());
				}
				currentByteFieldIndex++;
			} else {
				if(currentByteFieldIndex == getSortedByteFields().size()) {
					eventComplete(eventContext);
				}
				// when there are no more field bytes to set, this byte may be a header byte
				AbstractEvent newEvent = getEventFromHeader(byteValue);
				// The illegal byte is dropped; Unknown then skips bytes until one matches a known
				// header.
				if(newEvent == null) {
					for (ICoinEventListener l : getListeners()) {
						l.handleError(new Exception("Illegal header byte value: " + byteValue));
					}
					eventContext.setCurrentEvent(new Unknown());
				}
				else eventContext.setCurrentEvent(newEvent);
			}
		}
		
		protected void eventComplete(EventContext eventContext) {
			// no implementation
		}

		protected void validateAfterEachByteReception() throws Exception {
			validateExpectedByteValue();
		}

		private void validateExpectedByteValue() throws Exception {
			// match field name against array index
			Field currentField = getSortedByteFields().get(getCurrentByteFieldIndex());
			// Only names ending in _0x followed by digits 0-9 match. The digits are read as hex,
			// so A6_Header_byte_0x91 expects 145.
			String expectedByteValueHexStr = captureRegexGroup(currentField.getName(), "A\\d+_Header_byte_0x(\\d+)");
			if(expectedByteValueHexStr == null) return; // consider as valid; only check fields with defined 0xNN value in their names
			// parse value data format
			Integer expectedByteValue = Integer.valueOf(expectedByteValueHexStr, 16);
			// get byte data set for this field
			Integer byteValue = (Integer) currentField.get(this);
			// validate byte value
			if (!byteValue.equals(expectedByteValue)) {
				throw new Exception("Unexpected field value: " + byteValue + ". Expected value is " + expectedByteValue);
			}
		}
		
		/**
		 * @return NULL if matching header byte value is not found
		 */
		protected AbstractEvent getEventFromHeader(int byteValue) {
			// Builds a new instance of each listed class and returns the first whose constructor
			// set A1 to this byte, so no parse state carries over from earlier frames.
			for (Class<? extends AbstractEvent> eventClass : getConcreteEventClasses()) {
				AbstractEvent event;
				try {
					// Inner-class constructors take the enclosing acceptor as their argument; each
					// event class needs a single public constructor for index 0 to be the right
					// one.
					event = (AbstractEvent) eventClass.getConstructors()[0].newInstance(EU1CoinAcceptor.this);
				} catch (Throwable e) {
					throw new UnexpectedError(e);
				}
				if(event.A1_Header_byte == byteValue) return event;
			}
			return null; // not found
		}

		/**
		 * @return List of Fields&nbsp;in the correct order according to its index number.
		 */
		private List<Field> getSortedByteFields() {
			// Collects public fields whose names start with "A", including the inherited
			// A1_Header_byte. Each needs a number right after the A or the sort fails, and sorting
			// by that number keeps A10 after A9.
			List<Field> result = new ArrayList<Field>();
			for (Field classField : getClass().getFields()) {
				if(classField.getName().startsWith("A")) result.add(classField);
			}
			Collections.sort(result, new Comparator<Field>() {
				public int compare(Field f1, Field f2) {
					String indexRegex = "^A(\\d+).*";
					Integer f1Index = Integer.valueOf(captureRegexGroup(f1.getName(), indexRegex));
					Integer f2Index = Integer.valueOf(captureRegexGroup(f2.getName(), indexRegex));
					return f1Index.compareTo(f2Index);
				}
			});
			return result;
		}

		/**
		 * @return The substring matched by the 1st capture group of the regular expression
		 */
		public String captureRegexGroup(String s, String regex) {
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(s);
			// matches() requires the whole name to fit the pattern, not just a prefix.
			if(!matcher.matches()) return null; // no match found
			// we got a match
			if(matcher.groupCount() == 0) return null; // invalid regex; has no group capture
			return matcher.group(1); // group(1) is the substring matched by the 1st capture group; group(0) is the full string
		}
		
		@Override
		public String toString() {
			StringBuffer result = new StringBuffer();
			result.append(this.getClass().getSimpleName());
			for (Field field : getSortedByteFields()) {
				try {
					result.append("\n\t" + field.getName() + "=" + field.get(this));
				} catch (Throwable e) {
					throw new UnexpectedError(e);
				}
			}
			return result.toString();
		}
	}
	
	private class EventContext {
		private AbstractEvent currentEvent;
		
		public EventContext() {
			// Starts in Unknown so bytes before the first known header are skipped.
			setCurrentEvent(new Unknown());
		}

		public void setCurrentEvent(AbstractEvent newEvent) {
			currentEvent = newEvent;
		}
		
		public void nextByte(int byteValue) {
			currentEvent.nextByte(this, byteValue);
		}
	}
	
	/**
	 * Placeholder state: it keeps the last unrecognized byte in A1 and hands over at the first
	 * byte that is a known header.
	 */
	public class Unknown extends AbstractEvent {
		@Override
		public void nextByte(EventContext eventContext, int byteValue) {
			AbstractEvent newEvent = getEventFromHeader(byteValue);
			if(newEvent == null) A1_Header_byte = byteValue;
			else eventContext.setCurrentEvent(newEvent);
		}
	}
	
	public class Idle extends AbstractEvent {
		public Idle() {
			A1_Header_byte = 0x98;
		}
		public int A2_Mulpitly_of_setting;	// (Byte 2)
		public int A3_Divide_of_setting;		// (Byte 3) The formula: The acceptable amount of one coin = (Byte2/Byte3) * mount of coin value stored inside the EU1 * 0.1 yuan
		public int A4_Coin_value_mount_stored_inside_the_EU1;	// (Byte 4 except for the 0x78) but if there is golden coin at the electronic control board, 0x78 is HKD
		public int A5_Check_sum_of_the_bytes_before;	// We will divide the number by 256 and get the remainder as the check sum number
	}
	
	public class CoinDataReceived extends AbstractEvent {
		public CoinDataReceived() {
			A1_Header_byte = 0x97;
		}
		public int A2_Mulpitly_of_setting;	// (Byte 2)
		public int A3_Divide_of_setting; 	// (Byte 3) In next example: when we have silver coins as the top selections, SilverCoin_ValueAcceptable (the acceptable amount of one silver coin) = (A2 / A3) * 1, it means 1 in 0.1 yuan means 0.1Yuan, for golden coin and reject coin is the same
		public int A4_Coin_value_accepted;			// (Byte 4) Coin value received, if it is golden coin, this value is decimal number; if it is other coins, this value is hex
		public int A5_Check_sum_of_the_bytes_before;	// Use the 4 bytes of data before (from A1 byte to A4 byte), add them up, divide them by 256 and get the remainder as the check sum value
		public int A6_Header_byte_0x91;	// (Byte 6) This means that EU1 has accepted this coin; if EU1 accepted the golden coin, this value is hex 92 instead,then All the bytes below is not available  
		public int A7_Reserved;//Reserved
		public int A8_Pulse_width_of_setting;	// (Byte 8) Set from the EU1, it is the pulse width of each coin set by you (only one-byte decimal after the device power-up, if set by software, it will be two bytes hex), the software side will calculate the received pulse width, and calculate the component size for judgment - if no error for setting is set as the present
		public int A9_Reserved;//Reserved
		public int A10_Check_sum_of_the_bytes_before;	// Use the previous 5 bytes of data following this byte, add them up, divide them by 256, and get the remainder as the check sum value 
		public int A11_Header_byte_0x94;	// (0x94 if the second and third button are needed, the reporting procedure is as same as the procedure above, and the first 10 bytes are omitted) 
		public int A12_Reserved;	// Reserved
		public int A13_Pulse_width_of_setting;
		public int A14_Coin_channel;	// Each bit stands for the first to the 8th,If it is to display the first channel : transfer 00001111 into hex (please use calculator) and get 0F
		public int A15_Check_sum_of_the_bytes_before;
		
		@Override
		protected void eventComplete(EventContext eventContext) {
			fireCoinReceived(A14_Coin_channel);
		}
	}
	
	public class ErrorCoin extends AbstractEvent {
		public ErrorCoin() {
			A1_Header_byte = 0x92;
		}
		public int A2_Reserved;	// (Byte 2)
		public int A3_Reserved;	// (Byte 3)
		public int A4_Reserved;	// (Byte 4)
		public int A5_Check_sum_of_the_bytes_before;	// We will divide the number by 256 and get the remainder as the check sum number
	}
	
	public class RightCoinJammed extends AbstractEvent {
		public RightCoinJammed() {
			A1_Header_byte = 0x93;
		}
		public int A2_Reserved;	// (Byte 2)
		public int A3_Reserved;	// (Byte 3)
		public int A4_Reserved;	// (Byte 4)
		public int A5_Check_sum_of_the_bytes_before;	// We will divide the number by 256 and get the remainder as the check sum number
		public int A6_Header_byte_0x92;			// (Byte 6) this is for coin rejection; we can just discount the previous bytes, this means that there is coin rejection and the coin has been blocked there since there is no coin being paid out
		public int A7_Reserved;	// (Byte 7)
		public int A8_Reserved;	// (Byte 8)
		public int A9_Reserved;	// (Byte 9)
		public int A10_Check_sum_of_the_bytes_before;	// We will divide the number by 256 and get the remainder as the check sum number
	}
	
	/**
	 * Candidates for header lookup, tried in this order; their headers must stay distinct (0x98,
	 * 0x97, 0x92, 0x93). Unknown is left out so it never matches a header.
	 */
	private static Class<? extends AbstractEvent>[] getConcreteEventClasses() {
		return new Class[] {
			Idle.class,
			CoinDataReceived.class,
			ErrorCoin.class,
			RightCoinJammed.class
		};
	}
	
	public void fireCoinError(Exception exception) {
		for (ICoinEventListener l : getListeners()) {
			l.handleError(exception);
		}
	}
	
	/**
	 * @return A list of COM ports available on the hosting machine
	 */
	public static List<String> getSerialPortNames() {
		// Lists every identifier the comm library reports, without filtering by port type.
		List<String> result = new ArrayList<String>();
        Enumeration<?> allPorts = CommPortIdentifier.getPortIdentifiers();
        while (allPorts.hasMoreElements()) {
            CommPortIdentifier candidatePort = (CommPortIdentifier) allPorts.nextElement();
            result.add(candidatePort.getName());
        }
        return result;
	}
	
	@Override
	protected void setUp() throws Exception {
		try {
	        // This enumeration only logs the ports seen; the port actually opened comes from
	        // configuration.
	        int portCount = 0;
	        Enumeration<?> allPorts = CommPortIdentifier.getPortIdentifiers();
	        while (allPorts.hasMoreElements()) {
                CommPortIdentifier candidatePort = (CommPortIdentifier) allPorts.nextElement();
                Log.info("Found communication port: '" + candidatePort.getName() + "'");
                portCount++;
            }
	        Log.info(portCount + " communication port(s) found");

            CommPortIdentifier portIdentifier = CommPortIdentifier
					.getPortIdentifier(TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.WaferEU1Configuration.serialPortName);
			if (portIdentifier.isCurrentlyOwned()) {
				throw new Exception("Error: Port is currently in use");
			} else {
				// Waits up to 1000 ms for the port to become free before open fails.
				CommPort commPort = portIdentifier.open(EU1CoinAcceptor.class.getName(), 1000);
				if (commPort instanceof SerialPort) {
					serialPort = (SerialPort) commPort;
					// 9600 baud, 8 data bits, 1 stop bit, no parity.
					serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
					InputStream in = serialPort.getInputStream();
					// Created but not started; triggerActivation starts it, so setUp must run
					// first.
					serialPortReaderThread = new Thread(new SerialPortReader(in), SerialPortReader.class.getSimpleName());
					serialPortReaderThread.setPriority(Thread.MIN_PRIORITY);
				} else {
					throw new Exception("Invalid serial port");
				}
			}
		} catch (Exception e) {
			// Any failure here, including an unknown port name, is rethrown as StandardError
			// naming the configured port.
			throw new StandardError("Serial port '"
					+ TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.WaferEU1Configuration.serialPortName
					+ "' initialization error: " + e.toString(), e);
		}
	}

	@Override
	protected void triggerActivation() throws Exception {
		serialPortReaderThread.start();
	}

	@Override
	protected void triggerInterruption() throws Exception {
		serialPortReaderThread.interrupt();
	}

	@Override
	protected void waitForCompleteInterruption() {
		// Waits with no upper bound until the reader thread has ended.
		while(serialPortReaderThread.isAlive()) {
			MiscUtils.sleepSafely(TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.WaferEU1Configuration.serialPortPollingIntervalTimeMilliseconds);
		}
	}

	@Override
	protected void cleanUp() throws Exception {
		serialPort.close();
	}
}
