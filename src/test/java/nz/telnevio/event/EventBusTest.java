/*
 * Checks EventBus dispatch. A subscription carries an owner, an event class and a handler, and
 * post delivers only to subscribers of the posted event's class. A filter may narrow delivery to
 * the owners it accepts. post returns the event, so callers can read its cancel flag. The tests
 * also cover subscribing and unsubscribing from inside a handler, and a failing handler being
 * reported with its owner while the rest still run.
 */
package nz.telnevio.event;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventBusTest {

    @Test
    void postsToSubscribersOfTheTypeThatPassTheFilter() {
        EventBus bus = new EventBus();
        List<String> seen = new ArrayList<>();
        bus.subscribe(new EventBus.Subscription<>("render", TickEvent.class, e -> seen.add("render tick")));
        bus.subscribe(new EventBus.Subscription<>("combat", TickEvent.class, e -> seen.add("combat tick")));
        bus.subscribe(new EventBus.Subscription<>("chat", ChatSendEvent.class, ChatSendEvent::cancel));

        // The filter is given each owner, so only render's handler runs; combat is subscribed to
        // the same class but skipped.
        bus.post(TickEvent.INSTANCE, owner -> owner.equals("render"));
        // Nothing subscribed to PreTickEvent, so this post reaches nobody.
        bus.post(PreTickEvent.INSTANCE);

        assertEquals(List.of("render tick"), seen);
        assertTrue(bus.post(new ChatSendEvent("hi", false)).isCancelled());
        assertFalse(bus.hasListeners(PreTickEvent.class));
    }

    @Test
    void handlersMayChangeSubscriptionsWhilePosting() {
        EventBus bus = new EventBus();
        List<String> seen = new ArrayList<>();
        var late = new EventBus.Subscription<>("late", TickEvent.class, e -> seen.add("late"));
        var second = new EventBus.Subscription<>("second", TickEvent.class, e -> seen.add("second"));
        List<EventBus.Subscription<?>> once = new ArrayList<>();
        // Keeping the subscription in a list lets its own handler reach it and unsubscribe itself.
        once.add(new EventBus.Subscription<>("once", TickEvent.class, e -> {
            seen.add("once");
            bus.unsubscribe(once.getFirst());
            bus.unsubscribe(second);
            bus.subscribe(late);
        }));
        bus.subscribe(once.getFirst());
        bus.subscribe(second);

        // In the first post, once removes itself and second and adds late. second doesn't run, so
        // removals apply at once, and late doesn't run either, so additions wait for the next
        // post, where only late runs.
        bus.post(TickEvent.INSTANCE);
        bus.post(TickEvent.INSTANCE);

        assertEquals(List.of("once", "late"), seen);
    }

    @Test
    void anErrorGoesToTheHandlerWithItsOwnerAndTheRestStillRun() {
        EventBus bus = new EventBus();
        List<Object> seen = new ArrayList<>();
        bus.setErrorHandler((owner, error) -> seen.add(owner + ": " + error.getMessage()));
        // The failing handler is subscribed first to show that its exception doesn't stop the
        // handlers after it.
        bus.subscribe(new EventBus.Subscription<>("bad", TickEvent.class, e -> { throw new IllegalStateException("boom"); }));
        bus.subscribe(new EventBus.Subscription<>("good", TickEvent.class, seen::add));

        bus.post(TickEvent.INSTANCE);

        assertEquals(List.of("bad: boom", TickEvent.INSTANCE), seen);
    }
}
