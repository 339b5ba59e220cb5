// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * The drawing context of one GUI frame. The stand-in draws nothing: it records the text and
 * fills it is given, the text where the pose puts it and the fills as given, so a run can print what was drawn.
 */
public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    public final List<Text> texts = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();
    public final ScissorStack scissorStack = new ScissorStack();
    public final GuiRenderState guiRenderState = new GuiRenderState();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Starts a new layer drawn over what came before. */
    public void nextStratum() {
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills.add(new Fill(x1, y1, x2, y2, color));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        fills.add(new Fill(x1, y1, x2, y2, colorTop));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(at(text, x, y, color));
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        texts.add(at(text.getString(), x, y, color));
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        StringBuilder plain = new StringBuilder();
        text.accept((position, style, codepoint) -> {
            plain.appendCodePoint(codepoint);
            return true;
        });
        texts.add(at(plain.toString(), x, y, color));
    }

    /** A text where the pose puts it on the screen. */
    private Text at(String text, int x, int y, int color) {
        Vector2f point = pose.transformPosition(x, y, new Vector2f());
        return new Text(text, Math.round(point.x), Math.round(point.y), color);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissorStack.push(new ScreenRectangle(x1, y1, x2 - x1, y2 - y1));
    }

    public void disableScissor() {
        scissorStack.pop();
    }

    public boolean containsPointInScissor(int x, int y) {
        ScreenRectangle area = scissorStack.peek();
        return area == null || x >= area.left() && y >= area.top()
            && x < area.left() + area.width() && y < area.top() + area.height();
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
    }

    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
    }

    public void blit(GpuTextureView texture, GpuSampler sampler, int x0, int y0, int x1, int y1,
                     float u0, float u1, float v0, float v1) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void map(MapRenderState state) {
    }

    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
                       Quaternionf cameraAngle, int x0, int y0, int x1, int y1) {
    }

    /** The tooltip's lines are recorded as text at the pointer. */
    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<TooltipComponent> image, int x, int y) {
        for (Component line : lines) texts.add(new Text(line.getString(), x, y, 0xFFFFFFFF));
    }

    /** A tooltip of drawn parts: its plate at the pointer, then each part's image under the last. */
    private void setTooltipForNextFrameInternal(Font font, List<ClientTooltipComponent> components, int x, int y,
                                                ClientTooltipPositioner positioner, Identifier background, boolean focused) {
        int width = 0, height = 0;
        for (ClientTooltipComponent part : components) {
            width = Math.max(width, part.getWidth(font));
            height += part.getHeight(font);
        }
        TooltipRenderUtil.extractTooltipBackground(this, x, y, width, height, background);
        for (ClientTooltipComponent part : components) {
            part.extractImage(font, x, y, width, height, this);
            y += part.getHeight(font);
        }
    }

    /** A line of text and where it starts on the screen. */
    public record Text(String text, int x, int y, int color) {
    }

    /** A filled rectangle as given. */
    public record Fill(int x1, int y1, int x2, int y2, int color) {
    }

    /** The nested clip areas; the top one clips what is drawn. */
    public static final class ScissorStack {
        private final Deque<ScreenRectangle> stack = new ArrayDeque<>();

        /** Pushes the overlap with the current area, so nested clips only narrow. */
        public void push(ScreenRectangle area) {
            ScreenRectangle top = stack.peek();
            ScreenRectangle clipped = top == null ? area : top.intersection(area);
            stack.push(clipped == null ? new ScreenRectangle(0, 0, 0, 0) : clipped);
        }

        public void pop() {
            stack.pop();
        }

        public ScreenRectangle peek() {
            return stack.peek();
        }
    }

    /** The elements submitted for this frame. */
    public static final class GuiRenderState {
        public final List<GuiElementRenderState> elements = new ArrayList<>();

        public void addGuiElement(GuiElementRenderState element) {
            elements.add(element);
        }
    }
}
