package cz.obdalia.porter;

/**
 * Transfer status that is sent to the callback method.
 */
public enum TransferStatus {
    OK, // No error. Card has been successfully transferred to the patron.
    ERROR_WRONG_KEY, // Location is known, however card key from the database is not accepted by the patron.
    ERROR_UNKNOWN_LOCATION, // Location is not in the table of locations the service knows about.
    ERROR_COMMUNICATION_FAILED // Communication with the patron has failed.
}
