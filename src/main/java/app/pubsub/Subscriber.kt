/*
 * Declares an empty event type and a handler that accepts one, possibly null.
 */
package app.pubsub

public class Event

public fun interface Subscriber {
    public fun handle(event: Event?)
}
