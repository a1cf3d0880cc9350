/*
 * Base for printer-specific behavior attached to a PrintingManager. Subclasses implement hooks for
 * environment setup and cleanup, print job start, stop and error, and printing initialization and
 * termination. The base class keeps shared state: a newest-first report of events, the last error,
 * and the owning manager. A subclass asks for a retry through scheduleNewPrintingAttempt, which
 * sets the manager's retry flag. enrichErrorMessage appends the report to error texts.
 */
package xy.phoyo.device.printer;

import java.util.ArrayList;
import java.util.List;

import javax.print.PrintService;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

import xy.phoyo.Log;
import xy.phoyo.error.StandardError;
import xy.phoyo.feature.AdministrationFeature;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.TextUtils;

public abstract class PrintingStrategy {
	private List<String> report = new ArrayList<String>();
	private StandardError lastError;
	private PrintingManager printingManager;

	public abstract PrintService getTestFakePrintService();
	public abstract void handleEnvironmentSetupEvent();
	public abstract void handleEnvironmentCleanupEvent();
	public abstract void handlePrintjobStartEvent() throws StandardError;
	public abstract void handlePrintJobStopEvent() throws StandardError;
	public abstract void handlePrintJobNoMoreEvents(PrintJobListener printJobListener, PrintJobEvent printJobEvent);
	public abstract void handlePrintingInitializationEvent();
	public abstract void handlePrintingTerminationEvent();
	public abstract void handlePrintJobErrorEvent(Exception e);
	public abstract List<AdministrationFeature.AbstractOption> getAdministrationOptions();
	/**
	 * Returns false by default; subclasses may override it.
	 */
	public boolean triggeredRecentWakeUp() {return false;}
	public PrintingStrategy(PrintingManager printingManager) { this.printingManager = printingManager; }

	 /**
	  * To be called within the strategy to notify that printing should be retried
	  */
	protected void scheduleNewPrintingAttempt() {
		Log.info("Scheduling another printing attempt"); 
		getManager().setRetrying(true);
	}
	
	 /**
	  * To be called within the strategy 
	  */
	protected boolean isPrintingAttemptScheduled() {
		return getManager().isRetrying();
	}

	public void resetReport() {
		report.clear();
	}
	
	public void reportEvent(String evtDesc) {
		// Inserted at index 0, so the report lists the newest event first.
		report.add(0, "- " + TextUtils.getDefaultDateFormat().format(MiscUtils.now()) + " " + evtDesc);
	}
	
	protected String enrichErrorMessage(String msg) {
		String result = "Printing error: " + msg.toString();
		// With an empty report, the message gets only the "Printing error: " prefix.
		if(report.size()>0) {
			result += "\n>>> Events:\n"+TextUtils.stringJoin(report, "\n")+"\n<<<";
		}
		return result;
	}
	
	protected PrintingManager getManager() {
		return this.printingManager;
	}

	public StandardError getLastError() {
		return this.lastError;
	}

	protected void setLastError(StandardError error) {
		this.lastError = error;
		// Passing null clears the error without logging anything.
		if(error!=null) Log.error(error.toString());
	}

}
