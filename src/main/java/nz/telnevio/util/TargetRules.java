package nz.telnevio.util;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

/** Target filters shared by modules, over captured entity state. */
public final class TargetRules {
    public record Candidate(String typeId, boolean player, boolean untouchable, boolean invisible,
                            boolean friend, boolean naked, int age) {
    }

	private final Predicate<String> types;
	/**
	 * By default nothing is ignored, and ignoreNew 0 accepts every non-negative age.
	 */
	private BooleanSupplier ignoreFriends = () -> false;
	private BooleanSupplier ignoreInvisible = () -> false;
	private BooleanSupplier ignoreNaked = () -> false;
	private IntSupplier ignoreNew = () -> 0;

    public TargetRules(Predicate<String> types) {
        this.types = types;
    }

    /**
     * The suppliers are read on each accepts call, so setting changes apply without rebuilding.
     */
    public TargetRules ignoreFriends(BooleanSupplier v) { this.ignoreFriends = v; return this; }
    public TargetRules ignoreInvisible(BooleanSupplier v) { this.ignoreInvisible = v; return this; }
    public TargetRules ignoreNaked(BooleanSupplier v) { this.ignoreNaked = v; return this; }
    public TargetRules ignoreNew(IntSupplier v) { this.ignoreNew = v; return this; }

    public boolean accepts(Candidate candidate) {
        if (!types.test(candidate.typeId())) return false;
        // Untouchable, friend and naked are checked only for players. Invisibility applies to
        // every type.
        if (candidate.player() && (candidate.untouchable()
                || (ignoreFriends.getAsBoolean() && candidate.friend())
                || (ignoreNaked.getAsBoolean() && candidate.naked()))) return false;
        if (ignoreInvisible.getAsBoolean() && candidate.invisible()) return false;
        // A threshold of 20 rejects ages 0 to 19.
        return candidate.age() >= ignoreNew.getAsInt();
    }
}
