/*
 * Checks the mixin config against the compiled classes. The names under the mixins, client and
 * server arrays must match the top-level classes in the config's package directory, with no
 * duplicates, and each listed class must carry a @Mixin whose targets load. Each class file is
 * then read with ASM, skipping method code. Every @Shadow, @Accessor, @Invoker or injector member
 * name that no target or superclass of a target declares is collected, and the test fails with
 * that list. Classes are resolved through the test's class loader without being initialised.
 */
package nz.telnevio.client.mixin;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.Mixin;

class MixinConfigTest {
    private static final ClassLoader LOADER = MixinConfigTest.class.getClassLoader();

    @Test
    void everyMixinIsListedAndEachListedOneTargetsAHostClass() throws Exception {
        JsonObject config;
        try (InputStream in = LOADER.getResourceAsStream("templenz.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        Set<String> listed = new TreeSet<>();
        for (String side : List.of("mixins", "client", "server")) {
            // assertTrue on add fails when a name appears twice, whether in one array or across
            // two sides.
            if (config.has(side)) for (JsonElement name : config.getAsJsonArray(side)) assertTrue(listed.add(name.getAsString()));
        }

        // The main classes sit beside the config.
        Path dir = Path.of(LOADER.getResource("templenz.mixins.json").toURI()).resolveSibling(pkg.replace('.', '/'));
        Set<String> compiled = new TreeSet<>();
        try (Stream<Path> files = Files.list(dir)) {
            // Only top-level classes count, since names with $ are nested or anonymous classes;
            // the six-character .class suffix is then cut off.
            files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".class") && !f.contains("$"))
                    .forEach(f -> compiled.add(f.substring(0, f.length() - 6)));
        }
        // Equal sets mean no compiled mixin is left out of the config and no listed name lacks a
        // class.
        assertEquals(compiled, listed);

        List<String> missing = new ArrayList<>();
        for (String name : listed) {
            // @Mixin is kept in the class file only, so it is read there, as Mixin itself reads it.
            ClassNode node = new ClassNode();
            try (InputStream in = LOADER.getResourceAsStream((pkg + "." + name).replace('.', '/') + ".class")) {
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            }
            // ASM leaves the annotation list null rather than empty when a class has none, so that
            // case is checked first.
            AnnotationNode mixin = node.invisibleAnnotations == null ? null : node.invisibleAnnotations.stream()
                    .filter(a -> a.desc.equals(Type.getDescriptor(Mixin.class))).findFirst().orElse(null);
            assertNotNull(mixin, name);
            List<String> targets = new ArrayList<>();
            // ASM stores annotation values as a flat list of name and value pairs, so even indexes
            // hold names; value gives Class literals as Type and targets gives plain strings.
            for (int i = 0; i < mixin.values.size(); i += 2) {
                if (!List.of("value", "targets").contains(mixin.values.get(i))) continue;
                for (Object target : (List<?>) mixin.values.get(i + 1)) {
                    targets.add(target instanceof Type type ? type.getClassName() : (String) target);
                }
            }
            assertFalse(targets.isEmpty(), name);
            // Passing false to Class.forName loads the target without running its static
            // initialisers.
            for (String target : targets) assertNotNull(Class.forName(target, false, LOADER), name + " -> " + target);

            // Each injection point, @Shadow, @Accessor and @Invoker names a member that a target holds.
            for (FieldNode field : node.fields) {
                // A @Shadow may be in either annotation list, so both are searched by descriptor
                // suffix.
                if (all(field.visibleAnnotations, field.invisibleAnnotations).stream().anyMatch(a -> a.desc.endsWith("/Shadow;"))
                        && !held(targets, field.name)) missing.add(name + "." + field.name);
            }
            for (MethodNode method : node.methods) {
                for (AnnotationNode a : all(method.visibleAnnotations, method.invisibleAnnotations)) {
                    // Any other annotation with a method element, as injectors have, is taken to
                    // name target methods.
                    List<String> members = new ArrayList<>();
                    if (a.desc.endsWith("/Shadow;")) members.add(method.name);
                    else if (a.desc.endsWith("/Accessor;") || a.desc.endsWith("/Invoker;")) members.add((String) value(a, "value"));
                    else if (value(a, "method") instanceof List<?> list) list.forEach(m -> members.add((String) m));
                    for (String member : members) {
                        // "Lowner;name(desc)" names the member "name"; a constructor is always there.
                        String plain = member.replaceAll("\\(.*", "").replaceAll(".*;", "");
                        // Only the name is compared, so a member still counts as held when a
                        // target declares it with another descriptor.
                        if (!plain.equals("<init>") && !held(targets, plain)) missing.add(name + "." + method.name + " -> " + member);
                    }
                }
            }
        }
        // Comparing with an empty list reports every missing member at once instead of stopping at
        // the first.
        assertEquals(List.of(), missing);
    }

    /**
     * Joins the two annotation lists, treating a null list as empty.
     */
    private static List<AnnotationNode> all(List<AnnotationNode> visible, List<AnnotationNode> invisible) {
        List<AnnotationNode> out = new ArrayList<>();
        if (visible != null) out.addAll(visible);
        if (invisible != null) out.addAll(invisible);
        return out;
    }

    /**
     * Walks the name and value pairs for key; null when the annotation has no values or omits the
     * key, as for an element left at its default.
     */
    private static Object value(AnnotationNode a, String key) {
        for (int i = 0; a.values != null && i < a.values.size(); i += 2) if (a.values.get(i).equals(key)) return a.values.get(i + 1);
        return null;
    }

    /**
     * True when any target, or any superclass of one, declares a method or field of that name in
     * any visibility; interfaces are not searched.
     */
    private static boolean held(List<String> targets, String member) throws ClassNotFoundException {
        for (String target : targets) {
            for (Class<?> c = Class.forName(target, false, LOADER); c != null; c = c.getSuperclass()) {
                if (Stream.of(c.getDeclaredMethods()).anyMatch(m -> m.getName().equals(member))
                        || Stream.of(c.getDeclaredFields()).anyMatch(f -> f.getName().equals(member))) return true;
            }
        }
        return false;
    }
}
