/*
 * Enforces an optional session quota stored in the configuration. The check refuses a new start
 * once no sessions remain, and each ended session decrements the count and saves it immediately.
 */
package xy.phoyo;

import xy.phoyo.TheConfiguration.AdministrationConfiguration;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.translation.T;

public class SessionsLimiter {
	public static void checkSessionStartAuthorization() {
		if (! AdministrationConfiguration.sessionsLimited) return;
        
		if (AdministrationConfiguration.remainingSessions <= 0) throw new StandardError(T.to("The maximum number of authorized sessions has been reached !"));
	}

	public static void sessionEnded() {
		if (! AdministrationConfiguration.sessionsLimited) return;
		
		// A session ending with no remaining count is treated as an unexpected state.
		if (AdministrationConfiguration.remainingSessions <= 0) throw new UnexpectedError();
		
		-- AdministrationConfiguration.remainingSessions;
		// Saving right away persists the decremented quota across restarts.
		TheConfiguration.save(TheConstants.configurationFilePath);
	}
}
