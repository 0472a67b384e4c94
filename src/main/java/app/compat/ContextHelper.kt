/*
 * Returns the context's no-backup files directory, which is left out of automatic backups.
 */
package app.compat

import android.content.Context

import java.io.File

public object ContextHelper {
    @JvmStatic
    public fun getNoBackupFilesDir(context: Context): File = context.noBackupFilesDir
}
