/*
 * Declares two reports: one without input, one with a result code and serializable data.
 */
package app.profiles

import java.io.Serializable

public interface InstallDiagnostics {
    public fun logCompressedProfile()

    public fun reportInstallResult(resultCode: Int, data: Serializable?)
}
