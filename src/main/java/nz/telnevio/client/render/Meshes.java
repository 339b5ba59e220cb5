/*
 * Records cosmetic geometry into two vertex rings, one for opaque finishes and one for glass, and
 * draws each ring with a single indexed quad pass when flushed. A frame starts with begin, which
 * sets the camera and pose, resets material state and invalidates the light cache. Setters such as
 * material, finish, pattern, accent and occlusion then shape every vertex written until the next
 * reset. Every shape builder ends in quad, in surface's two-row grid walker, or in the indexed
 * rigid path for model parts. Glowing quads are also copied to an optional bloom sink in world
 * coordinates.
 */
package nz.telnevio.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;

import nz.telnevio.client.compat.Gpu;
import nz.telnevio.cosmetic.Finish;
import nz.telnevio.cosmetic.Finishes;
import nz.telnevio.cosmetic.Model;
import nz.telnevio.cosmetic.SurfacePacking;

import org.joml.Matrix3f;
import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

/**
 * Batched three-dimensional mesh geometry for cosmetics, recorded into a solid and a glass layer
 * and drawn once per flush.
 */
public final class Meshes {
   /** Vertex layout; {@code LineWidth} carries the packed accent colour. */
   public static final VertexFormat FORMAT = VertexFormat.builder(0)
      .addAttribute("Position", GpuFormat.RGB32_FLOAT)
      .addAttribute("Color", GpuFormat.RGBA8_UNORM)
      .addAttribute("UV0", GpuFormat.RG32_FLOAT)
      .addAttribute("UV1", GpuFormat.RG16_SINT)
      .addAttribute("UV2", GpuFormat.RG16_SINT)
      .addAttribute("Normal", GpuFormat.RGBA8_SNORM)
      .addAttribute("LineWidth", GpuFormat.R32_FLOAT)
      .build();

   /**
    * Pattern ids. pattern() stores one, and vertexAt packs it with the finish index into the first
    * UV1 short of every vertex. material() and finish() put it back to PATTERN_NONE.
    */
   public static final int PATTERN_NONE = 0;
   public static final int PATTERN_HORN = 1;
   public static final int PATTERN_BARBS = 2;
   public static final int PATTERN_VEINS = 3;
   public static final int PATTERN_FUR = 4;
   public static final int PATTERN_BRUSHED = 5;
   public static final int PATTERN_ENGRAVED = 6;
   public static final int PATTERN_WEAVE = 7;
   public static final int PATTERN_FRACTURE = 8;
   public static final int PATTERN_SCALES = 9;
   public static final int PATTERN_HEX = 10;
   public static final int PATTERN_GRAIN = 11;

   /** Shader material classes. */
   public enum Material {
      /**
       * material() uses the ordinal, not the code, as the finish index, and finish() maps a legacy
       * finish back through values() by ordinal, so these four must keep their order. Their
       * indices 0 to 3 are the finishes below 4 that emission() treats as plain materials.
       */
      MATTE(0f),
      METAL(1f),
      GLASS(2f),
      NEON(3f);

      final float code;

      Material(float code) {
         this.code = code;
      }
   }

   /** Writes position and normal for one grid point; {@link #surface} normalises the normal afterwards. */
   @FunctionalInterface
   public interface Surface {
      /**
       * Receives u and v in [0, 1] and fills out[0..2] with the position and out[3..5] with the
       * normal. surfaceRow zeroes all six first, so an implementation may leave entries untouched.
       * A normal shorter than 1e-9 gets its Y set to 1.
       */
      void at(double u, double v, double[] out);
   }

   /**
    * Neutral colour, offset and texture matrix for writeTransform in flush, so the only per-draw
    * value in the dynamic uniforms is the model-view transform.
    */
   private static final Vector4f WHITE = new Vector4f(1f, 1f, 1f, 1f);
   private static final Vector3f NO_OFFSET = new Vector3f();
   private static final Matrix4f IDENTITY_TEX = new Matrix4f();
   /** Per-frame quad budget. */
   private static final int MAX_QUADS = 40_000;
   /**
    * Receives copies of glowing quads in world coordinates, after the local transform. While it is
    * null, no bloom work is done.
    */
   private BloomSink bloomSink;
   /**
    * When true, every drawn quad is copied to the sink with its own colours and with alpha scaled
    * by bloomStrength, not just accent-lit quads. begin turns it off each frame, and while it is
    * on, model parts stay off the rigid path.
    */
   private boolean bloomCopy;
   private float bloomStrength = 1f;
   /**
    * A quad goes to the glass layer when finishGlass is set at the moment it is written, otherwise
    * to the solid layer. Each layer owns its own ring.
    */
   private final Layer solid = new Layer(false);
   private final Layer glass = new Layer(true);

   private Material material = Material.MATTE;
   private float emission;
   /**
    * Finish-table index packed into each vertex. material() sets 0 to 3 and finish() sets
    * Finishes.index. Accent bloom is only considered from 4 upward.
    */
   private int finish;
   /**
    * Selects the glass layer in ring(). It is set for the GLASS material, for a legacy finish with
    * that ordinal, or for a transmission above 0.01.
    */
   private boolean finishGlass;
   private int pattern;
   private float patternScale = 1f;
   /**
    * Accent strength written at vertices that have no per-vertex glow; every setter clamps it to
    * [0, 1].
    */
   private float accent;
   /** Accent colour; negative uses each vertex's own colour. */
   private int accentColour = -1;
   /** Bloom takes each vertex's own colour instead of the accent colour. */
   private boolean accentOwn;
   /**
    * Occlusion written at vertices when no occlusion field is set; it is 1 by default and after
    * every reset.
    */
   private float occlusion = 1f;
   /**
    * Optional fields that surfaceRow samples at each grid point. A Grid is pre-sampled once per
    * grid size, and accentScale multiplies accent samples in either form.
    */
   private SurfaceAt accentAt;
   private SurfaceAt occlusionAt;
   private double accentScale = 1d;
   /** Per-frame light cache: open addressing with up to eight probes, invalidated by bumping the stamp. */
   private static final int LIGHT_SLOTS = 1024;
   /**
    * Parallel arrays. A slot holds a live entry only when its stamp equals lightStamp, so bumping
    * the stamp empties the table without clearing it. LIGHT_SLOTS must stay a power of two for the
    * masking in lightAt.
    */
   private final long[] lightKeys = new long[LIGHT_SLOTS];
   private final int[] lightValues = new int[LIGHT_SLOTS];
   private final int[] lightStamps = new int[LIGHT_SLOTS];
   /**
    * Starts at 1 so the zero-filled stamps of a new table count as empty.
    */
   private int lightStamp = 1;
   /**
    * One-entry memo in front of the table; Long.MIN_VALUE marks it empty.
    */
   private long lastLightKey = Long.MIN_VALUE;
   private int lastLight;
   /**
    * When zero or more, this packed light is used for every vertex. At -1, light is looked up per
    * quad. A fixed light is also one of the conditions for the rigid model path.
    */
   private int fixedLight = -1;

   private final double[] uvA = new double[2];
   private final double[] uvB = new double[2];
   private final double[] uvC = new double[2];
   private final double[] uvD = new double[2];
   private static final double[] NO_UV = new double[2];

   /**
    * Pose and camera from begin. Every vertex stores its position minus the camera, and flush
    * combines the pose with the current model-view.
    */
   private Matrix4fc pose;
   private double camX;
   private double camY;
   private double camZ;
   /**
    * Quads counted this frame against MAX_QUADS. Fully transparent quads are not counted, but
    * quads over the budget are, so once the budget is passed every later visible quad in the frame
    * is dropped.
    */
   private int quads;
   private final Vector3f normal = new Vector3f();
   private final double[] p = new double[6];

   /** Screen pixels per world unit at unit distance, used to pick the level of detail. */
   private double pixelsPerUnit = 900;

   /**
    * Shared by all instances and registered lazily by pipeline().
    */
   private static RenderPipeline pipeline;

   /** Optional transform applied to positions and normals before they are written. */
   private Matrix4d local;

   /** Registered on first use. */
   public static RenderPipeline pipeline() {
      // Registers once. The depth test passes on greater-or-equal with depth writes on, blending
      // is translucent, and culling is off, so winding order does not hide faces.
      if (pipeline == null) {
         pipeline = RenderPipelines.register(RenderPipeline.builder(new RenderPipeline.Snippet[]{RenderPipelines.MATRICES_FOG_SNIPPET})
            .withLocation(Identifier.fromNamespaceAndPath("templenz", "pipeline/fx_mesh"))
            .withVertexShader(Identifier.fromNamespaceAndPath("templenz", "core/fx_mesh"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("templenz", "core/fx_mesh"))
            .withBindGroupLayout(BindGroupLayout.builder()
               .withUniform("SceneSampler", UniformType.COMBINED_IMAGE_SAMPLER)
               .withUniform("LightSampler", UniformType.COMBINED_IMAGE_SAMPLER)
               .withUniform("FinishTable", UniformType.COMBINED_IMAGE_SAMPLER)
               .build())
            .withVertexBinding(0, FORMAT)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .withCull(false)
            .build());
      }
      return pipeline;
   }

   /**
    * Stores the matrix itself, so later changes to it affect later writes. It moves positions and
    * normals in vertexAt, the light centroid, bloom corners and the level-of-detail centre. Null
    * clears it, begin also clears it, and a non-null matrix keeps models off the rigid path.
    */
   public void transform(Matrix4d local) {
      this.local = local;
   }

   void bloomSink(BloomSink bloomSink) {
      this.bloomSink = bloomSink;
   }

   /** Scratch vector for transformed positions and normals. */
   private final Vector3d tmpPos = new Vector3d();
   /** Quads built during the previous frame. */
   public static int lastFrameQuads;

   @FunctionalInterface
   interface BloomSink {
      /**
       * Corners arrive in world coordinates with ARGB colours. Triangles arrive with the last
       * corner repeated.
       */
      void quad(
         double ax,
         double ay,
         double az,
         int aColour,
         double bx,
         double by,
         double bz,
         int bColour,
         double cx,
         double cy,
         double cz,
         int cColour,
         double dx,
         double dy,
         double dz,
         int dColour
      );
   }

   /** Scalar field over surface (u, v). */
   @FunctionalInterface
   public interface SurfaceAt {
      /**
       * Returns a scalar for u and v in [0, 1]. When wrapped in a Grid, the results are cached per
       * grid size.
       */
      double at(double u, double v);
   }

   /** Colour over surface (u, v). */
   @FunctionalInterface
   public interface ColourAt {
      int at(double u, double v);
   }

   /**
    * Sets copy mode and its alpha factor. begin resets the mode but keeps the strength.
    */
   public void bloom(boolean bloomCopy, float bloomStrength) {
      this.bloomCopy = bloomCopy;
      this.bloomStrength = bloomStrength;
   }

   /**
    * Must run before recording each frame. The vertical field of view is clamped to 30 to 110
    * degrees, and pixelsPerUnit is half the window height over tan(fov / 2): at 1080 pixels and 70
    * degrees, 540 / 0.700 gives about 771. Emission is zeroed before material() because material()
    * copies emission into the accent.
    */
   void begin(Matrix4fc pose, double camX, double camY, double camZ) {
      Minecraft mc = Minecraft.getInstance();
      double radians = Math.toRadians(Math.max(30, Math.min(110, mc.options.fov().get())));
      pixelsPerUnit = mc.getWindow().getHeight() / 2d / Math.tan(radians / 2d);
      // Publishes last frame's count before the counter is zeroed.
      lastFrameQuads = quads;
      local = null;
      bloomCopy = false;
      this.pose = pose;
      this.camX = camX;
      this.camY = camY;
      this.camZ = camZ;
      quads = 0;
      emission = 0;
      material(Material.MATTE);
      // Invalidate the light cache for the new frame.
      lightStamp++;
      // The one-entry memo must be cleared too, or it would return last frame's light without ever
      // reaching the stamp check.
      lastLightKey = Long.MIN_VALUE;
      fixedLight = -1;
   }

   /**
    * Resets pattern, accent and occlusion state. The finish index becomes the material's ordinal,
    * and the accent starts at the current emission.
    */
   public void material(Material material) {
      this.material = material;
      finish = material.ordinal();
      finishGlass = material == Material.GLASS;
      pattern = PATTERN_NONE;
      patternScale = 1f;
      accent = emission;
      accentColour = -1;
      accentOwn = false;
      occlusion = 1f;
      accentAt = null;
      occlusionAt = null;
   }

   public void emission(float amount) {
      // Clamped to [0, 1], so 1.5 becomes 1. Only plain-material finishes below 4 take it as their
      // accent; other finishes keep their own accent setting.
      emission = Math.max(0f, Math.min(1f, amount));
      if (finish < 4) {
         accent = emission;
         accentColour = -1;
      }
   }

   /** Applies a finish and resets pattern, accent and occlusion state. */
   public void finish(Finish finish) {
      // Legacy finishes pick the glass layer by ordinal, others by a transmission above 0.01.
      // material() then reports the legacy material or MATTE. Unlike material(), the accent
      // restarts at 0 rather than at the emission.
      this.finish = Finishes.index(finish);
      finishGlass = finish.isLegacy() ? finish.legacy() == Material.GLASS.ordinal() : finish.transmission() > 0.01f;
      material = finish.isLegacy() ? Material.values()[finish.legacy()] : Material.MATTE;
      pattern = PATTERN_NONE;
      patternScale = 1f;
      accent = 0f;
      accentColour = -1;
      accentOwn = false;
      occlusion = 1f;
      accentAt = null;
      occlusionAt = null;
   }

   /**
    * The scale multiplies both UV0 components in vertexAt and in writeVertex. Both values last
    * until the next material or finish call.
    */
   public void pattern(int pattern, double scale) {
      this.pattern = pattern;
      patternScale = (float) scale;
   }

   /** Sets a fixed accent strength and colour. */
   public void accent(double amount, int rgb) {
      // Masking off the alpha keeps the colour non-negative, so it can never equal the -1 that
      // means use each vertex's own colour. A non-negative colour also enables accent bloom for
      // finishes from 4 upward.
      accent = (float) Math.max(0d, Math.min(1d, amount));
      accentColour = rgb & 0x00FFFFFF;
      accentOwn = false;
   }

   /** Accent that glows in each vertex's own colour. */
   public void accentOwnColour(double amount) {
      // Clears the accent colour, so vertices keep their own colour both in the shader's accent
      // slot and in accent bloom.
      accent = (float) Math.max(0d, Math.min(1d, amount));
      accentColour = -1;
      accentOwn = true;
   }

   /** Samples the accent strength from a field over the surface (u, v). */
   public void accentAt(SurfaceAt field) {
      // The field only affects surface(); quads and models take their glow from their arguments or
      // from the painter. This overload resets the strength to 1.
      accentAt = field;
      accentScale = 1d;
   }

   /** Samples the accent strength from a field over the surface (u, v), scaled by {@code strength}. */
   public void accentAt(SurfaceAt field, double strength) {
      this.accentAt = field;
      this.accentScale = strength;
   }

   /** A surface field whose values are cached per grid size. */
   public static final class Grid implements SurfaceAt {
      /**
       * Cached grids never expire, so the source must give the same values for the whole life of
       * the Grid.
       */
      private final SurfaceAt source;
      /** Grids below 32 by 16 live in this table, keyed by {@code columns * 16 + rows}; larger ones in {@link #large}. */
      private final double[][] small = new double[512][];
      private final Map<Long, double[]> large = new HashMap<>();

      public Grid(SurfaceAt source) {
         this.source = source;
      }

      @Override
      public double at(double u, double v) {
         return source.at(u, v);
      }

      double[] values(int columns, int rows) {
         // The table slot is columns * 16 + rows: 8 columns by 4 rows uses slot 132, and the
         // largest cacheable pair, 31 by 15, uses 511. Other sizes go to the map, with columns in
         // the high 32 bits of the key and rows in the low.
         boolean cacheable = columns < 32 && rows < 16;
         long key = (long) columns << 32 | rows;
         double[] values = cacheable ? small[(columns << 4) + rows] : large.get(key);
         if (values == null) {
            // Values are row-major with columns + 1 per row, sampled at u = c / columns and v = r
            // / rows. This matches the rowIndex * (columns + 1) + c indexing in surfaceRow.
            values = new double[(columns + 1) * (rows + 1)];
            for (int r = 0; r <= rows; r++) {
               for (int c = 0; c <= columns; c++) {
                  values[r * (columns + 1) + c] = source.at((double) c / columns, (double) r / rows);
               }
            }
            if (cacheable) {
               small[(columns << 4) + rows] = values;
            } else {
               large.put(key, values);
            }
         }
         return values;
      }
   }

   public void occlusion(double amount) {
      // Clamped to [0, 1]; used wherever no occlusion field is set.
      occlusion = (float) Math.max(0d, Math.min(1d, amount));
   }

   public void occlusionAt(SurfaceAt field) {
      // Sampled only by surface(); a Grid is pre-sampled once per grid size.
      occlusionAt = field;
   }

   /** Uses one light for every vertex; null restores the per-position lookup. */
   public void lightFrom(BlockPos pos) {
      // Looks the light up once, now. The value stays until begin runs or a null call is made, and
      // it applies to surfaces, quads and rigid model parts alike.
      fixedLight = pos == null ? -1 : lightAt(pos.getX(), pos.getY(), pos.getZ());
   }

   public Material material() {
      return material;
   }

   /**
    * The layer is chosen from the finish current at the call. Each ring is created with a capacity
    * argument of 4 * 1024 * 1024 the first time its layer receives a quad.
    */
   private VertexRing ring() {
      Layer layer = finishGlass ? glass : solid;
      if (layer.buffer == null) {
         RenderPipeline pipeline = pipeline();
         layer.buffer = new VertexRing(() -> "meshmod.example meshes", Gpu.vertexFormat(pipeline), Gpu.topology(pipeline), 4 * 1024 * 1024);
      }
      return layer.buffer;
   }

   /**
    * Called once per frame, after recording, to draw the solid layer and then the glass layer.
    */
   void flush() {
      RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
      // The solid layer samples the live target; the glass layer samples a snapshot of the scene.
      flush(solid, target, SceneCopy.view(target));
      // The glass snapshot is only requested when the glass ring reports it is building, and only
      // after the solid pass has been encoded, so frames without glass take no snapshot.
      if (glass.buffer != null && glass.buffer.building()) {
         flush(glass, target, SceneCopy.snapshot(target));
      }
   }

   private void flush(Layer layer, RenderTarget target, GpuTextureView source) {
      // Returns without drawing when the layer never got a ring, the ring is not building, no
      // upload is produced, or the mesh shader effect is unavailable.
      VertexRing buffer = layer.buffer;
      if (buffer == null || !buffer.building()) {
         return;
      }
      VertexRing.Upload upload = buffer.upload();
      if (upload == null || !ShaderSupport.ok(ShaderSupport.Effect.MESHES)) {
         return;
      }
      GpuTextureView table = FinishTable.view();
      // Vertex positions are already camera-relative, so the draw transform is the current
      // model-view followed by the pose from begin.
      Matrix4f model = new Matrix4f(Gpu.modelView()).mul(pose);
      GpuBufferSlice dynamics = RenderSystem.getDynamicUniforms().writeTransform(model, WHITE, NO_OFFSET, IDENTITY_TEX);
      try (RenderPass pass = Gpu.openPass(
         RenderSystem.getDevice().createCommandEncoder(),
         () -> "meshmod.example meshes",
         target.getColorTextureView(),
         Optional.empty(),
         target.getDepthTextureView(),
         OptionalDouble.empty()
      )) {
         pass.setPipeline(Gpu.pipeline(pipeline()));
         RenderSystem.bindDefaultUniforms(pass);
         pass.setUniform("DynamicTransforms", dynamics);
         // The scene and light samplers filter linearly. The finish table uses nearest filtering
         // so texels are not blended between entries.
         pass.setUniform("SceneSampler", source, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
         pass.setUniform("LightSampler", Minecraft.getInstance().gameRenderer.levelLightmap(),
            RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
         pass.setUniform("FinishTable", table, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
         Gpu.vertices(pass, upload.vertices());
         pass.setIndexBuffer(upload.indices(), upload.indexType());
         // One indexed draw covers every quad and rigid-part triangle recorded into this layer.
         Gpu.drawIndexed(pass, upload.indexCount(), 0, 0);
      }
   }

   public String selfTest() {
      return SceneCopy.selfTest();
   }

   /**
    * Byte offsets of each attribute in FORMAT, looked up once. The accent colour travels in the
    * LineWidth slot.
    */
   private static final int OFF_POS = FORMAT.getElement("Position").offset();
   private static final int OFF_COLOR = FORMAT.getElement("Color").offset();
   private static final int OFF_UV0 = FORMAT.getElement("UV0").offset();
   private static final int OFF_UV1 = FORMAT.getElement("UV1").offset();
   private static final int OFF_UV2 = FORMAT.getElement("UV2").offset();
   private static final int OFF_NORMAL = FORMAT.getElement("Normal").offset();
   private static final int OFF_ACCENT = FORMAT.getElement("LineWidth").offset();

   private final Vector3f posTmp = new Vector3f();

   /** Reserves one quad as two triangles (0,1,2 and 2,3,0) and returns its vertex address. */
   private static long quad(VertexRing ring) {
      // The vertex count must be read before vertices(4) reserves space, because indices are
      // absolute: with 40 vertices already in the ring, the indices are 40, 41, 42, 42, 43, 40,
      // written as 32-bit ints.
      int base = ring.vertexCount();
      long v = ring.vertices(4);
      long i = ring.indices(6);
      MemoryUtil.memPutInt(i, base);
      MemoryUtil.memPutInt(i + 4, base + 1);
      MemoryUtil.memPutInt(i + 8, base + 2);
      MemoryUtil.memPutInt(i + 12, base + 2);
      MemoryUtil.memPutInt(i + 16, base + 3);
      MemoryUtil.memPutInt(i + 20, base);
      return v;
   }

   /** Writes one vertex in {@link #FORMAT}, camera-relative. */
   private void vertexAt(
      long address,
      double x,
      double y,
      double z,
      double nx,
      double ny,
      double nz,
      int argb,
      double u,
      double v,
      int light,
      double glow,
      double occlude0
   ) {
      // The local transform moves both the position and the normal; the normal then goes through
      // the unit check below.
      if (local != null) {
         local.transformPosition(tmpPos.set(x, y, z));
         x = tmpPos.x;
         y = tmpPos.y;
         z = tmpPos.z;
         local.transformDirection(tmpPos.set(nx, ny, nz));
         nx = tmpPos.x;
         ny = tmpPos.y;
         nz = tmpPos.z;
      }
      // Normalise unless the normal is already unit length.
      float fx = (float) nx;
      float fy = (float) ny;
      float fz = (float) nz;
      float lengthSquared = fx * fx + fy * fy + fz * fz;
      // A squared length within 1e-4 of 1 skips the square root. A near-zero normal is kept as it
      // is rather than divided by its length.
      if (lengthSquared > 1E-20F && Math.abs(lengthSquared - 1f) > 1e-4f) {
         float reciprocal = (float) (1 / Math.sqrt(lengthSquared));
         fx *= reciprocal;
         fy *= reciprocal;
         fz *= reciprocal;
      }
      normal.set(fx, fy, fz);

      // Positions become floats only after the camera is subtracted in double, which keeps
      // precision far from the origin: x = 10001.25 with camX = 10000.5 stores 0.75.
      MemoryUtil.memPutFloat(address + OFF_POS, (float) (x - camX));
      MemoryUtil.memPutFloat(address + OFF_POS + 4, (float) (y - camY));
      MemoryUtil.memPutFloat(address + OFF_POS + 8, (float) (z - camZ));
      // The ARGB int is reordered into the RGBA byte order of the Color attribute.
      MemoryUtil.memPutByte(address + OFF_COLOR, (byte) (argb >> 16));
      MemoryUtil.memPutByte(address + OFF_COLOR + 1, (byte) (argb >> 8));
      MemoryUtil.memPutByte(address + OFF_COLOR + 2, (byte) argb);
      MemoryUtil.memPutByte(address + OFF_COLOR + 3, (byte) (argb >>> 24));
      MemoryUtil.memPutFloat(address + OFF_UV0, (float) (u * patternScale));
      MemoryUtil.memPutFloat(address + OFF_UV0 + 4, (float) (v * patternScale));
      // UV1 holds the packed finish and pattern, then the packed accent and occlusion. UV2 splits
      // the light into its block half from the low 16 bits and its sky half from the high bits.
      MemoryUtil.memPutShort(address + OFF_UV1, (short) SurfacePacking.finishAndPattern(finish, pattern));
      MemoryUtil.memPutShort(address + OFF_UV1 + 2, (short) SurfacePacking.accentAndOcclusion(glow, occlude0));
      MemoryUtil.memPutShort(address + OFF_UV2, (short) (light & 0xFFFF));
      MemoryUtil.memPutShort(address + OFF_UV2 + 2, (short) (light >>> 16));
      MemoryUtil.memPutByte(address + OFF_NORMAL, normalByte(normal.x()));
      MemoryUtil.memPutByte(address + OFF_NORMAL + 1, normalByte(normal.y()));
      MemoryUtil.memPutByte(address + OFF_NORMAL + 2, normalByte(normal.z()));
      MemoryUtil.memPutByte(address + OFF_NORMAL + 3, (byte) 0);
      // A negative accentColour means each vertex carries its own colour as its accent.
      MemoryUtil.memPutFloat(address + OFF_ACCENT, SurfacePacking.accentColour(accentColour < 0 ? argb : accentColour));
   }

   /**
    * Clamps to [-1, 1] and scales to a signed byte: 1 gives 127, 0.5 gives 63, and -1 gives -127.
    */
   private static byte normalByte(float value) {
      return (byte) ((int) (Math.max(-1f, Math.min(1f, value)) * 0x7F) & 0xFF);
   }

   /**
    * Checks the one-entry memo first, then probes up to eight consecutive slots from a mixed hash.
    * Probing stops at the first slot from an older frame, because inserts always take the first
    * such slot. A miss reads block and sky brightness, each 0 to 15, times 16: block 7 and sky 15
    * give 112 | 240 << 16. With no level the result is 0xF000F0. When all eight slots are taken,
    * the value is returned and memoised but not stored.
    */
   private int lightAt(int x, int y, int z) {
      long key = BlockPos.asLong(x, y, z);
      if (key == lastLightKey) {
         return lastLight;
      }
      // Subtraction binds tighter than the mask, so this is the mix masked by LIGHT_SLOTS - 1, and
      // start + i wraps the same way.
      int start = (int) (HashCommon.mix(key) & LIGHT_SLOTS - 1);
      for (int i = 0; i < 8; i++) {
         int slot = start + i & LIGHT_SLOTS - 1;
         if (lightStamps[slot] != lightStamp) {
            break;
         }
         if (lightKeys[slot] == key) {
            lastLightKey = key;
            lastLight = lightValues[slot];
            return lastLight;
         }
      }
      int light = 0xF000F0;
      ClientLevel world = Minecraft.getInstance().level;
      if (world != null) {
         BlockPos pos = BlockPos.of(key);
         light = world.getBrightness(LightLayer.BLOCK, pos) * 16 | world.getBrightness(LightLayer.SKY, pos) * 16 << 16;
      }
      for (int i = 0; i < 8; i++) {
         int slot = start + i & LIGHT_SLOTS - 1;
         if (lightStamps[slot] != lightStamp) {
            lightStamps[slot] = lightStamp;
            lightKeys[slot] = key;
            lightValues[slot] = light;
            break;
         }
      }
      lastLightKey = key;
      return lastLight = light;
   }

   /** Light at the quad centroid. */
   private int lightFor(double[] a, double[] b, double[] c, double[] d) {
      // Floors the average of the four corners, after the local transform. A unit square from (0,
      // 0, 0) to (1, 1, 0) averages to (0.5, 0.5, 0) and reads block (0, 0, 0). A fixed light
      // skips the lookup.
      if (fixedLight >= 0) {
         return fixedLight;
      }
      tmpPos.set((a[0] + b[0] + c[0] + d[0]) * 0.25, (a[1] + b[1] + c[1] + d[1]) * 0.25, (a[2] + b[2] + c[2] + d[2]) * 0.25);
      if (local != null) {
         local.transformPosition(tmpPos);
      }
      return lightAt(Mth.floor(tmpPos.x), Mth.floor(tmpPos.y), Mth.floor(tmpPos.z));
   }

   /** Transformed corners handed to the bloom sink. */
   private final double[] bloomCorners = new double[12];
   /** Capacity of the surface row buffers. */
   private int rowRoom;

   /**
    * Sends world corners to the sink. With a local transform, each corner is moved first so the
    * bloom lines up with the drawn vertices. Normals are not passed.
    */
   private void bloom(
      double[] a,
      double[] b,
      double[] c,
      double[] d,
      int ca,
      int cb,
      int cc,
      int cd
   ) {
      double[] q = bloomCorners;
      if (local == null) {
         bloomSink.quad(a[0], a[1], a[2], ca, b[0], b[1], b[2], cb, c[0], c[1], c[2], cc, d[0], d[1], d[2], cd);
         return;
      }
      for (int i = 0; i < 4; i++) {
         double[] corner = i == 0 ? a : i == 1 ? b : i == 2 ? c : d;
         local.transformPosition(tmpPos.set(corner[0], corner[1], corner[2]));
         q[i * 3] = tmpPos.x;
         q[i * 3 + 1] = tmpPos.y;
         q[i * 3 + 2] = tmpPos.z;
      }
      bloomSink.quad(q[0], q[1], q[2], ca, q[3], q[4], q[5], cb, q[6], q[7], q[8], cc, q[9], q[10], q[11], cd);
   }

   /**
    * Scales the vertex alpha by bloomStrength through Fx.withAlpha for copy mode: alpha 200 at
    * strength 0.5 gives 100.
    */
   private int glowColour(int argb) {
      return Fx.withAlpha(argb, (argb >>> 24 & 0xFF) * bloomStrength);
   }

   /**
    * Quad without UVs; every corner takes the current accent and occlusion.
    */
   public void quad(double[] a, double[] b, double[] c, double[] d, int ca, int cb, int cc, int cd) {
      quad(a, b, c, d, ca, cb, cc, cd, NO_UV, NO_UV, NO_UV, NO_UV, accent, accent, accent, accent, occlusion, occlusion, occlusion, occlusion);
   }

   /**
    * Full quad. Each corner is six doubles, position then normal, and takes an ARGB colour, a UV
    * pair, a glow and an occlusion.
    */
   public void quad(
      double[] a,
      double[] b,
      double[] c,
      double[] d,
      int ca,
      int cb,
      int cc,
      int cd,
      double[] ua,
      double[] ub,
      double[] uc,
      double[] ud,
      double glowA,
      double glowB,
      double glowC,
      double glowD,
      double occlusionA,
      double occlusionB,
      double occlusionC,
      double occlusionD
   ) {
      // ORing the colours and shifting gives zero only when every alpha is zero. Such quads return
      // before they count toward the budget.
      if (((ca | cb | cc | cd) >>> 24) == 0 || ++quads > MAX_QUADS) {
         return;
      }
      if (bloomSink != null) {
         if (bloomCopy) {
            bloom(a, b, c, d, glowColour(ca), glowColour(cb), glowColour(cc), glowColour(cd));
         } else if (finish >= 4 && (accentColour >= 0 || accentOwn) && glowA + glowB + glowC + glowD > 0.4) {
            int tint = 0xFF000000 | accentColour;
            bloom(
               a,
               b,
               c,
               d,
               accentGlow(accentOwn ? ca : tint, glowA, ca),
               accentGlow(accentOwn ? cb : tint, glowB, cb),
               accentGlow(accentOwn ? cc : tint, glowC, cc),
               accentGlow(accentOwn ? cd : tint, glowD, cd)
            );
         }
      }
      // All four corners share the light found at their centroid.
      int light = lightFor(a, b, c, d);
      long q = quad(ring());
      vertexAt(q, a[0], a[1], a[2], a[3], a[4], a[5], ca, ua[0], ua[1], light, glowA, occlusionA);
      vertexAt(q + VERTEX_BYTES, b[0], b[1], b[2], b[3], b[4], b[5], cb, ub[0], ub[1], light, glowB, occlusionB);
      vertexAt(q + VERTEX_BYTES * 2L, c[0], c[1], c[2], c[3], c[4], c[5], cc, uc[0], uc[1], light, glowC, occlusionC);
      vertexAt(q + VERTEX_BYTES * 3L, d[0], d[1], d[2], d[3], d[4], d[5], cd, ud[0], ud[1], light, glowD, occlusionD);
   }

   /** Accent glow colour, scaled by the glow strength and the vertex alpha. */
   private static int accentGlow(int glowColour, double glow, int colour) {
      // Alpha is min(1, glow * 1.6) * 0.7 times the vertex alpha. Glow 0.5 at alpha 255 gives 0.8
      // * 0.7 * 255, about 143, and any glow from 0.625 up reaches the cap of about 178.
      return Fx.withAlpha(glowColour, (float) (Math.min(1d, glow * 1.6d) * 0.7d * (colour >>> 24 & 0xFF)));
   }

   /**
    * Draws a columns by rows grid over u and v in [0, 1]. Each grid point is written once as a
    * finished vertex into one of two native row buffers. Each quad then copies its four corners
    * from the previous and current rows, so a point shared by four quads costs one vertexAt call.
    */
   public void surface(Surface point, int columns, int rows, int colour, ColourAt colourAt) {
      int line = columns + 1;
      // The buffers only grow, to at least 32 points. When they grow, the native vertex rows are
      // freed and reallocated; the instance keeps them between calls.
      if (rowRoom < line) {
         rowRoom = Math.max(line, 32);
         for (int i = 0; i < 2; i++) {
            rowPoints[i] = new double[rowRoom][6];
            rowColours[i] = new int[rowRoom];
            rowAccent[i] = new double[rowRoom];
            if (rowFinished[i] != 0L) {
               MemoryUtil.nmemFree(rowFinished[i]);
            }
            rowFinished[i] = MemoryUtil.nmemAlloc((long) rowRoom * VERTEX_BYTES);
         }
      }
      // Row vertices carry the fixed light, or 0 as a placeholder that each quad overwrites below
      // with its own centroid light.
      int blockLight = Math.max(fixedLight, 0);
      // Kept for surfaceRow, which gives the first and last rows of a placed shape their edge
      // colours.
      rowLast = rows;
      // A Grid field is sampled for the whole grid up front and shared by later calls with the
      // same size.
      rowAccentGrid = accentAt instanceof Grid grid ? grid.values(columns, rows) : null;
      rowOcclusionGrid = occlusionAt instanceof Grid grid ? grid.values(columns, rows) : null;
      // Two row buffers alternate; each quad copies its finished corner vertices from them.
      int front = 0;
      // Row 0 fills the front buffer before the loop, so each pass has two rows ready.
      surfaceRow(point, columns, 0, 0d, colour, colourAt, front, blockLight);
      for (int r = 1; r <= rows; r++) {
         int back = 1 - front;
         surfaceRow(point, columns, r, r / (double) rows, colour, colourAt, back, blockLight);
         double[][] f = rowPoints[front];
         double[][] b = rowPoints[back];
         int[] fc = rowColours[front];
         int[] bc = rowColours[back];
         double[] fa = rowAccent[front];
         double[] ba = rowAccent[back];
         long fr = rowFinished[front];
         long bk = rowFinished[back];
         // Corners go previous-row c, previous-row c + 1, current-row c + 1, current-row c. This
         // is the order quad() indexes as two triangles.
         for (int c = 0; c < columns; c++) {
            int c00 = fc[c];
            int c10 = fc[c + 1];
            int c11 = bc[c + 1];
            int c01 = bc[c];
            if (((c00 | c10 | c11 | c01) >>> 24) == 0 || ++quads > MAX_QUADS) {
               continue;
            }
            if (bloomSink != null) {
               if (bloomCopy) {
                  bloom(f[c], f[c + 1], b[c + 1], b[c], glowColour(c00), glowColour(c10), glowColour(c11), glowColour(c01));
               } else if (finish >= 4 && (accentColour >= 0 || accentOwn) && fa[c] + fa[c + 1] + ba[c + 1] + ba[c] > 0.4) {
                  int tint = 0xFF000000 | accentColour;
                  bloom(
                     f[c],
                     f[c + 1],
                     b[c + 1],
                     b[c],
                     accentGlow(accentOwn ? c00 : tint, fa[c], c00),
                     accentGlow(accentOwn ? c10 : tint, fa[c + 1], c10),
                     accentGlow(accentOwn ? c11 : tint, ba[c + 1], c11),
                     accentGlow(accentOwn ? c01 : tint, ba[c], c01)
                  );
               }
            }
            long q = quad(ring());
            MemoryUtil.memCopy(fr + (long) c * VERTEX_BYTES, q, VERTEX_BYTES);
            MemoryUtil.memCopy(fr + (long) (c + 1) * VERTEX_BYTES, q + VERTEX_BYTES, VERTEX_BYTES);
            MemoryUtil.memCopy(bk + (long) (c + 1) * VERTEX_BYTES, q + VERTEX_BYTES * 2L, VERTEX_BYTES);
            MemoryUtil.memCopy(bk + (long) c * VERTEX_BYTES, q + VERTEX_BYTES * 3L, VERTEX_BYTES);
            // Without a fixed light, the copied placeholder light is overwritten in all four
            // corners with the light at this quad's centroid.
            if (fixedLight < 0) {
               int light = lightFor(f[c], f[c + 1], b[c + 1], b[c]);
               for (int i = 0; i < 4; i++) {
                  long addr = q + (long) i * VERTEX_BYTES + OFF_UV2;
                  MemoryUtil.memPutShort(addr, (short) (light & 0xFFFF));
                  MemoryUtil.memPutShort(addr + 2, (short) (light >>> 16));
               }
            }
         }
         // The row just built becomes the front, and the old front buffer is reused for the next
         // row.
         front = back;
      }
   }

   /** The two most recent surface rows: points, colours, accents and finished vertices. */
   private final double[][][] rowPoints = new double[2][][];
   private final int[][] rowColours = new int[2][];
   private final double[][] rowAccent = new double[2][];
   private final long[] rowFinished = new long[2];
   private double[] rowAccentGrid;
   private double[] rowOcclusionGrid;
   /**
    * Non-null only while place() runs. While it is set, surfaceRow reads points from it instead of
    * calling the Surface.
    */
   private double[] placedShape;
   /**
    * Column colours for placed shapes sit at index c and the edge set at c + 16, so an edged
    * placed grid must keep its columns at 15 or fewer.
    */
   private int[] placedColours;
   private boolean placedEdges;
   private double placedX;
   private double placedY;
   private double placedZ;
   /**
    * Rotation from place(), copied out of placedTurn as floats. The names follow JOML's
    * column-then-row order, so surfaceRow applies it as matrix times vector.
    */
   private float t00;
   private float t01;
   private float t02;
   private float t10;
   private float t11;
   private float t12;
   private float t20;
   private float t21;
   private float t22;
   private int rowLast;

   /**
    * Fills one row. For each column, the position and normal come either from the placed shape,
    * rotated by the t entries and moved to the placed origin, or from the Surface with its normal
    * normalised. Glow comes from the pre-sampled grid, then the field, then the constant accent.
    * It is stored for bloom before the vertex is written with u and v as its texture coordinates.
    */
   private void surfaceRow(
      Surface point,
      int columns,
      int rowIndex,
      double v,
      int colour,
      ColourAt colourAt,
      int slot,
      int light
   ) {
      double[] accentGrid = rowAccentGrid;
      double[] occlusionGrid = rowOcclusionGrid;
      // Index of this row's first point in grids laid out like Grid.values. The placed shape uses
      // six doubles per point at the same index.
      int base = rowIndex * (columns + 1);
      double[][] points = rowPoints[slot];
      int[] colours = rowColours[slot];
      double[] row0Accent = rowAccent[slot];
      long finished = rowFinished[slot];
      double[] placed = placedShape;
      for (int c = 0; c <= columns; c++) {
         double u = (double) c / columns;
         double[] out = points[c];
         int colour0;
         if (placed != null) {
            int i = (base + c) * 6;
            double lx = placed[i];
            double ly = placed[i + 1];
            double lz = placed[i + 2];
            double nx = placed[i + 3];
            double ny = placed[i + 4];
            double nz = placed[i + 5];
            out[0] = placedX + t00 * lx + t10 * ly + t20 * lz;
            out[1] = placedY + t01 * lx + t11 * ly + t21 * lz;
            out[2] = placedZ + t02 * lx + t12 * ly + t22 * lz;
            // Normals are rotated here without normalising; vertexAt normalises them later.
            out[3] = t00 * nx + t10 * ny + t20 * nz;
            out[4] = t01 * nx + t11 * ny + t21 * nz;
            out[5] = t02 * nx + t12 * ny + t22 * nz;
            // With edges enabled, the first and last rows take the second colour set.
            colour0 = placedColours[c + (placedEdges && (rowIndex == 0 || rowIndex == rowLast) ? 16 : 0)];
         } else {
            // Cleared so a Surface that leaves entries untouched gets zeros rather than the
            // previous row's values.
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
            out[3] = 0;
            out[4] = 0;
            out[5] = 0;
            point.at(u, v, out);
            double length = Math.sqrt(out[3] * out[3] + out[4] * out[4] + out[5] * out[5]);
            if (length > 1e-9) {
               out[3] /= length;
               out[4] /= length;
               out[5] /= length;
            } else {
               // A normal shorter than 1e-9 gets Y = 1 so the vertex still has a usable direction.
               out[4] = 1;
            }
            colour0 = colourAt == null ? colour : colourAt.at(u, v);
         }
         double glow = accentGrid != null ? accentGrid[base + c] * accentScale
            : accentAt == null ? accent : accentAt.at(u, v) * accentScale;
         colours[c] = colour0;
         row0Accent[c] = glow;
         vertexAt(finished + (long) c * VERTEX_BYTES, out[0], out[1], out[2], out[3], out[4], out[5], colour0, u, v, light, glow,
            occlusionGrid != null ? occlusionGrid[base + c] : weight(occlusionAt, occlusion, u, v));
      }
   }

   private final Matrix3f placedTurn = new Matrix3f();

   /** Draws a precomputed grid of points and normals through {@link #surface}, rotated and moved into place. */
   private void place(
      double[] shape,
      int columns,
      int rows,
      double x,
      double y,
      double z,
      Quaternionf turn,
      int[] colours,
      boolean crease
   ) {
      // Turns a stored grid into a surface. The rotation, origin, colours and shape go into the
      // placed fields, surface() runs with no callback, and the finally block clears the shape so
      // later surface() calls use their own callbacks even if this one throws. A null turn means
      // no rotation.
      if (turn == null) {
         placedTurn.identity();
      } else {
         turn.get(placedTurn);
      }
      t00 = placedTurn.m00();
      t01 = placedTurn.m01();
      t02 = placedTurn.m02();
      t10 = placedTurn.m10();
      t11 = placedTurn.m11();
      t12 = placedTurn.m12();
      t20 = placedTurn.m20();
      t21 = placedTurn.m21();
      t22 = placedTurn.m22();
      placedX = x;
      placedY = y;
      placedZ = z;
      placedColours = colours;
      placedEdges = crease;
      placedShape = shape;
      try {
         surface(null, columns, rows, 0, null);
      } finally {
         placedShape = null;
      }
   }

   /**
    * Uses the field at (u, v) when one is set, otherwise the constant.
    */
   private static double weight(SurfaceAt field, double fallback, double u, double v) {
      return field == null ? fallback : field.at(u, v);
   }

   /** Chooses which model parts to draw and their colours and glow. */
   public interface ModelPainter {
      /**
       * part() is handed this instance so it can set the material, finish or accent before its
       * part is drawn, and it returns false to skip the part. A triangle whose three colours all
       * have zero alpha is not drawn.
       */
      boolean part(Meshes meshes, Model.Part part);

      int colour(Model.Part part, double ramp);

      default double glow(Model.Part part, double mask) {
         return 0;
      }

      /** Glow at one vertex; defaults to {@link #glow}. */
      default double glowAt(Model.Part part, double mask, double ramp, float px, float py, float pz) {
         // The position is the vertex's model-space coordinate, before any joint transform.
         return glow(part, mask);
      }
   }

   /**
    * Scratch corners and UVs for the per-triangle path, where each triangle is drawn as a quad
    * with its last corner doubled.
    */
   private final double[] mA = new double[6];
   private final double[] mB = new double[6];
   private final double[] mC = new double[6];
   private final double[] muA = new double[2];
   private final double[] muB = new double[2];
   private final double[] muC = new double[2];
   private final Vector3d mTmp = new Vector3d();

   /** Draws a model; with fixed light, no local transform and no bloom copy, parts take the indexed rigid path. */
   public void model(Model model, Matrix4d root, Matrix4d[] joints, ModelPainter painter) {
      if (model == null) {
         return;
      }
      int[] idx = model.indices();
      for (Model.Part part : model.parts()) {
         if (!painter.part(this, part)) {
            continue;
         }
         int j0 = part.joint();
         // A part follows its joint when the index is valid and the entry is present, otherwise
         // the root. The next joint, if its index is in range, is the blend target: with three
         // joints and joint 2, the part uses joints[2] and has no target.
         Matrix4d from = j0 >= 0 && joints != null && j0 < joints.length && joints[j0] != null ? joints[j0] : root;
         Matrix4d to = j0 >= 0 && joints != null && j0 + 1 < joints.length ? joints[j0 + 1] : null;
         // The rigid path writes the fixed light, ignores the local transform and sends no bloom
         // copies, so it is only taken when none of those is needed.
         if (local == null && fixedLight >= 0 && !bloomCopy) {
            rigidPart(model, part, from, to, painter);
            continue;
         }
         // Indices are read three at a time from the part's range, so indexCount is expected to be
         // a multiple of three.
         int end = part.firstIndex() + part.indexCount();
         for (int t = part.firstIndex(); t < end; t += 3) {
            int i0 = idx[t];
            int i1 = idx[t + 1];
            int i2 = idx[t + 2];
            modelVertex(model, i0, from, to, mA, muA);
            modelVertex(model, i1, from, to, mB, muB);
            modelVertex(model, i2, from, to, mC, muC);
            int ca = painter.colour(part, model.ramp(i0));
            int cb = painter.colour(part, model.ramp(i1));
            int cc = painter.colour(part, model.ramp(i2));
            double ga = painter.glowAt(part, model.glowMask(i0), model.ramp(i0), model.x(i0), model.y(i0), model.z(i0));
            double gb = painter.glowAt(part, model.glowMask(i1), model.ramp(i1), model.x(i1), model.y(i1), model.z(i1));
            double gc = painter.glowAt(part, model.glowMask(i2), model.ramp(i2), model.x(i2), model.y(i2), model.z(i2));
            // The triangle is drawn as a quad with its third corner repeated for colour, UV, glow
            // and occlusion alike.
            quad(mA, mB, mC, mC, ca, cb, cc, cc, muA, muB, muC, muC, ga, gb, gc, gc,
               model.occlusion(i0), model.occlusion(i1), model.occlusion(i2), model.occlusion(i2));
         }
      }
   }

   private final Vector3d mTmp2 = new Vector3d();

   /** Per-part scratch tables for the rigid path. */
   private float[] rvPos = new float[0];
   private float[] rvNormal = new float[0];
   private int[] rvColour = new int[0];
   private float[] rvAccent = new float[0];
   private int[] rvGlow = new int[0];
   /**
    * Stride of one FORMAT vertex, used for every address step and for the native row allocations.
    */
   private static final int VERTEX_BYTES = FORMAT.getVertexSize();
   private final Matrix4f rvMatrix = new Matrix4f();
   private final Matrix3f rvNormalMatrix = new Matrix3f();
   private final Matrix4f rvNext = new Matrix4f();
   private final Matrix3f rvNextNormal = new Matrix3f();
   /**
    * Double-precision scratch. The camera translation is combined with the joint matrix before the
    * float conversion, so large world coordinates cancel first.
    */
   private final Matrix4d rvPlace = new Matrix4d();
   private final Vector3f rvTmp2 = new Vector3f();
   private final Vector3f rvTmp = new Vector3f();

   /** A part's distinct vertices, its triangles remapped onto them, and whether all their normals are unit length. */
   private record PartMesh(int[] vertices, int[] triangles, boolean unitNormals) {
   }

   /** Part meshes keyed by part identity. */
   private static final Map<Model.Part, PartMesh> PART_MESHES = new IdentityHashMap<>();

   /**
    * Built once per part and kept in the static identity map. Each model vertex gets a local index
    * on first use: part indices 5, 9, 5, 2 give vertices [5, 9, 2] and triangles [0, 1, 0, 2].
    * Normals count as unit when every squared length is within 0.002 of 1; the check stops at the
    * first miss.
    */
   private static PartMesh partMesh(Model model, Model.Part part) {
      PartMesh cached = PART_MESHES.get(part);
      if (cached != null) {
         return cached;
      }
      int[] indices = model.indices();
      int[] vertices = new int[model.vertexCount()];
      Arrays.fill(vertices, -1);
      int[] unique = new int[Math.min(part.indexCount(), model.vertexCount())];
      int[] triangles = new int[part.indexCount()];
      int vertexCount = 0;
      for (int i = 0; i < triangles.length; i++) {
         int source = indices[part.firstIndex() + i];
         if (vertices[source] < 0) {
            vertices[source] = vertexCount;
            unique[vertexCount++] = source;
         }
         triangles[i] = vertices[source];
      }
      boolean unit = true;
      for (int i = 0; i < vertexCount && unit; i++) {
         int vertex = unique[i];
         double length = model.nx(vertex) * model.nx(vertex) + model.ny(vertex) * model.ny(vertex) + model.nz(vertex) * model.nz(vertex);
         unit = Math.abs(length - 1d) < 0.002d;
      }
      PartMesh mesh = new PartMesh(Arrays.copyOf(unique, vertexCount), triangles, unit);
      PART_MESHES.put(part, mesh);
      return mesh;
   }

   /**
    * Writes each distinct vertex of a part once, already camera-relative, then emits indices. All
    * triangles count toward the budget first, and the whole part is dropped once the budget is
    * passed.
    */
   private void rigidPart(Model model, Model.Part part, Matrix4d from, Matrix4d to, ModelPainter painter) {
      PartMesh group = partMesh(model, part);
      int[] vertices = group.vertices();
      int[] triangles = group.triangles();
      int vertexCount = vertices.length;
      quads += triangles.length / 3;
      if (quads > MAX_QUADS || vertexCount == 0) {
         return;
      }
      if (rvColour.length < vertexCount) {
         rvPos = new float[vertexCount * 3];
         rvNormal = new float[vertexCount * 3];
         rvColour = new int[vertexCount];
         rvAccent = new float[vertexCount];
         rvGlow = new int[vertexCount];
      }
      // Camera translation, then the joint matrix, in double, converted once to float. The normal
      // matrix comes from Matrix4f.normal.
      rvMatrix.set(rvPlace.translation(-camX, -camY, -camZ).mul(from));
      rvMatrix.normal(rvNormalMatrix);
      // Squared lengths of the three basis axes of the upper 3x3, compared to detect uniform
      // scale.
      float rowScale = rvMatrix.m00() * rvMatrix.m00() + rvMatrix.m01() * rvMatrix.m01() + rvMatrix.m02() * rvMatrix.m02();
      float rowScale2 = rvMatrix.m10() * rvMatrix.m10() + rvMatrix.m11() * rvMatrix.m11() + rvMatrix.m12() * rvMatrix.m12();
      float rowScale3 = rvMatrix.m20() * rvMatrix.m20() + rvMatrix.m21() * rvMatrix.m21() + rvMatrix.m22() * rvMatrix.m22();
      // With uniform scale and unit normals the normal matrix is rescaled once instead of normalising every vertex.
      boolean unitScale = to == null && group.unitNormals()
         && rowScale > 1e-12f && Math.abs(rowScale2 - rowScale) < rowScale * 1e-4f && Math.abs(rowScale3 - rowScale) < rowScale * 1e-4f;
      // Under a uniform scale s, the normal matrix shrinks unit normals by 1/s. Scaling it by s,
      // the square root of the first squared length, restores unit length without a per-vertex
      // division. A blend target rules this out, because interpolated normals are not unit.
      if (unitScale) {
         rvNormalMatrix.scale((float) Math.sqrt(rowScale));
      }
      if (to != null) {
         rvNext.set(rvPlace.translation(-camX, -camY, -camZ).mul(to));
         rvNext.normal(rvNextNormal);
      }

      VertexRing buffer = ring();
      // Accent bloom is decided once per part; the glow threshold is checked per triangle below.
      boolean accentGlow = bloomSink != null && finish >= 4 && (accentColour >= 0 || accentOwn);
      int light = fixedLight;
      int finishPattern = SurfacePacking.finishAndPattern(finish, pattern);
      float scale = patternScale;

      // The base index is read before vertices() reserves room, because indices are absolute in
      // the ring.
      int base = buffer.vertexCount();
      long destination = buffer.vertices(vertexCount);
      boolean hidden = false;
      for (int c = 0; c < vertexCount; c++) {
         int i = vertices[c];
         float x = model.x(i);
         float y = model.y(i);
         float z = model.z(i);
         // The bend weight only applies with a target joint. A weight of 0.25 keeps three quarters
         // of the from position and takes a quarter of the to position.
         float w = to == null ? 0f : (float) model.bend(i);
         rvMatrix.transformPosition(x, y, z, rvTmp);
         if (w > 0f) {
            rvTmp.lerp(rvNext.transformPosition(x, y, z, rvTmp2), w);
         }
         rvPos[c * 3] = rvTmp.x;
         rvPos[c * 3 + 1] = rvTmp.y;
         rvPos[c * 3 + 2] = rvTmp.z;
         rvNormalMatrix.transform(model.nx(i), model.ny(i), model.nz(i), rvTmp);
         if (w > 0f) {
            rvTmp.lerp(rvNextNormal.transform(model.nx(i), model.ny(i), model.nz(i), rvTmp2), w);
         }
         if (!unitScale) {
            float length = rvTmp.length();
            if (length > 1e-10f) {
               rvTmp.div(length);
            }
         }
         rvNormal[c * 3] = rvTmp.x;
         rvNormal[c * 3 + 1] = rvTmp.y;
         rvNormal[c * 3 + 2] = rvTmp.z;
         double ramp = model.ramp(i);
         int argb = painter.colour(part, ramp);
         rvColour[c] = argb;
         // Any vertex with zero alpha forces the per-triangle path, so hidden triangles can be
         // left out.
         hidden |= argb >>> 24 == 0;
         rvAccent[c] = (float) painter.glowAt(part, model.glowMask(i), ramp, x, y, z);
         if (accentGlow) {
            // The glow colour is computed only when accent bloom is on; otherwise rvGlow is not
            // read.
            rvGlow[c] = accentGlow(accentOwn ? argb : 0xFF000000 | accentColour, rvAccent[c], argb);
         }
         // writeVertex reads the rv tables at index c, so they are filled for this vertex first.
         writeVertex(destination + (long) c * VERTEX_BYTES, model, i, c, finishPattern, scale, light);
      }
      // Every vertex visible and no bloom: emit all triangles as they are.
      if (!hidden && !accentGlow) {
         long indexDestination = buffer.indices(triangles.length);
         for (int t = 0; t < triangles.length; t++) {
            MemoryUtil.memPutInt(indexDestination + 4L * t, base + triangles[t]);
         }
         return;
      }
      // Slow path. Triangles whose three alphas are all zero get no indices, though their vertices
      // stay in the ring.
      for (int t = 0; t < triangles.length; t += 3) {
         int i0 = triangles[t];
         int i1 = triangles[t + 1];
         int i2 = triangles[t + 2];
         if (((rvColour[i0] | rvColour[i1] | rvColour[i2]) >>> 24) == 0) {
            continue;
         }
         // The third corner counts twice, matching quad(), where a triangle's third corner is
         // repeated; glows of 0.1, 0.1 and 0.1 sum to 0.4 and stay out. Positions get the camera
         // added back so the sink receives world coordinates.
         if (accentGlow && rvAccent[i0] + rvAccent[i1] + 2f * rvAccent[i2] > 0.4d) {
            int cc = rvGlow[i2];
            double ax = rvPos[i2 * 3] + camX;
            double ay = rvPos[i2 * 3 + 1] + camY;
            double az = rvPos[i2 * 3 + 2] + camZ;
            bloomSink.quad(
               rvPos[i0 * 3] + camX,
               rvPos[i0 * 3 + 1] + camY,
               rvPos[i0 * 3 + 2] + camZ,
               rvGlow[i0],
               rvPos[i1 * 3] + camX,
               rvPos[i1 * 3 + 1] + camY,
               rvPos[i1 * 3 + 2] + camZ,
               rvGlow[i1],
               ax,
               ay,
               az,
               cc,
               ax,
               ay,
               az,
               cc
            );
         }
         long indexDestination = buffer.indices(3);
         MemoryUtil.memPutInt(indexDestination, base + i0);
         MemoryUtil.memPutInt(indexDestination + 4, base + i1);
         MemoryUtil.memPutInt(indexDestination + 8, base + i2);
      }
   }

   /**
    * Same layout as vertexAt, read from the prepared tables. The position is already
    * camera-relative, the normal is already unit or unit-scaled, and the light is the fixed light.
    */
   private void writeVertex(long address, Model model, int i, int c, int finishPattern, float scale, int light) {
      int argb = rvColour[c];
      MemoryUtil.memPutFloat(address + OFF_POS, rvPos[c * 3]);
      MemoryUtil.memPutFloat(address + OFF_POS + 4, rvPos[c * 3 + 1]);
      MemoryUtil.memPutFloat(address + OFF_POS + 8, rvPos[c * 3 + 2]);
      MemoryUtil.memPutByte(address + OFF_COLOR, (byte) (argb >> 16));
      MemoryUtil.memPutByte(address + OFF_COLOR + 1, (byte) (argb >> 8));
      MemoryUtil.memPutByte(address + OFF_COLOR + 2, (byte) argb);
      MemoryUtil.memPutByte(address + OFF_COLOR + 3, (byte) (argb >>> 24));
      MemoryUtil.memPutFloat(address + OFF_UV0, model.u(i) * scale);
      MemoryUtil.memPutFloat(address + OFF_UV0 + 4, model.v(i) * scale);
      MemoryUtil.memPutShort(address + OFF_UV1, (short) finishPattern);
      MemoryUtil.memPutShort(address + OFF_UV1 + 2, (short) SurfacePacking.accentAndOcclusion(rvAccent[c], model.occlusion(i)));
      MemoryUtil.memPutShort(address + OFF_UV2, (short) (light & 0xFFFF));
      MemoryUtil.memPutShort(address + OFF_UV2 + 2, (short) (light >>> 16));
      MemoryUtil.memPutByte(address + OFF_NORMAL, normalByte(rvNormal[c * 3]));
      MemoryUtil.memPutByte(address + OFF_NORMAL + 1, normalByte(rvNormal[c * 3 + 1]));
      MemoryUtil.memPutByte(address + OFF_NORMAL + 2, normalByte(rvNormal[c * 3 + 2]));
      MemoryUtil.memPutByte(address + OFF_NORMAL + 3, (byte) 0);
      MemoryUtil.memPutFloat(address + OFF_ACCENT, SurfacePacking.accentColour(accentColour < 0 ? argb : accentColour));
   }

   /**
    * Transforms one model vertex into world space for the per-triangle path. It blends the
    * position and normal toward the next joint by the bend weight, then normalises the normal. UVs
    * are copied unscaled because vertexAt applies the pattern scale.
    */
   private void modelVertex(Model model, int i, Matrix4d from, Matrix4d to, double[] out, double[] uv) {
      double w = to == null ? 0 : model.bend(i);
      from.transformPosition(mTmp.set(model.x(i), model.y(i), model.z(i)));
      if (w > 0) {
         to.transformPosition(mTmp2.set(model.x(i), model.y(i), model.z(i)));
         mTmp.lerp(mTmp2, w);
      }
      out[0] = mTmp.x;
      out[1] = mTmp.y;
      out[2] = mTmp.z;
      from.transformDirection(mTmp.set(model.nx(i), model.ny(i), model.nz(i)));
      if (w > 0) {
         to.transformDirection(mTmp2.set(model.nx(i), model.ny(i), model.nz(i)));
         mTmp.lerp(mTmp2, w);
      }
      mTmp.normalize();
      out[3] = mTmp.x;
      out[4] = mTmp.y;
      out[5] = mTmp.z;
      uv[0] = model.u(i);
      uv[1] = model.v(i);
   }

   /** Subdivision level from the projected size, clamped to {@code [minLevel, maxRateLevel]}. */
   private int lod(double centerX, double centerY, double centerZ, double radius, int maxRateLevel, int minLevel) {
      // The centre is moved by the local transform so the distance is measured where the shape is
      // drawn.
      if (local != null) {
         local.transformPosition(tmpPos.set(centerX, centerY, centerZ));
         centerX = tmpPos.x;
         centerY = tmpPos.y;
         centerZ = tmpPos.z;
      }
      double dx = centerX - camX;
      double dy = centerY - camY;
      double dz = centerZ - camZ;
      // About 2.4 times the square root of the projected radius in pixels, with the distance to
      // the near side floored at 0.05. Radius 0.5 at distance 5.5 with 771 pixels per unit gives
      // 0.1 * 771 = 77.1, root 8.78, times 2.4 is 21.07, which rounds up to 22 before clamping.
      double screenRadius = 2.4d * Math.sqrt(Math.max(0d, radius / Math.max(0.05d, Math.sqrt(dx * dx + dy * dy + dz * dz) - radius) * pixelsPerUnit));
      return Math.max(minLevel, Math.min(maxRateLevel, (int) Math.ceil(screenRadius)));
   }

   /**
    * Uses at least 4 rings, with twice as many points around, and raises the detail cap to at
    * least 10. Both angles read the same table of 2 * level steps, so v spans half a turn: with
    * level 6, v = 0.5 picks step 6 of 12, the equator. Scaling the unit direction by the radii
    * gives the position; dividing by them gives the normal direction.
    */
   public void ellipsoid(double ox, double oy, double oz, double rx, double ry, double rz, Quaternionf turn, int colour, int maxRateLevel) {
      int level = lod(ox, oy, oz, Math.max(rx, Math.max(ry, rz)), Math.max(maxRateLevel, 10), 4);
      Vector3f scratch = new Vector3f();
      int points = level * 2;
      double[] cos = circle(points);
      double[] sin = circle(points);
      int rings = level;
      surface((u, v, out) -> {
         int ci = (int) Math.round(u * points) * 2;
         int si = (int) Math.round(v * rings) * 2;
         double cv = sin[si + 1];
         double sv = sin[si];
         double nx = cv * cos[ci];
         double ny = -sv;
         double nz = cv * cos[ci + 1];
         put(out, ox, oy, oz, turn, scratch, nx * rx, ny * ry, nz * rz, nx / rx, ny / ry, nz / rz);
      }, points, rings, colour, null);
   }

   /** Cosine/sine tables per segment count. */
   private static final double[][] CIRCLES = new double[257][];
   /**
    * Capacity of the two tube ring buffers; it only grows.
    */
   private int tubeRoom;

   /**
    * Interleaved cosine and sine for i = 0 to n, so index n closes the loop. Tables for n up to
    * 256 are kept; larger ones are rebuilt on each call.
    */
   private static double[] circle(int n) {
      double[] table = n < CIRCLES.length ? CIRCLES[n] : null;
      if (table == null) {
         table = new double[(n + 1) * 2];
         for (int i = 0; i <= n; i++) {
            double a = Math.PI * 2d * i / n;
            table[i * 2] = Math.cos(a);
            table[i * 2 + 1] = Math.sin(a);
         }
         if (n < CIRCLES.length) {
            CIRCLES[n] = table;
         }
      }
      return table;
   }

   public void sphere(double ox, double oy, double oz, double radius, int colour, int maxRateLevel) {
      ellipsoid(ox, oy, oz, radius, radius, radius, null, colour, maxRateLevel);
   }

   /**
    * The ring count around the main circle comes from the outer radius, with at least 8. The side
    * count around the tube comes from the minor radius, clamped to 4 to 10. The normal is the unit
    * direction from the tube's centre circle.
    */
   public void torus(double ox, double oy, double oz, Quaternionf turn, double major, double minor, int colour, int maxRateLevel, ColourAt colourAt) {
      Vector3f scratch = new Vector3f();
      int rings = lod(ox, oy, oz, major + minor, maxRateLevel, 8);
      int sides = lod(ox, oy, oz, minor, 10, 4);
      double[] ringCos = circle(rings);
      double[] tubeCos = circle(sides);
      surface((u, v, out) -> {
         int r = (int) Math.round(u * rings) * 2;
         int s = (int) Math.round(v * sides) * 2;
         double cr = ringCos[r];
         double sr = ringCos[r + 1];
         double ct = tubeCos[s];
         double st = tubeCos[s + 1];
         put(out, ox, oy, oz, turn, scratch, (major + minor * ct) * cr, minor * st, (major + minor * ct) * sr,
            ct * cr, st, ct * sr);
      }, rings, sides, colour, colourAt);
   }

   /**
    * Fixed subdivision with no level of detail. The side band is rateLevel columns by one row, and
    * each cap is rateLevel by two rows from centre to rim, facing down for cap -1 and up for cap
    * 1.
    */
   public void disc(double ox, double oy, double oz, Quaternionf turn,
                           double radius, double height, int capColour, int sideColour, int rateLevel) {
      Vector3f scratch = new Vector3f();
      double half = height / 2d;
      surface((u, v, out) -> {
         double angle = u * Math.PI * 2d;
         put(out, ox, oy, oz, turn, scratch, Math.cos(angle) * radius, -half + v * height, Math.sin(angle) * radius,
            Math.cos(angle), 0, Math.sin(angle));
      }, rateLevel, 1, sideColour, null);
      for (int side = -1; side <= 1; side += 2) {
         int cap = side;
         surface((u, v, out) -> {
            double angle = u * Math.PI * 2d;
            double radial = v * radius;
            put(out, ox, oy, oz, turn, scratch, Math.cos(angle) * radial, cap * half, Math.sin(angle) * radial,
               0, cap, 0);
         }, rateLevel, 2, capColour, null);
      }
   }

   /**
    * The centerline packs x, y, z per point, with one radius and one colour per point; fewer than
    * two points draw nothing. Detail comes from the first point and the largest radius, with at
    * least 5 sides and a cap raised to at least 12.
    */
   public void tube(
      double[] centerline, int count, double[] radius, int[] colour, int maxRateLevel
   ) {
      if (count < 2) {
         return;
      }
      double maxRadius = 0;
      for (int i = 0; i < count; i++) {
         maxRadius = Math.max(maxRadius, radius[i]);
      }
      int level = lod(centerline[0], centerline[1], centerline[2], maxRadius, Math.max(maxRateLevel, 12), 5);
      // Short paths are resampled along a Catmull-Rom spline.
      if (count < 24) {
         // Fewer than 8 points get four samples per span, otherwise two: 5 points give 4 spans of
         // 4 plus the end, 17 in all. Neighbour indices clamp at the ends so the curve passes
         // through the given points. Radius and colour are interpolated linearly.
         int runs = count < 8 ? 4 : 2;
         int total = (count - 1) * runs + 1;
         double[] path = new double[total * 3];
         double[] radii = new double[total];
         int[] colours = new int[total];
         for (int span = 0; span < count - 1; span++) {
            int back = Math.max(0, span - 1);
            int front = span + 1;
            int edge = Math.min(count - 1, span + 2);
            for (int run = 0; run < runs; run++) {
               double mu = run / (double) runs;
               int dst = span * runs + run;
               for (int axis = 0; axis < 3; axis++) {
                  double p0 = centerline[back * 3 + axis];
                  double p1 = centerline[span * 3 + axis];
                  double p2 = centerline[front * 3 + axis];
                  double p3 = centerline[edge * 3 + axis];
                  double mu2 = mu * mu;
                  path[dst * 3 + axis] = 0.5d * (2d * p1 + (-p0 + p2) * mu + (2d * p0 - 5d * p1 + 4d * p2 - p3) * mu2
                     + (-p0 + 3d * p1 - 3d * p2 + p3) * (mu2 * mu));
               }
               radii[dst] = radius[span] + (radius[front] - radius[span]) * mu;
               colours[dst] = Fx.lerp(colour[span], colour[front], mu);
            }
         }
         // The span loop stops short of the last point, so that point is copied in directly.
         System.arraycopy(centerline, (count - 1) * 3, path, (total - 1) * 3, 3);
         radii[total - 1] = radius[count - 1];
         colours[total - 1] = colour[count - 1];
         centerline = path;
         radius = radii;
         colour = colours;
         count = total;
      }
      // Two ring buffers of level + 1 points each; they only grow.
      if (tubeRoom < level + 1) {
         tubeRoom = Math.max(level + 1, 16);
         tubeRings[0] = new double[tubeRoom][6];
         tubeRings[1] = new double[tubeRoom][6];
      }
      // The side vector is carried along the path and re-projected onto each tangent's normal plane.
      double[][] previous = null;
      double rightX = 0;
      double rightY = 1;
      double rightZ = 0;
      for (int i = 0; i < count; i++) {
         int back = Math.max(0, i - 1);
         int front = Math.min(count - 1, i + 1);
         double tx = centerline[front * 3] - centerline[back * 3];
         double ty = centerline[front * 3 + 1] - centerline[back * 3 + 1];
         double tz = centerline[front * 3 + 2] - centerline[back * 3 + 2];
         double length = Math.sqrt(tx * tx + ty * ty + tz * tz);
         // Coincident neighbours fall back to a +Y tangent.
         if (length < 1e-9) {
            tx = 0;
            ty = 1;
            tz = 0;
            length = 1;
         }
         tx /= length;
         ty /= length;
         tz /= length;
         double dot = rightX * tx + rightY * ty + rightZ * tz;
         rightX -= dot * tx;
         rightY -= dot * ty;
         rightZ -= dot * tz;
         length = Math.sqrt(rightX * rightX + rightY * rightY + rightZ * rightZ);
         if (length < 1e-6) {
            // Side vector parallel to the tangent: take a fresh one from a cross product with a fixed axis.
            double ax = Math.abs(ty) < 0.9d ? 0d : 1d;
            double ay = Math.abs(ty) < 0.9d ? 1d : 0d;
            rightX = ay * tz;
            rightY = -ax * tz;
            rightZ = ax * ty - ay * tx;
            length = Math.sqrt(rightX * rightX + rightY * rightY + rightZ * rightZ);
         }
         rightX /= length;
         rightY /= length;
         rightZ /= length;
         // Third frame axis: the tangent crossed with the side vector.
         double ix = ty * rightZ - tz * rightY;
         double iy = tz * rightX - tx * rightZ;
         double iz = tx * rightY - ty * rightX;
         // Rings alternate between the two buffers by parity, so the previous ring stays intact
         // while the current one is built. The first and last points of a ring sit at angles 0 and
         // 2π.
         double[][] ring = tubeRings[i & 1];
         for (int step = 0; step <= level; step++) {
            double a = Math.PI * 2d * step / level;
            double cosine = Math.cos(a);
            double sine = Math.sin(a);
            double normalX = rightX * cosine + ix * sine;
            double normalY = rightY * cosine + iy * sine;
            double normalZ = rightZ * cosine + iz * sine;
            double tubeRadius = radius[i];
            double[] cell = ring[step];
            cell[0] = centerline[i * 3] + normalX * tubeRadius;
            cell[1] = centerline[i * 3 + 1] + normalY * tubeRadius;
            cell[2] = centerline[i * 3 + 2] + normalZ * tubeRadius;
            cell[3] = normalX;
            cell[4] = normalY;
            cell[5] = normalZ;
         }
         // Each pair of consecutive rings is joined by level quads, coloured from the two path
         // points, with radial normals.
         if (previous != null) {
            for (int step = 0; step < level; step++) {
               quad(previous[step], previous[step + 1], ring[step + 1], ring[step],
                  colour[i - 1], colour[i - 1], colour[i], colour[i]);
            }
         }
         previous = ring;
      }
   }

   private final double[][][] tubeRings = new double[2][][];

   /**
    * A bipyramid that uses maxRateLevel directly as its side count, so 0 draws nothing. The rim
    * ring sits 0.08 of the length above the centre. Bottom facets take their rim corners in
    * reverse order so their normals turn the same way, relative to the solid, as the top ones.
    */
   public void crystal(double ox, double oy, double oz, Quaternionf turn, double length, double radius, int colour, int maxRateLevel) {
      Vector3f scratch = new Vector3f();
      double[] top = new double[3];
      double[] bottom = new double[3];
      rot(turn, scratch, 0, length * 0.5d, 0, top);
      rot(turn, scratch, 0, -length * 0.5d, 0, bottom);
      for (int side = 0; side < maxRateLevel; side++) {
         double angleA = Math.PI * 2d * side / maxRateLevel;
         double angleB = Math.PI * 2d * (side + 1) / maxRateLevel;
         double[] a = new double[3];
         double[] b = new double[3];
         rot(turn, scratch, Math.cos(angleA) * radius, length * 0.08d, Math.sin(angleA) * radius, a);
         rot(turn, scratch, Math.cos(angleB) * radius, length * 0.08d, Math.sin(angleB) * radius, b);
         facet(ox, oy, oz, top, a, b, colour);
         facet(ox, oy, oz, bottom, b, a, colour);
      }
   }

   /** Flat-shaded triangle, drawn as a quad with a repeated last corner. */
   private void facet(double ox, double oy, double oz, double[] a, double[] b, double[] c, int colour) {
      // The normal is the unnormalised cross product of the two edges from a; vertexAt normalises
      // it. Corners are offsets that are already rotated, and the origin is added here.
      double ex = b[0] - a[0];
      double ey = b[1] - a[1];
      double ez = b[2] - a[2];
      double fx = c[0] - a[0];
      double fy = c[1] - a[1];
      double fz = c[2] - a[2];
      double nx = ey * fz - ez * fy;
      double ny = ez * fx - ex * fz;
      double nz = ex * fy - ey * fx;
      double[] va = {ox + a[0], oy + a[1], oz + a[2], nx, ny, nz};
      double[] vb = {ox + b[0], oy + b[1], oz + b[2], nx, ny, nz};
      double[] vc = {ox + c[0], oy + c[1], oz + c[2], nx, ny, nz};
      quad(va, vb, vc, vc, colour, colour, colour, colour);
   }

   /**
    * Sizes are half extents: each face sits at ±size along its axis, with corners at ±size on the
    * other two. For face +X the side axis is +Y and up is face × side = +Z, giving corners
    * (1,-1,-1), (1,1,-1), (1,1,1) and (1,-1,1) before scaling and rotation.
    */
   public void box(double ox, double oy, double oz, Quaternionf turn, double sizeX, double sizeY, double sizeZ, int colour) {
      Vector3f scratch = new Vector3f();
      for (double[] face : new double[][]{{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}}) {
         // Faces on the X axis use +Y as their side axis and the others use +X, so the side axis
         // is never parallel to the face normal.
         double[] side = face[0] != 0 ? new double[]{0, 1, 0} : new double[]{1, 0, 0};
         double[] up = {
            face[1] * side[2] - face[2] * side[1],
            face[2] * side[0] - face[0] * side[2],
            face[0] * side[1] - face[1] * side[0]
         };
         double[][] corners = new double[4][];
         double[][] grid = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
         double[] faceNormal = new double[3];
         rot(turn, scratch, face[0], face[1], face[2], faceNormal);
         for (int i = 0; i < 4; i++) {
            double lx = (face[0] + side[0] * grid[i][0] + up[0] * grid[i][1]) * sizeX;
            double ly = (face[1] + side[1] * grid[i][0] + up[1] * grid[i][1]) * sizeY;
            double lz = (face[2] + side[2] * grid[i][0] + up[2] * grid[i][1]) * sizeZ;
            double[] position = new double[3];
            rot(turn, scratch, lx, ly, lz, position);
            corners[i] = new double[]{ox + position[0], oy + position[1], oz + position[2],
               faceNormal[0], faceNormal[1], faceNormal[2]};
         }
         quad(corners[0], corners[1], corners[2], corners[3], colour, colour, colour, colour);
      }
   }

   /** A curved blade drawn from both sides, shading from the root colour to the tip colour. */
   public void blade(double ox, double oy, double oz, Quaternionf turn, double length, double spread, double aim, double pitch, int root, int tip) {
      Vector3f scratch = new Vector3f();
      // Two 8 by 2 sheets, one per side, each with a flat ±Y normal. Their root edges are offset
      // by ±aim / 2 and meet at the tip. The width follows a sine that is narrow at the root and
      // zero from about u = 0.83 on. Colour comes from the ColourAt along u, so the plain colour
      // argument of 0 is not used.
      for (int side = -1; side <= 1; side += 2) {
         int edge = side;
         surface((u, v, out) -> {
            double x = u * length;
            double y = -pitch * u * u + edge * aim * 0.5d * (1d - u);
            double z = (v - 0.5d) * 2d * (spread * Math.sin(Math.PI * Math.min(1, u * 1.15d + 0.05d)) * 0.5d);
            put(out, ox, oy, oz, turn, scratch, x, y, z, 0, edge, 0);
         }, 8, 2, 0, (u, v) -> Fx.lerp(root, tip, u));
      }
   }

   /** A feather: a cached vane surface plus a thin shaft. */
   public void feather(double ox, double oy, double oz, Quaternionf turn, double length, double spread, double twist, double pitch,
                                     int root, int tip, int vane) {
      // Vane samples along the length are round(length * 11) clamped to 4 to 9, and stations
      // across are 4 above length 0.30, else 2; length 0.5 gives 6 by 4. The vane is placed with
      // its edged colours before the shaft overwrites the shared column colours, so the order of
      // the two place() calls matters.
      int samples = (int) Math.max(4L, Math.min(9L, Math.round(length * 11d)));
      int stations = length > 0.30d ? 4 : 2;
      double[] shape = featherShape(length, spread, twist, pitch, samples, stations);
      int[] colours = featherColumns;
      for (int i = 0; i <= samples; i++) {
         double t = i / (double) samples;
         // The column colour eases from root to tip with t to the power 1.3. The edge copy at i +
         // 16 is blended 12 percent toward the same alpha with zero RGB.
         int line = Fx.lerp(root, tip, Math.pow(t, 1.3d));
         colours[i] = line;
         colours[i + 16] = Fx.lerp(line, line & 0xFF000000, 0.12d);
      }
      place(shape, samples, stations, ox, oy, oz, turn, colours, true);
      // The shaft is a strip of run columns with two sides at ±rib, tapering to 20 percent width.
      // It rides just above the vane's centre line and uses vane-to-tip colours.
      double rib = Math.abs(spread) * 0.035d;
      int run = Math.max(3, samples - 3);
      double[] runVerts = featherShaft;
      for (int side = 0; side <= 1; side++) {
         for (int i = 0; i <= run; i++) {
            double t = i / (double) run;
            int at = (side * (run + 1) + i) * 6;
            runVerts[at] = t * length * 0.92d;
            runVerts[at + 1] = -pitch * t * t + Math.abs(spread) * 0.012d;
            runVerts[at + 2] = (side - 0.5d) * 2d * rib * (1d - t * 0.8d);
            runVerts[at + 3] = 0;
            runVerts[at + 4] = 1;
            runVerts[at + 5] = 0;
            if (side == 0) {
               colours[i] = Fx.lerp(vane, tip, t * 0.8d);
            }
         }
      }
      place(runVerts, run, 1, ox, oy, oz, turn, colours, false);
   }

   /** Feather scratch, and vane shapes cached by their parameters. */
   private final double[] featherShaft = new double[3 * 2 * 32];
   private final int[] featherColumns = new int[32];
   /**
    * Static cache of 2048 slots; each slot keeps its four key doubles side by side in
    * FEATHER_KEYS.
    */
   private static final int FEATHER_SLOTS = 2048;
   private static final double[] FEATHER_KEYS = new double[FEATHER_SLOTS * 4];
   private static final double[][] FEATHERS = new double[FEATHER_SLOTS][];

   /**
    * The hash takes the top bits of a mixed sum of the raw parameter bits, masked to 11 bits. Up
    * to eight slots are probed, and an empty slot ends the search and receives the new shape. If
    * all eight hold other shapes, the last one probed is overwritten. A hit also needs the stored
    * array to fit samples and stations.
    */
   private static double[] featherShape(double length, double spread, double twist, double pitch, int samples, int stations) {
      int hash = (int) ((Double.doubleToRawLongBits(length) * -7046029254386353131L
         + Double.doubleToRawLongBits(spread) * -4417276706812531889L
         + Double.doubleToRawLongBits(pitch) * 1609587929392839161L
         + Double.doubleToRawLongBits(twist)) >>> 40) & FEATHER_SLOTS - 1;
      int index = hash;
      int i = 0;
      while (i < 8) {
         index = hash + i & FEATHER_SLOTS - 1;
         double[] hit = FEATHERS[index];
         if (hit == null) {
            break;
         }
         if (FEATHER_KEYS[index * 4] == length && FEATHER_KEYS[index * 4 + 1] == spread && FEATHER_KEYS[index * 4 + 2] == twist
            && FEATHER_KEYS[index * 4 + 3] == pitch && hit.length == (samples + 1) * (stations + 1) * 6) {
            return hit;
         }
         i++;
      }
      FEATHER_KEYS[index * 4] = length;
      FEATHER_KEYS[index * 4 + 1] = spread;
      FEATHER_KEYS[index * 4 + 2] = twist;
      FEATHER_KEYS[index * 4 + 3] = pitch;
      double[] mesh = new double[(samples + 1) * (stations + 1) * 6];
      FEATHERS[index] = mesh;
      double[] p = new double[3];
      double[] pu = new double[3];
      double[] puv = new double[3];
      for (int row = 0; row <= stations; row++) {
         for (int column = 0; column <= samples; column++) {
            double u = column / (double) samples;
            double v = row / (double) stations;
            featherPoint(u, v, length, spread, twist, pitch, p);
            // Normals come from forward differences of 1e-3 in u and v. At u = 1 or v = 1 the
            // clamped step gives a zero edge, so the cross product vanishes and the normal falls
            // back to +Y.
            double step = 1e-3d;
            featherPoint(Math.min(1, u + step), v, length, spread, twist, pitch, pu);
            featherPoint(u, Math.min(1, v + step), length, spread, twist, pitch, puv);
            double ax = pu[0] - p[0];
            double ay = pu[1] - p[1];
            double az = pu[2] - p[2];
            double bx = puv[0] - p[0];
            double by = puv[1] - p[1];
            double bz = puv[2] - p[2];
            double x = ay * bz - az * by;
            double y = az * bx - ax * bz;
            double z = ax * by - ay * bx;
            // Flipped so every normal has a non-negative Y.
            if (y < 0) {
               x = -x;
               y = -y;
               z = -z;
            }
            double length2 = Math.sqrt(x * x + y * y + z * z);
            double nx;
            double ny;
            double nz;
            if (length2 > 1e-9) {
               nx = x / length2;
               ny = y / length2;
               nz = z / length2;
            } else {
               nx = 0;
               ny = 1;
               nz = 0;
            }
            int at = (row * (samples + 1) + column) * 6;
            mesh[at] = p[0];
            mesh[at + 1] = p[1];
            mesh[at + 2] = p[2];
            mesh[at + 3] = nx;
            mesh[at + 4] = ny;
            mesh[at + 5] = nz;
         }
      }
      return mesh;
   }

   /**
    * t runs along the feather and s across it. The outline opens over the first 0.16 of t and
    * closes from 0.62 to the tip: at t = 0.81, trail is 0.5 and end is sqrt(0.75), about 0.87, and
    * at t = 1 end is 0. One side is 0.36 and the other 0.64 of the spread wide. The rise bends
    * down with pitch and curves the edges with twist.
    */
   private static void featherPoint(double t, double s, double length, double spread, double twist, double pitch, double[] out) {
      double tip = 0.16d;
      double curl = 0.62d;
      double lead = Math.min(1d, t / tip);
      double trail = Math.max(0d, (t - curl) / 0.38d);
      double end = Math.sqrt(lead) * Math.sqrt(Math.max(0d, 1d - trail * trail));
      double across = s * 2d - 1d;
      double width = across * spread * (across < 0d ? 0.36d : 0.64d) * end;
      double rise = -pitch * t * t - twist * Math.abs(spread) * across * across * end;
      out[0] = t * length;
      out[1] = rise;
      out[2] = width;
   }

   /**
    * Rotates the local position and normal by the quaternion in float, then adds the origin in
    * double. Without a turn, the values are copied as given.
    */
   private static void put(
      double[] out,
      double ox,
      double oy,
      double oz,
      Quaternionf turn,
      Vector3f scratch,
      double px,
      double py,
      double pz,
      double nx,
      double ny,
      double nz
   ) {
      if (turn != null) {
         turn.transform(scratch.set((float) px, (float) py, (float) pz));
         out[0] = ox + scratch.x;
         out[1] = oy + scratch.y;
         out[2] = oz + scratch.z;
         turn.transform(scratch.set((float) nx, (float) ny, (float) nz));
         out[3] = scratch.x;
         out[4] = scratch.y;
         out[5] = scratch.z;
      } else {
         out[0] = ox + px;
         out[1] = oy + py;
         out[2] = oz + pz;
         out[3] = nx;
         out[4] = ny;
         out[5] = nz;
      }
   }

   /**
    * Rotates one offset without adding an origin.
    */
   private static void rot(Quaternionf turn, Vector3f scratch, double x, double y, double z, double[] out) {
      if (turn != null) {
         turn.transform(scratch.set((float) x, (float) y, (float) z));
         out[0] = scratch.x;
         out[1] = scratch.y;
         out[2] = scratch.z;
      } else {
         out[0] = x;
         out[1] = y;
         out[2] = z;
      }
   }

   /** The rotation carrying +Y onto the direction {@code (dx, dy, dz)}. */
   public static Quaternionf pointing(double dx, double dy, double dz) {
      Vector3f direction = new Vector3f((float) dx, (float) dy, (float) dz);
      // A near-zero direction has no defined rotation, so the identity is returned.
      if (direction.lengthSquared() < 1e-12) {
         return new Quaternionf();
      }
      return new Quaternionf().rotationTo(new Vector3f(0, 1, 0), direction.normalize());
   }

   /** Recorded quads for one layer. */
   private static final class Layer {
      final boolean glass;
      /**
       * Stays null until ring() first sends a quad to this layer; flush skips a layer that has no
       * ring.
       */
      VertexRing buffer;

      Layer(boolean glass) {
         this.glass = glass;
      }
   }
}
