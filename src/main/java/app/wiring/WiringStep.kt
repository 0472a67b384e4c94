package app.wiring

import app.di.Container

public interface WiringStep {
    public fun combine(param: Container<*>?, arg1: Any?, arg2: Any?): Any?
}
