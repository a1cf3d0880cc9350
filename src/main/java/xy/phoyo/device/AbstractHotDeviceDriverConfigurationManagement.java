package xy.phoyo.device;

//
// "Hot" means that devices can be added to the system (and removed again) while it is running.
// They are simply detected automatically, no need to install the device manually.
// However, they may nevertheless require a specific driver, to be installed manually.
//
// This class is used to handle that condition.
//
public abstract class AbstractHotDeviceDriverConfigurationManagement<T> {

    //
    // Abstract methods
    //
    // TODO sort
    protected abstract T getExpectedDriverName();
    /**
     * Only ever called with two non-null values.
     */
    protected abstract boolean sameDriver(T one, T other);
    protected abstract void installExpectedDriver();
    protected abstract void uninstallCurrentDriver();
    protected abstract boolean isDeviceActive();
    protected abstract void activateDevice();
    protected abstract void deactivateDevice();


    private T currentDriver;

    public void manage() {
        T expectedDriver = getExpectedDriverName();
        // Reinstall unless both drivers exist and match; with no current driver or no expected
        // driver, it always proceeds.
        boolean removalAndInstallationNecessary = !(expectedDriver != null && currentDriver != null && sameDriver(expectedDriver, currentDriver));
        if (!removalAndInstallationNecessary) {
            return;
        }

        boolean wasDriverActive = false;

        // remove old driver
        if (currentDriver != null) {
            // Reactivate later only if the device was active before removal.
            if (isDeviceActive()) {
                wasDriverActive = true;
                deactivateDevice();
            }
            uninstallCurrentDriver();
        }

        // install new driver
        currentDriver = expectedDriver;
        if (currentDriver != null) {
            installExpectedDriver();
            if (wasDriverActive) {
                activateDevice();
            }
        }
    }

}
