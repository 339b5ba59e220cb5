// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;

/** A translation key with its arguments. */
public class TranslatableContents implements Component.Contents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() { return key; }

    public Object[] getArgs() { return args; }

    /** The key, then the arguments' text, as no language file is loaded. */
    @Override
    public String text() {
        if (args.length == 0) return key;
        return key + Arrays.stream(args)
                .map(a -> a instanceof Component c ? c.getString() : String.valueOf(a))
                .collect(Collectors.joining(", ", " [", "]"));
    }
}
