package app.base

import android.app.Activity

import app.bridge.UpdatePlugin

// The host's binding: its activity, and where result listeners are added.
public interface BindingAdapter {
    public val activity: Activity

    public fun addResultListener(listener: UpdatePlugin?)
}

public class UnexpectedStateError : IllegalStateException()
