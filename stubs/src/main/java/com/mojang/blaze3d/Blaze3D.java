// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.blaze3d;

import java.net.URI;
import java.nio.file.Path;

import org.slf4j.LoggerFactory;

/** Hands links and files to the system; the stand-in has no desktop to open them on, so it logs them. */
public final class Blaze3D {
    private Blaze3D() {
    }

    public static void openUri(URI uri) {
        LoggerFactory.getLogger(Blaze3D.class).info("Open {}", uri);
    }

    public static void openPath(Path path) {
        LoggerFactory.getLogger(Blaze3D.class).info("Open {}", path);
    }
}
