package xy.phoyo.device.audio;

/**
 * Call back on end of a sound clip play.
 * 
 * <br/><br/>{@link #handleCompletion(int)} is called if and only if the sound was played at least once.
 * {@link #handleInterruption()} may be called in the following cases:
 * <ul>
 * 	<li> sound was never fully played </li>
 * 	<li> the sound was played at least once but was asynchronously interrupted </li>
 * </ul>
 */
public interface ISoundEndListener {
	
	/**
	 * From Audio's rotation each call comes on a new thread, so it may arrive before completion
	 * calls of the same rotation.
	 */
	void handleInterruption();
	
	/**
	 * @param remainingPlays number of remaining plays, before that completion will be triggered
	 */
	void handleCompletion(int remainingPlays);
}
