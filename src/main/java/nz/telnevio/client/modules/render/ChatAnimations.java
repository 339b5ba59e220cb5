package nz.telnevio.client.modules.render;

import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.NumberSetting;

/**
 * New chat lines slide in from below instead of the whole list jumping up a line at a time.
 */
public final class ChatAnimations extends Module
{
    /**
     * Set by the constructor, so the most recently constructed module is the one the static
     * methods use.
     */
    private static volatile ChatAnimations instance;

    private final NumberSetting duration;

    /** Nanos at which the newest line was added. */
    private long lineAt;

    public ChatAnimations()
    {
        super("Chat Animations", Category.RENDER,
                "New chat messages slide in instead of the chat jumping up a line.");
        duration = add(new NumberSetting("Slide time", 220, 80, 600, 20, " ms")
                .describe("How long the slide takes."));

        instance = this;
    }

    /** The live instance if the module is on, else null. */
    public static ChatAnimations active()
    {
        return instance != null && instance.isEnabled() ? instance : null;
    }

    /** Called whenever chat gains a line. */
    public static void line()
    {
        if (instance != null) instance.lineAt = System.nanoTime();
    }

    /**
     * How far below its resting place the newest line should currently sit, eased out to zero.
     */
    public float offset()
    {
        // t is the fraction of the slide that has elapsed. Before any line arrives lineAt is 0,
        // which makes t huge, so the offset is 0.
        float t = (System.nanoTime() - lineAt) / 1_000_000f / duration.getFloat();
        if (t >= 1) return 0;
        // Clamping stops t from going negative, which would push x and the offset past their
        // starting values.
        float x = 1 - Math.max(0, t);
        // Cubic ease-out from a full line: halfway through the slide, 9 × 0.5³ ≈ 1.1 px remain.
        return 9 * x * x * x; // one line is nine pixels
    }
}
