/*
 * Contract for FrameDispatcher handlers: handle returns false to consume an event.
 */
package unnamed;

public interface FrameHandler {
    void activate();

    boolean handle(Object event, Object[] args);
}
