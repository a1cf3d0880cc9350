package xy.phoyo.device.power;

/**
 * Notified by PowerManager around both timed and emergency standby.
 */
public interface StandByListener {
	/**
	 * called just before the standby is entered
	 */
	public void justBeforeStandBy();
	/**
	 * called just after the standby is exited
	 */
	public void justAfterStandBy();
}
