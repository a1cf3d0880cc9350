/*
 * Supplies a printing strategy that adds no behavior: its lifecycle hooks do nothing, it offers no
 * administration options and no test print service. Its only action is to rethrow a print job
 * error as a StandardError that keeps the original exception as its cause.
 */
package xy.phoyo.device.printer;

import java.util.Collections;
import java.util.List;

import javax.print.PrintService;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

import xy.phoyo.error.StandardError;
import xy.phoyo.feature.AdministrationFeature;

public class DefaultPrintingStrategy extends PrintingStrategy {

	public DefaultPrintingStrategy(PrintingManager printingManager) {
		super(printingManager);
	}

	public void handlePrintjobStartEvent() throws StandardError {
	}
	
	public void handlePrintJobNoMoreEvents(PrintJobListener printJobListener, PrintJobEvent printJobEvent) {
	}

	public void handlePrintJobErrorEvent(Exception e) {
		throw new StandardError("Printing error: " + e, e);
	}

	public void handlePrintingTerminationEvent() {
	}

	public List<AdministrationFeature.AbstractOption> getAdministrationOptions() {
		return Collections.emptyList();
	}

	public void handlePrintJobStopEvent() throws StandardError {
	}

	public void handleEnvironmentSetupEvent() {
	}

	public void handleEnvironmentCleanupEvent() {
	}

	public void handlePrintingInitializationEvent() {
	}

	/**
	 * null signals that no fake print service is provided for tests.
	 */
	public PrintService getTestFakePrintService() { return null; }

}
