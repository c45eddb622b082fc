// Stand-in for Minecraft's render pipeline description: the states the mod sets, nothing compiled.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location, Identifier vertexShader, Identifier fragmentShader,
        List<String> bindGroupLayouts, VertexFormat vertexFormat, PrimitiveTopology topology, boolean cull,
        ColorTargetState colorTarget, DepthStencilState depthStencil) {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final List<String> bindGroupLayouts = new ArrayList<>();
        private VertexFormat vertexFormat;
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;
        private boolean cull = true;
        private ColorTargetState colorTarget;
        private DepthStencilState depthStencil;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            return this.withFragmentShader(Identifier.withDefaultNamespace(shader));
        }

        public Builder withBindGroupLayout(String layout) {
            this.bindGroupLayouts.add(layout);
            return this;
        }

        /**
         * The binding number is ignored, and only the format is kept.
         */
        public Builder withVertexBinding(int binding, VertexFormat format) {
            this.vertexFormat = format;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.topology = topology;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTarget = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencil = state;
            return this;
        }

        /** A builder with this one's states, for pipelines derived from a shared base. */
        public Builder copy() {
            Builder copy = new Builder();
            copy.location = this.location;
            copy.vertexShader = this.vertexShader;
            copy.fragmentShader = this.fragmentShader;
            copy.bindGroupLayouts.addAll(this.bindGroupLayouts);
            copy.vertexFormat = this.vertexFormat;
            copy.topology = this.topology;
            copy.cull = this.cull;
            copy.colorTarget = this.colorTarget;
            copy.depthStencil = this.depthStencil;
            return copy;
        }

        /**
         * No field is checked, so a missing location, shader or vertex format stays null in the
         * record, whereas the game's builder throws when one is missing.
         */
        public RenderPipeline build() {
            return new RenderPipeline(this.location, this.vertexShader, this.fragmentShader,
                    List.copyOf(this.bindGroupLayouts), this.vertexFormat, this.topology, this.cull,
                    this.colorTarget, this.depthStencil);
        }
    }
}
