package cz.obdalia.porter.blegui;

public interface IdLookup {

    /**
     * Lookup system id of reader.
     *
     * @param readerAddress Reader address.
     * @return system id.
     */
    int lookup(String readerAddress);
}
