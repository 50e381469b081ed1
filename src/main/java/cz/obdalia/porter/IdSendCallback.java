package cz.obdalia.porter;

/**
 * Hears the steps of one ID send through {@link IdSendWorker}. Every method does nothing, so a
 * listener overrides only what it needs.
 */
public abstract class IdSendCallback {

    /**
     * The worker starts connecting to the reader.
     */
    public void onStart() {
    }

    /**
     * The link to the reader is ready and the exchange begins.
     */
    public void onSendingId() {
    }

    /**
     * The reader asks for the card PIN; answer with sendPin or cancelPin on the worker.
     *
     * @param location Location of the credential being sent.
     */
    public void onPinRequested(String location) {
    }

    /**
     * The reader accepted (true) or refused (false) the PIN.
     */
    public void onPinResult(boolean result) {
    }

    public void onMotionVerificationChanged(boolean isMotionVerificationOpen) {
    }

    public void onResult(TransferStatus status) {
    }

    /**
     * The exchange has ended and the link is closed. Called once per sendId.
     */
    public void onFinished() {
    }
}
