// Stand-in for the Environment2 library (secondary external storage): uses the second entry of
// Context.getExternalFilesDirs.
package de.jockels.open;

import android.content.Context;

import java.io.File;

public class Environment2 {
    public static File getSecondaryExternalFilesDir(Context context, String type) throws NoSecondaryStorageException {
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null && dirs.length > 1 && dirs[1] != null) {
            return dirs[1];
        }
        throw new NoSecondaryStorageException();
    }
}
