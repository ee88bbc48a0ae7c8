/*
 * Draws filled convex polygons, thick lines and boxed text labels in GUI space with the
 * position-colour shader. Points come in either as absolute screen coordinates or as coordinates
 * local to a pose. Absolute points are first mapped back by toLocalSpace through the inverse of
 * the pose's 2D part, and every vertex is then written through that same pose, so absolute input
 * lands where it was given. Each shape is its own draw: beginBuffer sets blend and shader state
 * and opens a triangle buffer, and flushBuffer submits it and restores culling. PolygonBatch
 * instead collects many quads in one buffer until it is closed, and very small shapes are drawn as
 * a one-unit square so they stay visible.
 */
package dev.codex.sablexaero.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public final class FootprintDrawUtil {
    /**
     * Minimum area, in absolute screen units squared, that a footprint needs before its label is
     * drawn; a 12 by 12 square (144) gets a label, a 10 by 10 square (100) does not.
     */
    private static final double LABEL_MIN_AREA = 140.0D;
    /**
     * Area at or below which a polygon or batched quad is replaced by a 1 by 1 square at its
     * centre, so slivers and near-points still show.
     */
    private static final double SINGLE_PIXEL_AREA = 0.75D;
    /**
     * Full width of lines drawn by drawLine, in the pose's local units; each side of the segment
     * is offset by half of it.
     */
    private static final float LINE_THICKNESS = 1.15F;
    /**
     * Scale and character limit for the label overloads that take none; drawLabelAtPoint clamps
     * the scale to [0.25, 4] and abbreviate raises the limit to at least 4.
     */
    private static final double DEFAULT_LABEL_SCALE = 1.0D;
    private static final int DEFAULT_MAX_LABEL_LENGTH = 22;

    private FootprintDrawUtil() {
    }

    /**
     * Fills the polygon, outlines every edge including the closing one, and optionally labels it
     * at its centroid. Fewer than three points draws nothing. The label test uses the area of the
     * absolute points, so it depends on the size on screen, not in local units.
     */
    public static void drawAbsoluteFootprint(
            final GuiGraphics guiGraphics,
            final Matrix4f currentPose,
            final List<ScreenPoint> absolutePoints,
            final int fillColor,
            final int outlineColor,
            final Font font,
            final @Nullable String label,
            final boolean drawLabel
    ) {
        if (absolutePoints.size() < 3) {
            return;
        }

        // Everything below draws from local points because addVertex applies the pose again.
        final List<ScreenPoint> localPoints = toLocalSpace(currentPose, absolutePoints);
        fillConvexPolygon(currentPose, localPoints, fillColor);
        drawOutline(currentPose, localPoints, outlineColor);

        if (drawLabel && label != null) {
            final double area = polygonArea(absolutePoints);
            if (area >= LABEL_MIN_AREA) {
                drawLabel(guiGraphics, font, localPoints, label);
            }
        }
    }

    /**
     * Tiny polygons (area at most 0.75 in screen units) become a 1 by 1 local-unit square at the
     * local centroid instead of a fan.
     */
    public static void fillAbsolutePolygon(
            final GuiGraphics guiGraphics,
            final Matrix4f currentPose,
            final List<ScreenPoint> absolutePoints,
            final int fillColor
    ) {
        if (absolutePoints.size() < 3) {
            return;
        }

        final List<ScreenPoint> localPoints = toLocalSpace(currentPose, absolutePoints);
        final double area = polygonArea(absolutePoints);
        if (area <= SINGLE_PIXEL_AREA) {
            final ScreenPoint centroid = centroid(localPoints);
            fillSinglePixel(currentPose, centroid, fillColor);
            return;
        }
        fillConvexPolygon(currentPose, localPoints, fillColor);
    }

    /**
     * Like fillAbsolutePolygon, but the points are already pose-local, so the tiny-area test is
     * measured in local units.
     */
    public static void fillLocalPolygon(
            final GuiGraphics guiGraphics,
            final Matrix4f currentPose,
            final List<ScreenPoint> localPoints,
            final int fillColor
    ) {
        if (localPoints.size() < 3) {
            return;
        }

        final double area = polygonArea(localPoints);
        if (area <= SINGLE_PIXEL_AREA) {
            fillSinglePixel(currentPose, centroid(localPoints), fillColor);
            return;
        }
        fillConvexPolygon(currentPose, localPoints, fillColor);
    }

    /**
     * The returned batch draws nothing until it is closed, so it is meant for try-with-resources.
     */
    public static PolygonBatch beginPolygonBatch(final Matrix4f pose) {
        return new PolygonBatch(pose);
    }

    public static void drawAbsoluteLine(
            final GuiGraphics guiGraphics,
            final Matrix4f currentPose,
            final ScreenPoint start,
            final ScreenPoint end,
            final int color
    ) {
        final List<ScreenPoint> localPoints = toLocalSpace(currentPose, List.of(start, end));
        drawLine(currentPose, localPoints.get(0), localPoints.get(1), color);
    }

    public static void drawAbsoluteLabel(
            final GuiGraphics guiGraphics,
            final Matrix4f currentPose,
            final ScreenPoint absolutePoint,
            final Font font,
            final String label
    ) {
        drawAbsoluteLabel(guiGraphics, currentPose, absolutePoint, font, label, DEFAULT_LABEL_SCALE, DEFAULT_MAX_LABEL_LENGTH);
    }

    public static void drawAbsoluteLabel(
            final GuiGraphics guiGraphics,
            final Matrix4f currentPose,
            final ScreenPoint absolutePoint,
            final Font font,
            final String label,
            final double scale,
            final int maxLength
    ) {
        final ScreenPoint localPoint = toLocalSpace(currentPose, List.of(absolutePoint)).getFirst();
        drawLabelAtPoint(guiGraphics, font, localPoint, label, scale, maxLength);
    }

    public static void drawLocalLabel(
            final GuiGraphics guiGraphics,
            final ScreenPoint localPoint,
            final Font font,
            final String label
    ) {
        drawLocalLabel(guiGraphics, localPoint, font, label, DEFAULT_LABEL_SCALE, DEFAULT_MAX_LABEL_LENGTH);
    }

    public static void drawLocalLabel(
            final GuiGraphics guiGraphics,
            final ScreenPoint localPoint,
            final Font font,
            final String label,
            final double scale,
            final int maxLength
    ) {
        drawLabelAtPoint(guiGraphics, font, localPoint, label, scale, maxLength);
    }

    /**
     * Forward pose transform of a 2D point using only the x/y columns and the translation (JOML
     * column-major, so m00, m10 and m30 feed x). It undoes toLocalSpace: with scale 2 and
     * translation (10, 20), local (2, 3) maps to (14, 26).
     */
    public static ScreenPoint localToScreen(final Matrix4f pose, final ScreenPoint localPoint) {
        return new ScreenPoint(
                localPoint.x() * pose.m00() + localPoint.y() * pose.m10() + pose.m30(),
                localPoint.x() * pose.m01() + localPoint.y() * pose.m11() + pose.m31()
        );
    }

    /**
     * Length of each local axis after the pose, ignoring translation; a uniform scale of 3 with
     * any rotation gives 3 on both axes.
     */
    public static ScreenScale localAxisScale(final Matrix4f pose) {
        return new ScreenScale(Math.hypot(pose.m00(), pose.m01()), Math.hypot(pose.m10(), pose.m11()));
    }

    /**
     * Inverts the 2D affine part of the pose by subtracting the translation and multiplying by the
     * inverse of the 2×2 matrix through its determinant. With scale 2 and translation (10, 20),
     * screen (14, 26) gives delta (4, 6), determinant 4 and local (2, 3).
     */
    private static List<ScreenPoint> toLocalSpace(final Matrix4f pose, final List<ScreenPoint> absolutePoints) {
        final double m00 = pose.m00();
        final double m01 = pose.m01();
        final double m10 = pose.m10();
        final double m11 = pose.m11();
        final double translateX = pose.m30();
        final double translateY = pose.m31();
        final double determinant = (m00 * m11) - (m10 * m01);
        // A near-singular pose has no usable inverse, so the input list itself is returned and its
        // points are drawn as if they were local.
        if (Math.abs(determinant) < 1.0E-8D) {
            return absolutePoints;
        }

        final ArrayList<ScreenPoint> points = new ArrayList<>(absolutePoints.size());
        for (final ScreenPoint point : absolutePoints) {
            final double deltaX = point.x() - translateX;
            final double deltaY = point.y() - translateY;
            points.add(new ScreenPoint(
                    ((deltaX * m11) - (deltaY * m10)) / determinant,
                    ((deltaY * m00) - (deltaX * m01)) / determinant
            ));
        }
        return points;
    }

    /**
     * Triangulates as a fan from the first point, so n points give n − 2 triangles; this is
     * correct only for convex polygons with points in boundary order. Winding does not matter
     * because culling is off.
     */
    private static void fillConvexPolygon(final Matrix4f pose, final List<ScreenPoint> points, final int color) {
        if (points.size() < 3) {
            return;
        }

        final BufferBuilder builder = beginBuffer(VertexFormat.Mode.TRIANGLES);
        // Colour is ARGB, and the unsigned shift keeps alpha in 0–255; 0x80FF0000 gives alpha 128
        // and red 255.
        final int alpha = (color >>> 24) & 0xFF;
        final int red = (color >> 16) & 0xFF;
        final int green = (color >> 8) & 0xFF;
        final int blue = color & 0xFF;

        final ScreenPoint first = points.getFirst();
        for (int i = 1; i < points.size() - 1; i++) {
            final ScreenPoint second = points.get(i);
            final ScreenPoint third = points.get(i + 1);
            addVertex(builder, pose, first, red, green, blue, alpha);
            addVertex(builder, pose, second, red, green, blue, alpha);
            addVertex(builder, pose, third, red, green, blue, alpha);
        }
        flushBuffer(builder);
    }

    /**
     * The modulo wraps the last edge back to the first point, closing the outline; each edge is a
     * separate draw.
     */
    private static void drawOutline(final Matrix4f pose, final List<ScreenPoint> points, final int color) {
        for (int i = 0; i < points.size(); i++) {
            final ScreenPoint a = points.get(i);
            final ScreenPoint b = points.get((i + 1) % points.size());
            drawLine(pose, a, b, color);
        }
    }

    /**
     * Draws the segment as a rectangle of width LINE_THICKNESS centred on it, split into two
     * triangles.
     */
    private static void drawLine(
            final Matrix4f pose,
            final ScreenPoint start,
            final ScreenPoint end,
            final int color
    ) {
        final double deltaX = end.x() - start.x();
        final double deltaY = end.y() - start.y();
        final double length = Math.hypot(deltaX, deltaY);
        // A zero-length segment has no direction to offset along, so one square is drawn instead
        // of dividing by zero.
        if (length <= 0.00001D) {
            fillSinglePixel(pose, start, color);
            return;
        }

        // Unit normal (−dy, dx) scaled to half the thickness; for (0,0)→(10,0) this is (0, 0.575),
        // which puts the corners at y = ±0.575.
        final float offsetX = (float) ((-deltaY / length) * LINE_THICKNESS * 0.5D);
        final float offsetY = (float) ((deltaX / length) * LINE_THICKNESS * 0.5D);
        final BufferBuilder builder = beginBuffer(VertexFormat.Mode.TRIANGLES);
        final int alpha = (color >>> 24) & 0xFF;
        final int red = (color >> 16) & 0xFF;
        final int green = (color >> 8) & 0xFF;
        final int blue = color & 0xFF;

        final ScreenPoint a = new ScreenPoint(start.x() - offsetX, start.y() - offsetY);
        final ScreenPoint b = new ScreenPoint(start.x() + offsetX, start.y() + offsetY);
        final ScreenPoint c = new ScreenPoint(end.x() + offsetX, end.y() + offsetY);
        final ScreenPoint d = new ScreenPoint(end.x() - offsetX, end.y() - offsetY);

        addVertex(builder, pose, a, red, green, blue, alpha);
        addVertex(builder, pose, b, red, green, blue, alpha);
        addVertex(builder, pose, c, red, green, blue, alpha);

        addVertex(builder, pose, a, red, green, blue, alpha);
        addVertex(builder, pose, c, red, green, blue, alpha);
        addVertex(builder, pose, d, red, green, blue, alpha);
        flushBuffer(builder);
    }

    /**
     * The square is one local unit wide, so under a scaled pose it covers more than one screen
     * pixel.
     */
    private static void fillSinglePixel(final Matrix4f pose, final ScreenPoint center, final int color) {
        final double half = 0.5D;
        fillConvexPolygon(pose, List.of(
                new ScreenPoint(center.x() - half, center.y() - half),
                new ScreenPoint(center.x() + half, center.y() - half),
                new ScreenPoint(center.x() + half, center.y() + half),
                new ScreenPoint(center.x() - half, center.y() + half)
        ), color);
    }

    /**
     * Enables blending with the default function, disables face culling and selects the
     * position-colour shader before starting a POSITION_COLOR buffer; flushBuffer must follow to
     * submit it and turn culling back on.
     */
    private static BufferBuilder beginBuffer(final VertexFormat.Mode mode) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        return Tesselator.getInstance().begin(mode, DefaultVertexFormat.POSITION_COLOR);
    }

    private static void flushBuffer(final BufferBuilder builder) {
        BufferUploader.drawWithShader(builder.buildOrThrow());
        RenderSystem.enableCull();
    }

    private static void addVertex(
            final BufferBuilder builder,
            final Matrix4f pose,
            final ScreenPoint point,
            final int red,
            final int green,
            final int blue,
            final int alpha
    ) {
        // z is always 0, and the builder applies the pose here, which is why callers pass
        // local-space points.
        builder.addVertex(pose, (float) point.x(), (float) point.y(), 0.0F)
                .setColor(red, green, blue, alpha);
    }

    /**
     * Accumulates quads into one triangle buffer so they are submitted in a single draw. The
     * buffer opens on the first quad, and close submits it and clears it so the batch can be
     * reused; a batch with no quads never changes render state.
     */
    public static final class PolygonBatch implements AutoCloseable {
        private final Matrix4f pose;
        private BufferBuilder builder;

        private PolygonBatch(final Matrix4f pose) {
            this.pose = pose;
        }

        /**
         * Each quad is drawn as triangles (a, b, c) and (a, c, d), so the corners must run around
         * the boundary of a convex shape. Area is measured in the local coordinates given.
         */
        public void addQuad(
                final ScreenPoint a,
                final ScreenPoint b,
                final ScreenPoint c,
                final ScreenPoint d,
                final int color
        ) {
            final double area = polygonArea(a, b, c, d);
            if (area <= SINGLE_PIXEL_AREA) {
                // The replacement square is centred on the average of the four corners and is one
                // local unit wide.
                final ScreenPoint center = new ScreenPoint(
                        (a.x() + b.x() + c.x() + d.x()) * 0.25D,
                        (a.y() + b.y() + c.y() + d.y()) * 0.25D
                );
                addQuadVertices(
                        new ScreenPoint(center.x() - 0.5D, center.y() - 0.5D),
                        new ScreenPoint(center.x() + 0.5D, center.y() - 0.5D),
                        new ScreenPoint(center.x() + 0.5D, center.y() + 0.5D),
                        new ScreenPoint(center.x() - 0.5D, center.y() + 0.5D),
                        color
                );
                return;
            }
            addQuadVertices(a, b, c, d, color);
        }

        /**
         * Adds the quad as two triangles, without the area check.
         */
        private void addQuadVertices(
                final ScreenPoint a,
                final ScreenPoint b,
                final ScreenPoint c,
                final ScreenPoint d,
                final int color
        ) {
            final BufferBuilder activeBuilder = builder();
            final int alpha = (color >>> 24) & 0xFF;
            final int red = (color >> 16) & 0xFF;
            final int green = (color >> 8) & 0xFF;
            final int blue = color & 0xFF;

            addVertex(activeBuilder, pose, a, red, green, blue, alpha);
            addVertex(activeBuilder, pose, b, red, green, blue, alpha);
            addVertex(activeBuilder, pose, c, red, green, blue, alpha);

            addVertex(activeBuilder, pose, a, red, green, blue, alpha);
            addVertex(activeBuilder, pose, c, red, green, blue, alpha);
            addVertex(activeBuilder, pose, d, red, green, blue, alpha);
        }

        /**
         * Opens the buffer lazily, so beginBuffer's render state is set only once a quad is
         * actually added.
         */
        private BufferBuilder builder() {
            if (builder == null) {
                builder = beginBuffer(VertexFormat.Mode.TRIANGLES);
            }
            return builder;
        }

        @Override
        public void close() {
            if (builder != null) {
                flushBuffer(builder);
                builder = null;
            }
        }
    }

    /**
     * Labels at the area centroid of the local points, with the default scale and length.
     */
    private static void drawLabel(
            final GuiGraphics guiGraphics,
            final Font font,
            final List<ScreenPoint> points,
            final String label
    ) {
        final ScreenPoint centroid = centroid(points);
        drawLabelAtPoint(guiGraphics, font, centroid, label, DEFAULT_LABEL_SCALE, DEFAULT_MAX_LABEL_LENGTH);
    }

    private static void drawLabelAtPoint(
            final GuiGraphics guiGraphics,
            final Font font,
            final ScreenPoint point,
            final String label
    ) {
        drawLabelAtPoint(guiGraphics, font, point, label, DEFAULT_LABEL_SCALE, DEFAULT_MAX_LABEL_LENGTH);
    }

    /**
     * Draws the abbreviated text centred horizontally on the point over a translucent box. The
     * pose stack is pushed and popped so the translate and scale affect only this label. The point
     * is rounded to whole units before translating, and the scale is clamped to [0.25, 4], so 10
     * becomes 4.
     */
    private static void drawLabelAtPoint(
            final GuiGraphics guiGraphics,
            final Font font,
            final ScreenPoint point,
            final String label,
            final double scale,
            final int maxLength
    ) {
        final String text = abbreviate(label, maxLength);
        final int textWidth = font.width(text);
        // Offsets are in the scaled frame: the text starts at x = −width/2 and y = −4, and the box
        // spans −6 to 5 vertically and 2 units beyond each side of the text.
        final int x = -textWidth / 2;
        final int y = -4;
        final float safeScale = (float) Math.max(0.25D, Math.min(4.0D, scale));

        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(Math.round(point.x()), Math.round(point.y()), 0.0F);
        guiGraphics.pose().scale(safeScale, safeScale, 1.0F);
        guiGraphics.fill(x - 2, -6, x + textWidth + 2, 5, 0xB0191C22);
        guiGraphics.drawString(font, text, x, y, 0xFFFFFF, false);
        guiGraphics.pose().popPose();
    }

    /**
     * Cuts long labels to maxLength characters, counting a trailing "...". The limit is raised to
     * at least 4 so one real character survives, and with limit 22 a 30-character label becomes
     * its first 19 characters plus "...".
     */
    private static String abbreviate(final String label, final int maxLength) {
        final int safeMaxLength = Math.max(4, maxLength);
        return label.length() <= safeMaxLength
                ? label
                : label.substring(0, safeMaxLength - 3) + "...";
    }

    /**
     * Area-weighted centroid by the shoelace formula; the sign cancels between the sums and the
     * factor, so either winding works. For (0,0), (2,0), (2,2), (0,2), the signed sum is 8, both
     * centre sums are 24, and the factor is 1/24, giving (1, 1).
     */
    private static ScreenPoint centroid(final List<ScreenPoint> points) {
        double signedArea = 0.0D;
        double centerX = 0.0D;
        double centerY = 0.0D;

        for (int i = 0; i < points.size(); i++) {
            final ScreenPoint a = points.get(i);
            final ScreenPoint b = points.get((i + 1) % points.size());
            final double cross = (a.x() * b.y()) - (b.x() * a.y());
            signedArea += cross;
            centerX += (a.x() + b.x()) * cross;
            centerY += (a.y() + b.y()) * cross;
        }

        // Collinear or repeated points give zero area, so the plain vertex average is used
        // instead. An empty list would divide by zero, which every caller avoids by requiring at
        // least three points.
        if (Math.abs(signedArea) < 0.00001D) {
            double fallbackX = 0.0D;
            double fallbackY = 0.0D;
            for (final ScreenPoint point : points) {
                fallbackX += point.x();
                fallbackY += point.y();
            }
            return new ScreenPoint(fallbackX / points.size(), fallbackY / points.size());
        }

        final double factor = 1.0D / (3.0D * signedArea);
        return new ScreenPoint(centerX * factor, centerY * factor);
    }

    /**
     * Shoelace area, made absolute so winding does not matter; the unit square sums to 2, giving
     * area 1.
     */
    private static double polygonArea(final List<ScreenPoint> points) {
        double twiceArea = 0.0D;
        for (int i = 0; i < points.size(); i++) {
            final ScreenPoint a = points.get(i);
            final ScreenPoint b = points.get((i + 1) % points.size());
            twiceArea += (a.x() * b.y()) - (b.x() * a.y());
        }
        return Math.abs(twiceArea) * 0.5D;
    }

    /**
     * The same shoelace formula unrolled for four corners, used by PolygonBatch.
     */
    private static double polygonArea(
            final ScreenPoint a,
            final ScreenPoint b,
            final ScreenPoint c,
            final ScreenPoint d
    ) {
        final double twiceArea = (a.x() * b.y() - b.x() * a.y())
                + (b.x() * c.y() - c.x() * b.y())
                + (c.x() * d.y() - d.x() * c.y())
                + (d.x() * a.y() - a.x() * d.y());
        return Math.abs(twiceArea) * 0.5D;
    }

    /**
     * A 2D point whose space, screen or pose-local, depends on the method receiving it.
     */
    public record ScreenPoint(double x, double y) {
    }

    /**
     * Per-axis scale factors returned by localAxisScale.
     */
    public record ScreenScale(double x, double y) {
    }
}
