package cz.obdalia.porter.blegui;

public interface IdLookup {

    /**
     * Lookup PIN of the credential for a location.
     *
     * @param location Location of the credential.
     * @return PIN, or 0 when there is none.
     */
    int lookup(String location);
}
