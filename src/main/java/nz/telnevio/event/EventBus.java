package nz.telnevio.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Hands each posted event to the handlers subscribed to its exact class, in subscription order. A
 * handler that throws is reported to the error handler with its subscription's owner, and the
 * remaining handlers still run.
 */
public final class EventBus {

    /** A handler for one event type, declared on behalf of {@code owner} (usually a module). */
    public record Subscription<E>(Object owner, Class<E> type, Consumer<? super E> handler) {}

    private final Map<Class<?>, List<Subscription<?>>> byType = new ConcurrentHashMap<>();
    private BiConsumer<Object, Throwable> errorHandler = (owner, error) -> {};

    public void setErrorHandler(BiConsumer<Object, Throwable> errorHandler) {
        this.errorHandler = errorHandler;
    }

    public void subscribe(Subscription<?> subscription) {
        byType.computeIfAbsent(subscription.type(), type -> new CopyOnWriteArrayList<>()).add(subscription);
    }

    public void unsubscribe(Subscription<?> subscription) {
        List<Subscription<?>> list = byType.get(subscription.type());
        if (list != null) list.remove(subscription);
    }

    /** Whether anything is subscribed to exactly this event type. */
    public boolean hasListeners(Class<?> type) {
        List<Subscription<?>> list = byType.get(type);
        return list != null && !list.isEmpty();
    }

    public <E> E post(E event) {
        return post(event, owner -> true);
    }

    /** Posts {@code event} to the subscriptions whose owner passes {@code owners}; returns the event. */
    @SuppressWarnings("unchecked")
    public <E> E post(E event, Predicate<Object> owners) {
        List<Subscription<?>> list = byType.get(event.getClass());
        if (list == null) return event;
        // The iteration walks a snapshot, so handlers may (un)subscribe while it runs; one removed
        // during this post is skipped, one added waits for the next post.
        for (Subscription<?> subscription : list) {
            if (!owners.test(subscription.owner()) || !list.contains(subscription)) continue;
            try {
                ((Consumer<Object>) subscription.handler()).accept(event);
            } catch (RuntimeException | LinkageError error) {
                errorHandler.accept(subscription.owner(), error);
            }
        }
        return event;
    }
}
