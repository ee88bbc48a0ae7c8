// Stand-in for Blaze3D's RenderSystem (host: the game's renderer). There is no GPU here: the host binds
// one software frame, a BufferedImage, and triangles, filled rectangles and strings are painted into
// it, blended source-over. The frame counts the triangles and keeps the strings painted since it was bound.
package com.mojang.blaze3d.systems;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.joml.Matrix4f;

public final class RenderSystem {
    // 10 px DejaVu Sans Mono advances 6 px a character, the width the game's Font reports.
    private static final Font TEXT_FONT = new Font(Font.MONOSPACED, Font.PLAIN, 10);
    private static final List<String> DRAWN_STRINGS = new ArrayList<>();
    private static BufferedImage frame;
    private static int drawnTriangles;

    private RenderSystem() {
    }

    public static void bindFrame(BufferedImage image) {
        frame = image;
        drawnTriangles = 0;
        DRAWN_STRINGS.clear();
    }

    public static int drawnTriangles() {
        return drawnTriangles;
    }

    public static List<String> drawnStrings() {
        return List.copyOf(DRAWN_STRINGS);
    }

    // Blending is always source-over and triangles have no facing in a 2-D frame, so these GPU state
    // switches and the shader choice change nothing here.
    public static void enableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void disableCull() {
    }

    public static void enableCull() {
    }

    public static void setShader(Supplier<?> shader) {
    }

    /**
     * Fills a triangle whose corners are already in frame pixels.
     */
    public static void paintTriangle(float[] xs, float[] ys, int argb) {
        Path2D.Float triangle = new Path2D.Float();
        triangle.moveTo(xs[0], ys[0]);
        triangle.lineTo(xs[1], ys[1]);
        triangle.lineTo(xs[2], ys[2]);
        triangle.closePath();
        Graphics2D graphics = graphics(new Matrix4f(), argb);
        graphics.fill(triangle);
        graphics.dispose();
        drawnTriangles++;
    }

    public static void paintRect(Matrix4f pose, int x1, int y1, int x2, int y2, int argb) {
        Graphics2D graphics = graphics(pose, argb);
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        graphics.dispose();
    }

    /**
     * Text is 8 px tall below y; the shadow is the text again one pixel down and right, at a quarter
     * of the brightness. Like the game, a colour without alpha bits is drawn opaque.
     */
    public static void paintString(Matrix4f pose, String text, int x, int y, int rgb, boolean dropShadow) {
        int argb = (rgb & 0xFC000000) == 0 ? rgb | 0xFF000000 : rgb;
        Graphics2D graphics = graphics(pose, (argb & 0xFCFCFC) >> 2 | argb & 0xFF000000);
        graphics.setFont(TEXT_FONT);
        if (dropShadow) {
            graphics.drawString(text, x + 1, y + 9);
        }
        graphics.setColor(new Color(argb, true));
        graphics.drawString(text, x, y + 8);
        graphics.dispose();
        DRAWN_STRINGS.add(text);
    }

    private static Graphics2D graphics(Matrix4f pose, int argb) {
        Graphics2D graphics = frame.createGraphics();
        graphics.transform(new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m30(), pose.m31()));
        graphics.setColor(new Color(argb, true));
        return graphics;
    }
}
