/*
 * Smooths the screen-space transform of each sub-level overlay across frames so that small jitter
 * in its projected origin and basis vectors does not show. Each frame, beginFrame is called first,
 * then stabilize once per visible overlay, then endFrame. Each call compares the six components of
 * the new snapshot with the last stabilized snapshot stored for that sub-level's UUID, and stores
 * and returns the result.
 */
package dev.codex.sablexaero.client.render;

import dev.codex.sablexaero.client.render.SubLevelMapRenderState.ResolvedOverlay;
import dev.codex.sablexaero.client.render.SubLevelMapRenderState.TransformSnapshot;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class OverlayScreenTransformStabilizer {
    private final double originSnapTolerance;
    private final double originBlendTolerance;
    private final double basisSnapTolerance;
    private final double basisBlendTolerance;
    private final double blendFactor;
    /**
     * Stores the stabilized snapshot, not the raw one, so comparisons run against the held value.
     * A slow drift below the snap tolerance each frame is ignored until its total exceeds the
     * tolerance.
     */
    private final Map<UUID, TransformSnapshot> stabilizedTransforms = new HashMap<>();
    /**
     * Sub-levels stabilized since the last beginFrame; endFrame keeps history only for these.
     */
    private final Set<UUID> seenThisFrame = new HashSet<>();

    public OverlayScreenTransformStabilizer(
        double originSnapTolerance,
        double originBlendTolerance,
        double basisSnapTolerance,
        double basisBlendTolerance,
        double blendFactor
    ) {
        this.originSnapTolerance = originSnapTolerance;
        this.originBlendTolerance = originBlendTolerance;
        this.basisSnapTolerance = basisSnapTolerance;
        this.basisBlendTolerance = basisBlendTolerance;
        this.blendFactor = blendFactor;
    }

    public void beginFrame() {
        this.seenThisFrame.clear();
    }

    public ResolvedOverlay stabilize(ResolvedOverlay resolvedOverlay) {
        UUID subLevelId = resolvedOverlay.subLevelId();
        TransformSnapshot current = resolvedOverlay.snapshot();
        TransformSnapshot previous = this.stabilizedTransforms.get(subLevelId);
        // A sub-level with no stored history passes through unchanged.
        TransformSnapshot stabilized = previous == null ? current : stabilize(previous, current);

        this.stabilizedTransforms.put(subLevelId, stabilized);
        this.seenThisFrame.add(subLevelId);
        return resolvedOverlay.withSnapshot(stabilized);
    }

    public void endFrame() {
        // A sub-level missing for a single frame loses its history, so it starts fresh when it
        // reappears.
        this.stabilizedTransforms.keySet().retainAll(this.seenThisFrame);
    }

    /**
     * Each component is judged on its own, so one axis may snap while another blends.
     */
    private TransformSnapshot stabilize(TransformSnapshot previous, TransformSnapshot current) {
        return new TransformSnapshot(
            stabilizeComponent(previous.originX(), current.originX(), this.originSnapTolerance, this.originBlendTolerance),
            stabilizeComponent(previous.originY(), current.originY(), this.originSnapTolerance, this.originBlendTolerance),
            stabilizeComponent(previous.xBasisX(), current.xBasisX(), this.basisSnapTolerance, this.basisBlendTolerance),
            stabilizeComponent(previous.xBasisY(), current.xBasisY(), this.basisSnapTolerance, this.basisBlendTolerance),
            stabilizeComponent(previous.zBasisX(), current.zBasisX(), this.basisSnapTolerance, this.basisBlendTolerance),
            stabilizeComponent(previous.zBasisY(), current.zBasisY(), this.basisSnapTolerance, this.basisBlendTolerance)
        );
    }

    // Small changes keep the previous value, moderate ones are blended, large ones jump to the new value.
    private double stabilizeComponent(
        double previous,
        double current,
        double snapTolerance,
        double blendTolerance
    ) {
        double delta = current - previous;
        double absDelta = Math.abs(delta);
        if (absDelta <= snapTolerance) {
            return previous;
        }
        // For example, with previous 10, current 10.5, snap 0.1, blend 1 and factor 0.5, the delta
        // is 0.5 and the result is 10.25.
        if (absDelta <= blendTolerance) {
            return previous + (delta * this.blendFactor);
        }
        return current;
    }
}
