// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.renderpearl.api.pipeline;

/** A shader stage, with the file suffix its source is kept under. */
public enum ShaderType {
    VERTEX(".vsh"),
    FRAGMENT(".fsh");

    private final String extension;

    ShaderType(String extension) {
        this.extension = extension;
    }

    public String extension() {
        return extension;
    }
}
