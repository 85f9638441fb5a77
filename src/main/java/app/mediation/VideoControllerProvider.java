package app.mediation;

import app.core.VideoController;

/**
 * An interface for providing a {@link VideoController}.
 */
public interface VideoControllerProvider {
	/**
	 * Returns the {@link VideoController}.
	 */
	VideoController getVideoController();
}
