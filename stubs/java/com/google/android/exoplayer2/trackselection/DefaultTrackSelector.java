// Stand-in for ExoPlayer 2.10's DefaultTrackSelector for this app: renderer disabling and selection overrides, first video and audio track by default.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Picks tracks by fixed rules, not by parameters, format support or quality as ExoPlayer's
 * DefaultTrackSelector does.
 */
public class DefaultTrackSelector extends MappingTrackSelector {

    /** Selects the given tracks of the group at groupIndex. */
    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;
        public final int length;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks.clone();
            this.length = tracks.length;
            Arrays.sort(this.tracks);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof SelectionOverride && ((SelectionOverride) obj).groupIndex == groupIndex
                    && Arrays.equals(((SelectionOverride) obj).tracks, tracks);
        }

        @Override
        public int hashCode() {
            return 31 * groupIndex + Arrays.hashCode(tracks);
        }
    }

    private final Set<Integer> disabledRenderers = new HashSet<>();
    private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides = new HashMap<>();

    public DefaultTrackSelector() {
    }

    @Deprecated
    public final void setRendererDisabled(int rendererIndex, boolean disabled) {
        if (disabled ? disabledRenderers.add(rendererIndex) : disabledRenderers.remove(rendererIndex))
            invalidate();
    }

    @Deprecated
    public final boolean getRendererDisabled(int rendererIndex) {
        return disabledRenderers.contains(rendererIndex);
    }

    @Deprecated
    public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        Map<TrackGroupArray, SelectionOverride> rendererOverrides = overrides.get(rendererIndex);
        if (rendererOverrides == null)
            overrides.put(rendererIndex, rendererOverrides = new HashMap<>());
        if (rendererOverrides.containsKey(groups) && equal(rendererOverrides.get(groups), override))
            return;
        rendererOverrides.put(groups, override);
        invalidate();
    }

    @Deprecated
    public final void clearSelectionOverrides(int rendererIndex) {
        Map<TrackGroupArray, SelectionOverride> rendererOverrides = overrides.remove(rendererIndex);
        if (rendererOverrides != null && !rendererOverrides.isEmpty())
            invalidate();
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A disabled renderer or one without groups gets nothing. An override selects its group's first listed track (an
     * override outside the groups selects nothing). Otherwise the first video and the first audio renderer get track 0
     * of their first group; text is selected only by an override.
     */
    @Override
    protected TrackSelectionArray selectTracks(MappedTrackInfo info) {
        TrackSelection[] selections = new TrackSelection[info.getRendererCount()];
        Set<Integer> selectedTypes = new HashSet<>();
        for (int i = 0; i < selections.length; i++) {
            TrackGroupArray groups = info.getTrackGroups(i);
            if (disabledRenderers.contains(i) || groups.length == 0)
                continue;
            int type = info.getRendererType(i);
            Map<TrackGroupArray, SelectionOverride> rendererOverrides = overrides.get(i);
            if (rendererOverrides != null && rendererOverrides.containsKey(groups)) {
                SelectionOverride override = rendererOverrides.get(groups);
                if (override != null && override.length > 0 && override.groupIndex >= 0
                        && override.groupIndex < groups.length) {
                    TrackGroup group = groups.get(override.groupIndex);
                    if (override.tracks[0] >= 0 && override.tracks[0] < group.length) {
                        // Only the override's lowest listed track is used, as a fixed selection;
                        // ExoPlayer builds an adaptive selection when an override lists several
                        // tracks.
                        selections[i] = new FixedTrackSelection(group, override.tracks[0]);
                        selectedTypes.add(type);
                    }
                }
            } else if ((type == C.TRACK_TYPE_VIDEO || type == C.TRACK_TYPE_AUDIO) && selectedTypes.add(type)) {
                // Always track 0 of the first group; ExoPlayer instead rates the tracks across all
                // groups, adaptively for video by default.
                selections[i] = new FixedTrackSelection(groups.get(0), 0);
            }
        }
        return new TrackSelectionArray(selections);
    }
}
