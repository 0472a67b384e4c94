/*
 * Declares an Activity subclass that adds nothing to the platform class.
 */
package app.host

import android.app.Activity

public class HostActivity : Activity()
