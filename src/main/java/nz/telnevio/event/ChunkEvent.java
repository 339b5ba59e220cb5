package nz.telnevio.event;

/** Posted when a chunk is loaded into or unloaded from the client's level. */
public record ChunkEvent<C>(C chunk, boolean isLoaded) {

    public static <C> ChunkEvent<C> loaded(C chunk) { return new ChunkEvent<>(chunk, true); }

    public static <C> ChunkEvent<C> unloaded(C chunk) { return new ChunkEvent<>(chunk, false); }
}
