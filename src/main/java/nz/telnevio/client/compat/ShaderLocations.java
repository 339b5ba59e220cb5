package nz.telnevio.client.compat;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes the locations of shader inputs and outputs explicit, so that
 * vertex and fragment programs agree on them.
 */
public final class ShaderLocations {

    //                     1=indent   2=( location )      3=inside
    private static final Pattern DECLARATION = Pattern.compile(
            "^(\\s*)(layout\\s*\\(([^)]*)\\)\\s*)?"
                    //   4=qualifiers                      5=direction
                    + "((?:(?:flat|smooth|noperspective|centroid|invariant)\\s+)*)(in|out)\\s+"
                    //   6=type    7=name   8=[ n ]          9=n
                    + "(\\w+)\\s+(\\w+)\\s*(\\[\\s*(\\d+)\\s*])?\\s*;"
                    //   10=trailing comment / anything else on the line
                    + "(.*)$");

    // The location number inside a layout() list.
    private static final Pattern LOCATION = Pattern.compile("location\\s*=\\s*(\\d+)");

    /** A rewritten vertex program and where each of its outputs lives. */
    public record Vertex(String source, Map<String, Integer> outputs) { }

    private ShaderLocations() { }

    /** Numbers every input and output of a vertex program. */
    public static Vertex vertex(String source) {
        // No output locations are fixed in advance; all are chosen freely.
        return vertex(source, Map.of());
    }

    /**
     * @param fixedOutputs locations already chosen for some of the
     *                     program's outputs, by name
     */
    public static Vertex vertex(String source, Map<String, Integer> fixedOutputs) {
        Map<String, Integer> outputs = new HashMap<>();
        // A null fixedInputs map is what marks vertex mode in rewrite.
        String code = rewrite(source, null, fixedOutputs, outputs);
        return new Vertex(code, outputs);
    }

    /**
     * The fragment program's inputs, taken from where the vertex
     * program's own outputs were put.  A location an input already
     * carries is respected.
     */
    public static String fragment(String source, Map<String, Integer> inputs) {
        // The fragment program's outputs are numbered freely. The map they are recorded in is
        // thrown away.
        return rewrite(source, inputs, Map.of(), new HashMap<>());
    }

    /** The locations written by hand on a program's inputs. */
    public static Map<String, Integer> explicitInputs(String source) {
        Map<String, Integer> out = new HashMap<>();
        // Only declarations that fit on one line are recognised.
        for (String line : source.replace("\r", "").split("\n")) {
            Matcher m = DECLARATION.matcher(line);
            // Only layout lists that contain a location count.
            if (m.matches() && m.group(3) != null && m.group(5).equals("in")) {
                Matcher loc = LOCATION.matcher(m.group(3));
                if (loc.find()) out.put(m.group(7), Integer.parseInt(loc.group(1)));
            }
        }
        return out;
    }

    // ------------------------------------------------------------------

    private static String rewrite(String source, Map<String, Integer> fixedInputs,
                                  Map<String, Integer> fixedOutputs, Map<String, Integer> assignedOut) {
        boolean isFragment = fixedInputs != null;
        source = source.replace("\r", "");
        // The -1 limit keeps trailing empty strings, so a trailing newline survives the rewrite.
        String[] lines = source.split("\n", -1);

        // Inputs and outputs are numbered independently.
        Map<String, BitSet> used = new HashMap<>();
        used.put("in", new BitSet());
        used.put("out", new BitSet());
        // What a later program has already claimed is not ours to give.
        for (int n : fixedOutputs.values()) used.get("out").set(n);

        // First — anything already written down is taken as it stands.
        for (String line : lines) {
            Matcher m = DECLARATION.matcher(line);
            if (m.matches() && m.group(3) != null) {
                Matcher loc = LOCATION.matcher(m.group(3));
                if (loc.find()) {
                    int at = Integer.parseInt(loc.group(1));
                    // Reserves every slot of the declaration; a mat4 at 2 takes 2 through 5.
                    used.get(m.group(5)).set(at, at + slots(m.group(6), m.group(9)));
                    if (!isFragment && m.group(5).equals("out")) assignedOut.put(m.group(7), at);
                }
            }
            // Inputs placed by the vertex program are reserved too, before any free choice.
            if (m.matches() && isFragment && m.group(5).equals("in")
                    && (m.group(3) == null || !LOCATION.matcher(m.group(3)).find())) {
                Integer fixed = fixedInputs.get(m.group(7));
                if (fixed != null) used.get("in").set(fixed, fixed + slots(m.group(6), m.group(9)));
            }
        }

        // Then the rest, in declaration order.
        StringBuilder out = new StringBuilder(source.length() + 256);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            Matcher m = DECLARATION.matcher(line);
            // Rewrites only declarations without a location. A layout list that has other entries
            // keeps them.
            if (m.matches() && (m.group(3) == null
                    || !LOCATION.matcher(m.group(3)).find())) {
                String direction = m.group(5);
                String name = m.group(7);
                int need = slots(m.group(6), m.group(9));
                BitSet set = used.get(direction);

                // Locations fixed by the other program are taken by name.
                Integer fixed = null;
                if (isFragment && direction.equals("in")) {
                    fixed = fixedInputs.get(name);
                } else if (!isFragment && direction.equals("out")) {
                    fixed = fixedOutputs.get(name);
                }

                int at;
                if (fixed != null) {
                    // A fixed location is taken without checking that it is free.
                    at = fixed;
                } else {
                    // The lowest free run that fits.
                    at = free(set, need);
                }
                set.set(at, at + need);
                if (!isFragment && direction.equals("out")) assignedOut.put(name, at);

                // For example, layout(std140) becomes layout(location = 3, std140).
                String packed = m.group(3) == null ? "" : ", " + m.group(3).trim();
                // Qualifiers, any array size and the rest of the line are kept as written.
                line = m.group(1) + "layout(location = " + at + packed + ") "
                        + m.group(4) + direction + " " + m.group(6) + " " + name
                        + (m.group(8) == null ? "" : m.group(8)) + ";" + m.group(10);
            }
            out.append(line);
            // No newline after the last piece, so the line count matches the input.
            if (i < lines.length - 1) out.append('\n');
        }
        return out.toString();
    }

    private static int free(BitSet set, int need) {
        // First fit. With 0, 1 and 3 used and two slots needed, it tries 0, then 1, then 2 (3 is
        // in the way), and returns 4.
        int at = 0;
        while (true) {
            int hit = set.nextSetBit(at);
            if (hit < 0 || hit >= at + need) return at;
            at = hit + 1;
        }
    }

    private static int slots(String type, String array) {
        // A matrix takes one location per column, and an array multiplies that: mat3[2] takes 6.
        // Every other type counts as 1.
        int n = switch (type) {
            case "mat2", "dmat2" -> 2;
            case "mat3", "dmat3" -> 3;
            case "mat4", "dmat4" -> 4;
            default -> 1;
        };
        return n * (array == null ? 1 : Integer.parseInt(array));
    }
}
