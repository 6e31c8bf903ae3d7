// Stand-in for ExoPlayer 2.10's MappingTrackSelector for this app: maps each track group to a renderer, then selects per renderer.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.List;

public abstract class MappingTrackSelector extends TrackSelector {

    /** The track groups mapped to each renderer. */
    public static final class MappedTrackInfo {
        private final int[] rendererTrackTypes;
        private final TrackGroupArray[] rendererTrackGroups;

        MappedTrackInfo(int[] rendererTrackTypes, TrackGroupArray[] rendererTrackGroups) {
            this.rendererTrackTypes = rendererTrackTypes;
            this.rendererTrackGroups = rendererTrackGroups;
        }

        public int getRendererCount() {
            return rendererTrackTypes.length;
        }

        public int getRendererType(int rendererIndex) {
            return rendererTrackTypes[rendererIndex];
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }
    }

    private MappedTrackInfo currentMappedTrackInfo;

    /** The mapping of the last selection, or null before tracks are known. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    /** Each group goes to the first renderer that supports its first format; groups no renderer takes are dropped. */
    @Override
    public final TrackSelectionArray selectTracks(Renderer[] renderers, TrackGroupArray trackGroups) {
        int[] types = new int[renderers.length];
        List<List<TrackGroup>> mapped = new ArrayList<>();
        for (int i = 0; i < renderers.length; i++) {
            types[i] = renderers[i].getTrackType();
            mapped.add(new ArrayList<TrackGroup>());
        }
        for (int g = 0; g < trackGroups.length; g++) {
            TrackGroup group = trackGroups.get(g);
            for (int i = 0; i < renderers.length; i++) {
                if (group.length > 0 && renderers[i].supportsFormat(group.getFormat(0))) {
                    mapped.get(i).add(group);
                    break;
                }
            }
        }
        TrackGroupArray[] groups = new TrackGroupArray[renderers.length];
        for (int i = 0; i < renderers.length; i++)
            groups[i] = new TrackGroupArray(mapped.get(i).toArray(new TrackGroup[0]));
        currentMappedTrackInfo = new MappedTrackInfo(types, groups);
        return selectTracks(currentMappedTrackInfo);
    }

    protected abstract TrackSelectionArray selectTracks(MappedTrackInfo mappedTrackInfo);
}
