/*
 * Runs the administration menu as a chain of steps, where each step takes a screen from the
 * ExecutionWindow, fills it, and picks the next step from the user's answer. getFirstStep enters
 * through a password step when an access code is configured, or goes straight to the board
 * otherwise. The board lists the options from getOptions and from the printing strategy, and
 * choosing one returns that option as the next step. Some steps share fields with later ones, so
 * their order matters: LAST_PRINT loads lastPrintImage for LAST_PRINT_EXECUTION, and
 * TOOL_SELECTION sets currentTool for the confirmation, execution and report steps, which also
 * pass lastToolExecutionError along.
 */
package xy.phoyo.feature;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import xy.phoyo.Log;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.TheDatabase;
import xy.phoyo.device.power.PowerManager;
import xy.phoyo.device.printer.FormattedPicturePrintingManager;
import xy.phoyo.device.printer.PrintingManager;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.screen.AbstractScreen;
import xy.phoyo.screen.ConfirmationScreen;
import xy.phoyo.screen.JobScreen;
import xy.phoyo.screen.PasswordScreen;
import xy.phoyo.screen.SelectionScreen;
import xy.phoyo.screen.TextualInformationScreen;
import xy.phoyo.translation.T;
import xy.phoyo.util.Accessor;
import xy.phoyo.util.CommandExecutor;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.TextUtils;
import xy.phoyo.window.AdministrationToolsEditor;
import xy.phoyo.window.ExecutionWindow;

public class AdministrationFeature extends AbstractFeature {
	/**
	 * Shared exit entry appended to every selection list here; steps detect it by identity (==),
	 * so the same instance must be the one added and compared, and its null result is how
	 * TOOL_SELECTION tells it apart from a tool.
	 */
	static public SelectionScreen.IPossibility RETURN_POSSIBILITY = new SelectionScreen.IPossibility() {
		@Override public Image getImage() { return ImageCache.PHOYO_INSTANCE.get(TheConstants.returnImageFilePath); }
		@Override public String getTitle() { return T.to("Return"); }
		@Override public String getSubTitle() { return null; }
		@Override public String getDescription() { return T.to("Return to the previous screen"); }
		@Override public Object getResult() { return null; } // null means return possibility
	};
	/**
	 * One external command the operator can launch from the Tools menu; the timeout defaults to 15
	 * seconds and the output of the last run is kept for the report.
	 */
	static public class Tool {
		public String title = "";
		public String command = "";
		public int timeOutSeconds = 15;
		public String description = "";

		@Override
		public String toString() {
			return Tool.class.getSimpleName()+" \""+this.title+"\"";
		}

		/**
		 * Created anew by each run(), so getLastExecutionReport must only be called after run();
		 * the command's standard output and error both go into this one buffer.
		 */
		ByteArrayOutputStream lastExecutionOutput; 

		public void run() throws Exception {
			this.lastExecutionOutput = new ByteArrayOutputStream();
			// A one-element array lets the anonymous thread hand its exception back, since the
			// inner class can only capture final locals.
			final Exception[] error = new Exception[1];
			Thread commandThread = new Thread(MiscUtils.formatThreadName(Tool.class, "Runner")) {
				public void run() {
					try {
						CommandExecutor.run(command, true, lastExecutionOutput, lastExecutionOutput);
					} catch (Exception e) {
						error[0] = e;
					}
				}
			};
			commandThread.start();
			// Waits timeOutSeconds*1000 milliseconds, e.g. 15 gives 15000; a value of 0 makes join
			// wait without limit, and a product beyond the int range turns negative, which join
			// rejects with an IllegalArgumentException.
			try { commandThread.join(this.timeOutSeconds*1000); } catch (InterruptedException e) { throw new UnexpectedError(e); }
			// error reporting
			if (error[0] != null) throw error[0];
			// timeout reporting
			if (commandThread.isAlive()) {
				// The error check comes first, so a command that failed before the deadline
				// reports its own exception rather than a timeout; a thread still alive after the
				// join is interrupted and reported as a timeout.
				Log.info("Tool execution time out");
				commandThread.interrupt();
				throw new Exception("Tool execution time out");
			}
			
		}

		/**
		 * With title "Backup" and no output, the result is the title line between four hashes, two
		 * blank lines, the translated "Execution Report:" line and the translated "<Not
		 * available>" placeholder.
		 */
		public String getLastExecutionReport() {
			String toolOutputString = this.lastExecutionOutput.toString();
			StringBuilder result = new StringBuilder();
			result.append("#### " + this.title + " ####");
			result.append("\n\n\n---> " + T.to("Execution Report") + ":");
			if (toolOutputString.length()==0) result.append("\n" + T.to("<Not available>"));
			else result.append("\n" + toolOutputString);
			return result.toString();
		}
	};

	// ----------------------------------------

	private ProductExecutionFeature productExecution;

	/**
	 * Reuses the product execution's window and keeps the feature itself so FREE_SESSION can mark
	 * its current session free.
	 */
	public AdministrationFeature(ProductExecutionFeature productExecution) {
		super(productExecution.getExecutionWindow());
		this.productExecution = productExecution;
	}

	////////////////////////////////////////
	//
	// PASSWORD access entrance
	
   AbstractStep PASSWORD = new AbstractStep() {
      @Override public PasswordScreen getScreen(ExecutionWindow w) { return w.getScreen(PasswordScreen.class); }
      // A correct code opens the board; any other entry leads to the retry question instead of
      // leaving at once.
      @Override public AbstractStep getNext(ExecutionWindow w) {
      	if (w.getScreen(PasswordScreen.class).wasScreenPasswordOK())
      		return ADMINISTRATION_BOARD;
      	else return PASSWORD_RETRY_CONFIRMATION;
      }
   };
   AbstractStep PASSWORD_RETRY_CONFIRMATION = new AbstractStep() {
      @Override public ConfirmationScreen getScreen(ExecutionWindow w) {
				ConfirmationScreen screen = AdministrationFeature.this.getExecutionWindow().getScreen(ConfirmationScreen.class);
				screen.setScreenQuestion(T.to("Wrong code. Retry?"));
				screen.setScreenAssistanceSpeech(null);
      	return screen;
      }
      // Confirming loops back to PASSWORD with no limit on attempts; declining returns null.
      @Override public AbstractStep getNext(ExecutionWindow w) { if (getScreen(w).wasScreenConfirmed()) return PASSWORD; else return null; }
   };

	////////////////////////////////////////
	//
	// ADMINISTRATION BOARD

	public AbstractStep ADMINISTRATION_BOARD = new AbstractStep() {
		// Remembers the highlighted entry between visits so returning from an option keeps the
		// cursor there; choosing Return resets it to the first entry.
		int lastSelectionIndex = 0; 
      @Override
      public SelectionScreen getScreen(ExecutionWindow w) {
      	SelectionScreen screen = w.getScreen(SelectionScreen.class);
      	return screen;
      }
      @Override public void setUp(ExecutionWindow w) {
				SelectionScreen screen = getScreen(w);
        screen.setScreenTitle(T.to("Administration"));
      	// The board can be interrupted only when this feature is not the one in charge of the idle
      	// state.
      	screen.setScreenInterruptible(!isInChargeOfIdleState());
        screen.setScreenAssistanceSpeech(null);
        List<SelectionScreen.IPossibility> possibilities = new ArrayList<SelectionScreen.IPossibility>();
          // ---> additional options
      		List<AbstractOption> allOptions = new ArrayList<AbstractOption>();
      		allOptions.addAll(getOptions());
      		// Options from the current printing strategy are appended after the built-in ones, so
      		// they always appear below them and above Return.
      		allOptions.addAll(FormattedPicturePrintingManager.get().getPrintingStrategy().getAdministrationOptions());
      		// Each option is wrapped so the screen shows its title, image and description, and the
      		// option itself comes back as the choice result.
      		for (final AbstractOption option : allOptions)
      			possibilities.add(new SelectionScreen.IPossibility() {
      				@Override public String getTitle() { return option.getTitle(); }
      				@Override public Image getImage() { return option.getImage(); }
      				@Override public String getSubTitle() { return null; }
      				@Override public String getDescription() { return option.getDescription(); }
      				@Override public Object getResult() { return option; }
      		});
          // ---> leave possibility
      		possibilities.add(RETURN_POSSIBILITY);
      		// --->
      		screen.setScreenPossibilities(possibilities, this.lastSelectionIndex);
      		screen.setScreenChoiceAttributesUpdateIntervalMilliseconds(-1L);
      }
      @Override public AbstractStep getNext(ExecutionWindow w) {
      	SelectionScreen.IPossibility choice = getScreen(w).getScreenChoice();
      	// ---> manual selection invariant
        if (choice == RETURN_POSSIBILITY) {
      		this.lastSelectionIndex = 0;
        	return null;
        }
        this.lastSelectionIndex = getScreen(w).getScreenSelectionIndex();
      	// The chosen option becomes the next step directly, because options are steps themselves.
      	return (AbstractOption) choice.getResult();
      }
   };
	// ---> options behavior

	public abstract class AbstractOption extends AbstractStep {
		public AbstractOption() {
			super();
		}
		public abstract Image getImage();
		public abstract String getTitle();
		public abstract String getDescription();
	}
	/**
	 * The list order is the board order. Credit reset needs payment to be enabled, and free
	 * sessions need payment plus allowFreeSession, so with payment off neither appears. Tools need
	 * at least one configured tool, volume needs both volume commands to be non-empty, and reset
	 * needs the power manager to allow restarts.
	 */
	public List<AbstractOption> getOptions() {
		List<AbstractOption> result = new ArrayList<AbstractOption>();
		result.add(LAST_PRINT);
		if (TheConfiguration.PaymentConfiguration.enabled) result.add(RESET_CREDIT);
		result.add(SHOW_LAST_EVENTS);
		if (TheConfiguration.PaymentConfiguration.enabled && TheConfiguration.AdministrationConfiguration.allowFreeSession) {
			result.add(FREE_SESSION);
		}
		if (AdministrationToolsEditor.parseConfiguration().size()>0)
			result.add(TOOL_SELECTION);
		if (TheConfiguration.SystemConfiguration.increaseVolumeCommand.length()>0 &&
				TheConfiguration.SystemConfiguration.decreaseVolumeCommand.length()>0)
			result.add(CHANGE_VOLUME);
		if (PowerManager.get().canRestart()) result.add(RESET_SYSTEM);
		return result;
	}

	// ---> REPRINT, CREDIT and EVENTS

	AbstractOption LAST_PRINT = new AbstractOption() {
		@Override public Image getImage() { return ImageCache.PHOYO_INSTANCE.get(TheConstants.printImageFilePath); }
		@Override public String getTitle() { return T.to("Re-print"); }
		@Override public String getDescription() { return T.to("Re-launch the last printing"); }

		@Override
		public SelectionScreen getScreen(ExecutionWindow w) {
			SelectionScreen screen = w.getScreen(SelectionScreen.class);
			return screen;
		}

		@Override
		public void setUp(ExecutionWindow w) {
			SelectionScreen screen = getScreen(w);
			screen.setScreenInterruptible(true);
			screen.setScreenAssistanceSpeech(null);
			// Without the last-print file the list holds only Return under a "No print yet" title,
			// so any choice goes back to the board.
			File file = new File(TheConstants.lastPrintImageFilePath);
    	List<SelectionScreen.IPossibility> possibilities = new ArrayList<SelectionScreen.IPossibility>();
			if (!file.exists()) {
        screen.setScreenTitle(T.to("No print yet"));
			} else {
      	// ---> job building
        screen.setScreenTitle(T.to("Re-print"));
  			// The loaded image is stored on the feature because LAST_PRINT_EXECUTION prints it
  			// later; a read failure is rethrown as a StandardError.
  			try { AdministrationFeature.this.lastPrintImage = ImageUtils.loadAdaptedImage(file); }
  			catch (IOException e) { throw new StandardError(e.toString(), e); }
  			// The paper effect is applied only to the preview shown on screen, while the choice
  			// result stays the unmodified image that gets printed.
  			final BufferedImage lastPrintPreview = ImageUtils.addRealisticPaperEffect(AdministrationFeature.this.lastPrintImage);
      	possibilities.add(new SelectionScreen.IPossibility() {
      		@Override public String getTitle() { return T.to("Last print"); }
      		@Override public String getSubTitle() { return null; } 
      		@Override public Object getResult() { return AdministrationFeature.this.lastPrintImage; }
      		@Override public Image getImage() { return lastPrintPreview; }
      		@Override public String getDescription() { return T.to("Re-launch the last printing"); }
        });
			}
      possibilities.add(RETURN_POSSIBILITY);
      // --->
      screen.setScreenPossibilities(possibilities, 0);
      screen.setScreenChoiceAttributesUpdateIntervalMilliseconds(-1L);
		}
		@Override
		public AbstractStep getNext(ExecutionWindow w) {
			SelectionScreen screen = getScreen(w);
    	SelectionScreen.IPossibility choice = screen.getScreenChoice();
      // ---> manual selection invariant
    	if (choice == RETURN_POSSIBILITY) return ADMINISTRATION_BOARD;
    	else return LAST_PRINT_EXECUTION;
		}
	};

	private BufferedImage lastPrintImage;
	AbstractStep LAST_PRINT_EXECUTION = new AbstractStep() {
		@Override
		public JobScreen getScreen(ExecutionWindow w) {
			// The job builds a fresh PrintingManager, prints the image loaded by LAST_PRINT
			// without margins and then signals completion; afterwards control always returns to
			// the board.
			JobScreen screen = w.getScreen(JobScreen.class);
			screen.setScreenMessage(T.t("Printing...."));
			screen.setScreenJob(new Runnable() {
				@Override
				public void run() {
			  PrintingManager printingManager = new PrintingManager();
		    printingManager.printWithoutMargins(lastPrintImage);
					MiscUtils.alertForCompletion();
				}
			});
			screen.setScreenAssistanceSpeech(null);
			return screen;
		}
		@Override
		public AbstractStep getNext(ExecutionWindow w) {
			return ADMINISTRATION_BOARD;
		}
	};

	AbstractOption RESET_CREDIT = new AbstractOption() {
		@Override public Image getImage() { return ImageCache.PHOYO_INSTANCE.get(TheConstants.noMoneyImageFilePath); }
		@Override public String getTitle() { return T.to("Clear the credit"); }
		@Override public String getDescription() { return T.to("Cancel the current credit"); }

		@Override
		public AbstractScreen getScreen(ExecutionWindow w) {
			AbstractScreen screen;
			// The screen depends on the credit: with a positive credit a confirmation shows the
			// formatted amount, and with zero an information screen just says there is no credit.
			if (w.getCurrentCredit() > 0) {
				ConfirmationScreen confirmationScreen = w.getScreen(ConfirmationScreen.class);
				confirmationScreen.setScreenQuestion(MessageFormat.format(T.to("Credit: {0}. Cancel?"), TextUtils.formatMoney(w.getCurrentCredit())));
				confirmationScreen.setScreenAssistanceSpeech(null);
				screen = confirmationScreen;
			} else {
				TextualInformationScreen textualInformationScreen = w.getScreen(TextualInformationScreen.class);
				textualInformationScreen.setScreenTitle(T.to("No credit"));
				textualInformationScreen.setScreenMessage("");
				textualInformationScreen.setScreenAssistanceSpeech(null);
				screen = textualInformationScreen;
			}
			return screen;
		}
		@Override
		public AbstractStep getNext(ExecutionWindow w) {
			// The credit is tested again before reading the confirmation, so the confirmation
			// screen is only consulted when it was the one shown; with zero credit the step goes
			// straight back to the board.
			if (w.getCurrentCredit() > 0 && w.getScreen(ConfirmationScreen.class).wasScreenConfirmed())
				w.resetCredit();
			return ADMINISTRATION_BOARD;
		}
	};

   AbstractOption SHOW_LAST_EVENTS = new AbstractOption() {
		@Override public Image getImage() { return ImageCache.PHOYO_INSTANCE.get(TheConstants.reportImageFilePath); }
		@Override public String getTitle() { return T.to("Last events"); }
		@Override public String getDescription() { return MessageFormat.format(T.to("View the {0} last events"), TheConfiguration.AdministrationConfiguration.lastEventsMaximumCount); }

		@Override
		public AbstractScreen getScreen(ExecutionWindow w) {
			TextualInformationScreen screen = w.getScreen(TextualInformationScreen.class);
			screen.setScreenTitle(T.to("Last events"));
			screen.setScreenMessage(getLastSellsText());
			screen.setScreenAssistanceSpeech(null);
			return screen;
		}

		@Override
		public AbstractStep getNext(ExecutionWindow w) {
			return ADMINISTRATION_BOARD;
		}
		
		// Lists the events returned by the database one per line, with line breaks only between
		// them, or a fixed message when the array is empty. The header always states the
		// configured maximum, so with a maximum of 20 and 3 stored events it still reads "The 20
		// last events".
		private String getLastSellsText() {
			StringBuilder result = new StringBuilder();
			TheDatabase.Event[] lastEvents = TheDatabase.getLastEvents(TheConfiguration.AdministrationConfiguration.lastEventsMaximumCount);
			if (lastEvents.length != 0) {	
				result.append(MessageFormat.format(T.to("The {0} last events:") +"\n\n", TheConfiguration.AdministrationConfiguration.lastEventsMaximumCount));
				boolean first = true;
				for (TheDatabase.Event ev : lastEvents) {
					if (!first) result.append("\n"); else first = false;
					result.append(ev.toString());
				}
			} else {
				result.append(T.to("No event yet!"));
			}
			return result.toString();
		}
	};

	////////////////////////////////////////
	//
	// TOOLS execution

   AbstractOption TOOL_SELECTION = new AbstractOption() {
		// Cursor memory for the tool list: it is reset to 0 after a tool is picked and set to the
		// selected index when leaving.
		int lastSelectionIndex = 0;
		@Override public Image getImage() { return ImageCache.PHOYO_INSTANCE.get(TheConstants.toolsImageFilePath); }
		@Override public String getTitle() { return T.to("Tools"); }
		@Override public String getDescription() { return T.to("Access to additional features"); }

		@Override
		public SelectionScreen getScreen(ExecutionWindow w) {
			SelectionScreen screen = w.getScreen(SelectionScreen.class);
			screen.setScreenTitle(T.to("Tools"));
			screen.setScreenInterruptible(true);
			screen.setScreenAssistanceSpeech(null);
  		List<SelectionScreen.IPossibility> possibilities = new ArrayList<SelectionScreen.IPossibility>();
  		// The tool configuration is parsed again each time the screen is built, so edits show up
  		// on the next visit.
  		for (final Tool tool : AdministrationToolsEditor.parseConfiguration()) {
				possibilities.add(new SelectionScreen.IPossibility() {
					@Override public String getTitle() { return tool.title; }
					@Override public Image getImage() { return ImageCache.PHOYO_INSTANCE.get(TheConstants.toolsImageFilePath); }
					@Override public String getSubTitle() { return null; }
					@Override public String getDescription() { return tool.description; }
					@Override public Object getResult() { return tool; }
   		});
  		}
      possibilities.add(RETURN_POSSIBILITY);
  		screen.setScreenPossibilities(possibilities, this.lastSelectionIndex);
  		screen.setScreenChoiceAttributesUpdateIntervalMilliseconds(-1L);
  		return screen;
		}

		@Override
		public AbstractStep getNext(ExecutionWindow w) {
			// Choosing Return yields the exit entry's null result, which sends the user back to
			// the board; any tool is kept in currentTool for the following steps.
			currentTool = (Tool)getScreen(w).getScreenChoice().getResult();
    	if (currentTool != null) {
    		this.lastSelectionIndex = 0;
    		return TOOL_EXECUTION_CONFIRMATION;
    	} else {
        this.lastSelectionIndex = getScreen(w).getScreenSelectionIndex();
    		return ADMINISTRATION_BOARD;
    	}
		}
	};

	/**
	 * Set by TOOL_SELECTION and read by the confirmation, execution and report steps, so those
	 * steps assume a tool has been chosen first.
	 */
	private Tool currentTool;
	
   AbstractStep TOOL_EXECUTION_CONFIRMATION = new AbstractStep() {
		@Override
		public ConfirmationScreen getScreen(ExecutionWindow w) {
			ConfirmationScreen screen = w.getScreen(ConfirmationScreen.class);
			screen.setScreenQuestion(T.to("Start execution?"));
			screen.setScreenAssistanceSpeech(null);
			return screen;
		}

		@Override
		public AbstractStep getNext(ExecutionWindow w) {
			// Declining returns to the tool list rather than to the board.
			if (getScreen(w).wasScreenConfirmed()) return TOOL_EXECUTION;
			else return TOOL_SELECTION;
		}
	};
	
   AbstractStep TOOL_EXECUTION = new AbstractStep() {
		@Override
		public JobScreen getScreen(ExecutionWindow w) {
			JobScreen screen = w.getScreen(JobScreen.class);
			screen.setScreenMessage(MessageFormat.format(T.t("Executing ''{0}''..."), currentTool.title));
			// The job runs the tool on the job screen; success clears the stored error and signals
			// completion, while failure logs the exception and keeps it for getNext.
			screen.setScreenJob(new Runnable() {
				@Override
				public void run() {
					try {
						currentTool.run();
						lastToolExecutionError = null;
						MiscUtils.alertForCompletion();
					} catch (Exception e) {
						Log.error(e);
						lastToolExecutionError = e;
					}
				}
			});
			screen.setScreenAssistanceSpeech(null);
			return screen;
		}
		@Override
		public AbstractStep getNext(ExecutionWindow w) {
			// On failure, the message is combined with the tool's execution report into a new
			// exception that keeps the original as its cause. An ErrorFeature is built with
			// TOOL_SELECTION as its third argument, and the flow continues at that feature's first
			// step.
			if (lastToolExecutionError != null) {
	   		Exception error = new Exception(lastToolExecutionError.toString()+"\n\n"+currentTool.getLastExecutionReport(), lastToolExecutionError);
	   		return new ErrorFeature(w, error, TOOL_SELECTION).getFirstStep();
			} else {
				return TOOL_EXECUTION_REPORT;
			}
		}

	};
	
	AbstractStep TOOL_EXECUTION_REPORT = new AbstractStep() {
		@Override public AbstractScreen getScreen(ExecutionWindow w) {
			TextualInformationScreen screen =  w.getScreen(TextualInformationScreen.class);
			screen.setScreenTitle(T.to("Finish"));
			// Shows the output collected by the last run of the current tool.
			screen.setScreenMessage(currentTool.getLastExecutionReport());
			screen.setScreenAssistanceSpeech(null);
			return screen;
		}
		@Override
		public AbstractStep getNext(ExecutionWindow w) {
			return TOOL_SELECTION;
		}
	};
	/**
	 * Written by the execution job and read by getNext right afterwards, so getNext sees the
	 * outcome of the latest run only.
	 */
	private Exception lastToolExecutionError;

	////////////////////////////////////////
	//
	// FREE SESSION
	
	AbstractOption FREE_SESSION = new AbstractOption() {
		@Override public Image getImage() { return ImageCache.PHOYO_INSTANCE.get(TheConstants.accessImageFilePath); }
		@Override public String getTitle() { return T.to("Free session"); }
		@Override public String getDescription() { return T.to("Start a free photo session"); }

		@Override
		public ConfirmationScreen getScreen(ExecutionWindow w) {
			ConfirmationScreen screen = w.getScreen(ConfirmationScreen.class);
			screen.setScreenQuestion(T.to("Start the session?"));
			screen.setScreenAssistanceSpeech(null);
			return screen;
		}

		@Override
		public AbstractStep getNext(ExecutionWindow w) {
			// Confirming marks the product execution's current session as free and returns null
			// instead of a step; declining goes back to the board.
			if (getScreen(w).wasScreenConfirmed()) {
				AdministrationFeature.this.productExecution.setCurrentSessionFree(true);
				return null;
			} else {
				return ADMINISTRATION_BOARD;
			}
		}
	};
	
	////////////////////////////////////////
	//
	// SYSTEM RESET
	
	AbstractOption RESET_SYSTEM = new AbstractOption() {
		@Override public Image getImage() { return ImageCache.PHOYO_INSTANCE.get(TheConstants.refreshImageFilePath); }
		@Override public String getTitle() { return T.to("Reset"); }
		@Override public String getDescription() { return T.to("Reboot the system"); }

		@Override
		public ConfirmationScreen getScreen(ExecutionWindow w) {
			ConfirmationScreen screen = w.getScreen(ConfirmationScreen.class);
			screen.setScreenQuestion(T.to("Reboot the system?"));
			screen.setScreenAssistanceSpeech(null);
			return screen;
		}

		@Override
		public AbstractStep getNext(ExecutionWindow w) {
			// After asking the power manager to restart, the step returns itself rather than the
			// board.
			if (getScreen(w).wasScreenConfirmed()) {
        PowerManager.restart();
				return this;
			} else return ADMINISTRATION_BOARD;
		}
	};
	
	////////////////////////////////////////
	//
	// VOLUME

	AbstractOption CHANGE_VOLUME = new AbstractOption() {
		// Cursor memory so repeated presses stay on the same button, e.g. pressing Reduce at index
		// 1 twice keeps index 1 selected.
		int lastSelectionIndex = 0;
		@Override public Image getImage() { return ImageCache.PHOYO_INSTANCE.get(TheConstants.soundImageFilePath); }
		@Override public String getTitle() { return T.to("Volume"); }
		@Override public String getDescription() { return T.to("Change the sound level"); }

		@Override
		public void setUp(ExecutionWindow w) {
			SelectionScreen screen = getScreen(w);
			screen.setScreenTitle(T.to("Volume"));
			screen.setScreenInterruptible(true);
			// Unlike the other screens here, this one sets the success sound as its assistance
			// speech.
			screen.setScreenAssistanceSpeech(TheConstants.successSoundData);
			// The two entries return Boolean true for Increase and false for Reduce, which getNext
			// casts back to choose the configured command.
			screen.setScreenPossibilities(Arrays.asList(new SelectionScreen.IPossibility[] { new SelectionScreen.IPossibility() {
					@Override public String getTitle() { return T.to("Increase"); }
					@Override public String getSubTitle() { return null; }
					@Override public String getDescription() { return T.to("Increase the sound level"); }
					@Override public Image getImage() { return ImageUtils.getTextImage("+", 50, TheConfiguration.ScreensConfiguration.colorOfText); }
					@Override public Object getResult() { return true; }
				}, new SelectionScreen.IPossibility() {
					@Override public String getTitle() { return T.to("Reduce"); }
					@Override public String getSubTitle() { return null; }
					@Override public String getDescription() { return T.to("Reduce the sound level"); }
					@Override public Image getImage() { return ImageUtils.getTextImage("-", 50, TheConfiguration.ScreensConfiguration.colorOfText); }
					@Override public Object getResult() { return false; }
				},
				RETURN_POSSIBILITY,}), this.lastSelectionIndex);
			screen.setScreenChoiceAttributesUpdateIntervalMilliseconds(-1L);
		}

		@Override
		public SelectionScreen getScreen(ExecutionWindow w) {
			SelectionScreen screen = w.getScreen(SelectionScreen.class);
			return screen;
		}
		
		@Override
		public AbstractStep getNext(ExecutionWindow w) {
      SelectionScreen.IPossibility choice = getScreen(w).getScreenChoice();
      if (choice == RETURN_POSSIBILITY) {
      	this.lastSelectionIndex = 0;
      	return ADMINISTRATION_BOARD;
      }
      // The index is stored before running the command so the redisplayed screen keeps the pressed
      // button highlighted.
      this.lastSelectionIndex = getScreen(w).getScreenSelectionIndex();
      boolean increaseElseDecrese = (Boolean)choice.getResult();
      if (increaseElseDecrese) { CommandExecutor.run(TheConfiguration.SystemConfiguration.increaseVolumeCommand, true); }
      else { CommandExecutor.run(TheConfiguration.SystemConfiguration.decreaseVolumeCommand, true); }
			// Returning this step shows the volume screen again, so the level can be changed
			// several times before leaving with Return.
			return this;
		}
	};

	////////////////////////////////////////
	//
	// MISCELLANEOUS
	
	@Override
	public AbstractStep getFirstStep() {
		// An empty access code skips the password step entirely.
		if (TheConfiguration.AdministrationConfiguration.administrationScreenAccessCheatCode.length() == 0)
			return ADMINISTRATION_BOARD;
		else return PASSWORD;
	}
	
	@Override
	protected AbstractStep defaultOnResume(AbstractStep abstractStep, ExecutionWindow w) {
		// Returns null for every step passed in.
		return null;
	}
	
	////////////////////////////////////////
	//
	// OPTION BUILDING

	public AbstractOption createOption(final Image image, final String title, final String description, final Runnable initializer, final Accessor<AbstractScreen> screenAccessor, final Accessor<AbstractStep> nexStepAccessor) {
		// Builds an option from callbacks instead of a subclass: setUp runs the initializer, and
		// the screen and next step come from the accessors on each call, so they are read when
		// needed rather than when the option is built.
		return new AbstractOption() {
			@Override public void setUp(ExecutionWindow w) { initializer.run(); }
			@Override public AbstractStep getNext(ExecutionWindow w) { return nexStepAccessor.get(); }
			@Override public AbstractScreen getScreen(ExecutionWindow w) { return screenAccessor.get(); }
			@Override public String getTitle() { return title; }
			@Override public String getDescription() { return description; }
			@Override public Image getImage() { return image; }
		};
	}
	
	
	////////////////////////////////////////
	//
	// DEBUG
	
	public static void main(String[] args) {
		// Initializes the application and opens a window whose main feature is an administration
		// feature built on ProductExecutionFeature.NULL, so the menu can be tried without a real
		// product session.
		Main.initializeApplication();
		ExecutionWindow w = new ExecutionWindow() {
			private static final long serialVersionUID = 1L;

			@Override public AbstractFeature getMainFeature() {
				return new AdministrationFeature(ProductExecutionFeature.NULL);
			}};
			w.setVisible(true);
	}
	
}
