/*
 * Carries the two-byte status word sent back for a failed command, plus the TransferStatus
 * reported to notifyStatus; the one-argument constructor reports ERROR_COMMUNICATION_FAILED.
 */
package cz.obdalia.porter;

class ApduException extends Exception {
    private byte[] statusWord;

    private TransferStatus status;


    public ApduException(byte[] statusWord) {
        this.statusWord = statusWord;
        this.status = TransferStatus.ERROR_COMMUNICATION_FAILED;
    }


    public ApduException(byte[] statusWord, TransferStatus status) {
        this.statusWord = statusWord;
        this.status = status;
    }

    public byte[] getStatusWord() {
        return statusWord;
    }

    public TransferStatus getStatus() {
        return status;
    }
}
