// Stand-in for the Environment2 library's exception for a device without secondary storage.
package de.jockels.open;

public class NoSecondaryStorageException extends Exception {
    public NoSecondaryStorageException() {
        super("no secondary storage");
    }
}
