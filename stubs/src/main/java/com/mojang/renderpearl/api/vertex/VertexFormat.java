// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.ArrayList;
import java.util.List;

/** A vertex layout: named attributes packed one after another. */
public final class VertexFormat {
    private final int divisor;
    private final List<Element> elements;
    private final int vertexSize;

    private VertexFormat(int divisor, List<Element> elements) {
        this.divisor = divisor;
        this.elements = elements;
        int size = 0;
        for (Element e : elements) size += e.format().size();
        this.vertexSize = size;
    }

    /** One attribute and its byte offset within a vertex. */
    public record Element(String name, GpuFormat format, int offset) {
    }

    /** @param divisor 0 for per-vertex data */
    public static Builder builder(int divisor) {
        return new Builder(divisor);
    }

    public Element getElement(String name) {
        for (Element e : elements) if (e.name().equals(name)) return e;
        throw new IllegalArgumentException("No attribute " + name + " in " + this);
    }

    public boolean contains(String name) {
        for (Element e : elements) if (e.name().equals(name)) return true;
        return false;
    }

    public List<Element> getElements() {
        return elements;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    @Override
    public String toString() {
        return "VertexFormat" + elements.stream().map(Element::name).toList() + (divisor == 0 ? "" : " /" + divisor);
    }

    public static final class Builder {
        private final int divisor;
        private final List<Element> elements = new ArrayList<>();
        private int offset;

        private Builder(int divisor) {
            this.divisor = divisor;
        }

        public Builder addAttribute(String name, GpuFormat format) {
            elements.add(new Element(name, format, offset));
            offset += format.size();
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(divisor, List.copyOf(elements));
        }
    }
}
