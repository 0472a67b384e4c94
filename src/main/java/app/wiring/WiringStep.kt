/*
 * Declares a step that combines a container, key and binding into one result.
 */
package app.wiring

import app.di.Container

public interface WiringStep {
    public fun combine(container: Container<*>?, key: Any?, binding: Any?): Any?
}
