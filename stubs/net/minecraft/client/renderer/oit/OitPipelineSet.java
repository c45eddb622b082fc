// Stand-in for Minecraft's OIT pipeline set: one pipeline per stage, derived from a base builder.
package net.minecraft.client.renderer.oit;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.resources.Identifier;

public final class OitPipelineSet {
    private final Map<OitStage, RenderPipeline> pipelines;

    private OitPipelineSet(Map<OitStage, RenderPipeline> pipelines) {
        this.pipelines = pipelines;
    }

    public static Builder builder(String name, RenderPipeline.Builder base) {
        return new Builder(name, base);
    }

    public RenderPipeline getPipeline(OitStage stage) {
        return this.pipelines.get(stage);
    }

    public static final class Builder {
        private final String name;
        private final RenderPipeline.Builder base;
        private UnaryOperator<RenderPipeline.Builder> depthBounds = UnaryOperator.identity();

        private Builder(String name, RenderPipeline.Builder base) {
            this.name = name;
            this.base = base;
        }

        public Builder withDepthBoundsModifier(UnaryOperator<RenderPipeline.Builder> modifier) {
            this.depthBounds = modifier;
            return this;
        }

        public OitPipelineSet build() {
            Map<OitStage, RenderPipeline> pipelines = new EnumMap<>(OitStage.class);
            for (OitStage stage : OitStage.values()) {
                RenderPipeline.Builder builder = this.base.copy().withLocation(Identifier.withDefaultNamespace(
                        "pipeline/" + this.name + "/" + stage.name().toLowerCase(Locale.ROOT)));
                pipelines.put(stage, (stage == OitStage.DEPTH_BOUNDS ? this.depthBounds.apply(builder) : builder).build());
            }
            return new OitPipelineSet(pipelines);
        }
    }
}
