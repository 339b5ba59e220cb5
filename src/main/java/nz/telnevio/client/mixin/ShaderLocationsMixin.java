package nz.telnevio.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.frontend.shaders.PipelineBuilder;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceArrayList;

import java.util.Map;

import net.minecraft.resources.Identifier;

import nz.telnevio.client.compat.ShaderLocations;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(PipelineBuilder.class)
public abstract class ShaderLocationsMixin {
    @WrapOperation(
        method = "generateBackendCreateInfo",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/renderpearl/frontend/shaders/PipelineBuilder;loadShaderSource(Lnet/minecraft/resources/Identifier;Lcom/mojang/renderpearl/api/pipeline/ShaderType;Lcom/mojang/renderpearl/api/pipeline/ShaderSource;)Ljava/lang/String;"
        )
    )
    private String temple$locations(
        Identifier path,
        ShaderType type,
        ShaderSource shaderSource,
        Operation<String> operation,
        RenderPipeline pipeline,
        ShaderSource pipelineSource,
        ReferenceArrayList<?> list,
        Object2IntOpenHashMap<?> map
    ) {
        String preprocessed = operation.call(path, type, shaderSource);
        if (preprocessed == null) return null;
        if (!"templenz".equals(path.getNamespace())) return preprocessed;
        Identifier fragmentPath = pipeline.getShaders().get(ShaderType.FRAGMENT);
        Identifier vertexPath = pipeline.getShaders().get(ShaderType.VERTEX);
        String fragment = type == ShaderType.FRAGMENT ? preprocessed
            : fragmentPath == null ? null
            : operation.call(fragmentPath, ShaderType.FRAGMENT, shaderSource);
        String vertex = type == ShaderType.VERTEX ? preprocessed
            : vertexPath == null ? null
            : operation.call(vertexPath, ShaderType.VERTEX, shaderSource);
        Map<String, Integer> inputs = fragment == null ? Map.of() : ShaderLocations.explicitInputs(fragment);
        ShaderLocations.Vertex transformed = vertex == null ? null : ShaderLocations.vertex(vertex, inputs);
        if (type == ShaderType.VERTEX) return transformed == null ? preprocessed : transformed.source();
        return ShaderLocations.fragment(preprocessed, transformed == null ? Map.of() : transformed.outputs());
    }
}
