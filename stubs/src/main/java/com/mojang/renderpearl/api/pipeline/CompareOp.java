// Stand-in for the host (Mojang's renderer): not the real class; only the members this project calls, written from its callers.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    LESS_THAN_OR_EQUAL,
    GREATER_THAN_OR_EQUAL
}
