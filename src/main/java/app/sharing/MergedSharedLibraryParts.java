package app.sharing;

import android.graphics.Canvas;
import android.util.SparseArray;
import chart.ChartView;
import checks.Checks;
import checks.Comparisons;
import collect.CollectionUtils;
import collection.AdjacencyMap;
import collection.NodeTable;
import collection.SparseMap;
import common.DeserializedMemberScope;
import constants.ClassLiteral;
import constants.ClassLiteralValue;
import constants.ClassReferenceNode;
import constants.NamedReferenceNode;
import constants.ResolvedEntry;
import constants.WrappedNode;
import decode.DecodeOptions;
import decode.OwnerClass;
import descriptors.ParameterDescriptor;
import descriptors.TypedPropertyDescriptor;
import export.SampleExporter;
import export.TrackProgress;
import framesession.FrameDispatcher;
import framesource.FrameKey;
import framesource.FrameMapper;
import framesource.FrameType;
import framesource.FrameWindow;
import geometry.Bounds;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import naming.MemberName;
import naming.TypeKey;
import nodes.ConstantResourceRefNode;
import pools.InstancePool;
import snapshot.Snapshot;
import snapshotguard.SnapshotGuard;
import support.CanvasHolder;
import support.MemberLookup;
import types.ValueType;

/**
 * Library code that the shrinker had merged into SharedRecordingRepository (Media3 frame callbacks
 * and mappers, a Kotlin-reflection type graph and snapshot helpers), with the four state fields
 * they keep their objects in. Nothing in the app calls it; it stays out of the build.
 */
public final class MergedSharedLibraryParts implements FrameCallbacks, FrameListener, SnapshotProvider {
    public Object dbHelper;
    public Object activeFolderTransfers;
    public Object activeSenderDevices;
    public Object activeMarks;

    /** Sets up the state fields for the helper selected by {@code variant}. */
    public MergedSharedLibraryParts(int variant) {
        // The other methods cast these fields to the types set here. A variant that does not match
        // the caller's helper fails with ClassCastException on first use.
        switch (variant) {
            case 4:
                dbHelper = new SparseMap();
                activeMarks = new SparseArray<>();
                activeFolderTransfers = new NodeTable();
                activeSenderDevices = new SparseMap();
                return;
            case 5:
                dbHelper = new int[10];
                activeMarks = new int[10];
                activeFolderTransfers = new int[10];
                activeSenderDevices = new int[10];
                return;
            default:
                dbHelper = new InstancePool(10);
                activeFolderTransfers = new AdjacencyMap();
                activeSenderDevices = new ArrayList<>();
                activeMarks = new HashSet<>();
                return;
        }
    }

    /**
     * Maps the frame key and index to this source and refreshes both dispatchers
     * when they changed. Returns false if the key has no mapping.
     */
    public boolean recomputeState(int index, FrameKey key) {
        Object id = this.dbHelper;
        FrameMapper mapper = (FrameMapper) this.activeSenderDevices;
        FrameKey mappedKey;
        // A null key stays null and is accepted. Only a non-null key that maps to nothing makes
        // the method return false.
        if (key != null) {
            mappedKey = mapper.mapKey(id, key);
            if (mappedKey == null) {
                return false;
            }
        } else {
            mappedKey = null;
        }
        int mappedIndex = mapper.mapIndex(index, id);
        FrameDispatcher sourceDispatcher = (FrameDispatcher) this.activeMarks;
        // A dispatcher is replaced only when the mapped index or key differs. Unchanged frames
        // keep the existing dispatcher objects.
        if (sourceDispatcher.index != mappedIndex || !Comparisons.areEqual(sourceDispatcher.key, mappedKey)) {
            FrameDispatcher source = mapper.sourceDispatcher;
            // The new dispatcher reuses the mapper's listener list with the mapped index and key.
            this.activeMarks = new FrameDispatcher(source.listeners, mappedIndex, mappedKey);
        }
        FrameDispatcher sessionDispatcher = (FrameDispatcher) this.activeFolderTransfers;
        if (sessionDispatcher.index != mappedIndex || !Comparisons.areEqual(sessionDispatcher.key, mappedKey)) {
            FrameDispatcher session = mapper.sessionDispatcher;
            this.activeFolderTransfers = new FrameDispatcher(session.listeners, mappedIndex, mappedKey);
        }
        return true;
    }

    /** Maps the start and end times of the window; returns it unchanged if both stay the same. */
    public FrameWindow clampRange(FrameWindow timeRange, FrameKey key) {
        FrameMapper mapper = (FrameMapper) this.activeSenderDevices;
        Object id = this.dbHelper;
        long startTime = timeRange.startTime;
        long mappedStart = mapper.mapTime(startTime, id);
        long endTime = timeRange.endTime;
        long mappedEnd = mapper.mapTime(endTime, id);
        // Returns the same object when mapping changes neither end, so no new window is allocated.
        // A new window keeps dataType and trackType.
        if (mappedStart == startTime && mappedEnd == endTime) {
            return timeRange;
        }
        return new FrameWindow(timeRange.dataType, timeRange.trackType, mappedStart, mappedEnd);
    }

    public void addSampleExporter(int trackType, SampleExporter exporter) {
        SparseArray exporters = (SparseArray) this.activeMarks;
        // At most one exporter per track type. A second add for the same type fails this check.
        Checks.require("Exactly one SampleExporter can be added for each track type.",
                !Comparisons.contains(exporters, trackType));
        exporters.put(trackType, exporter);
    }

    @Override
    public void onFrameStart(int trackIdx, FrameKey tag, FrameType frameType, FrameWindow timeRange) {
        // recomputeState must run first. It may swap the dispatcher in activeMarks, and the call
        // below must use the updated one.
        if (recomputeState(trackIdx, tag)) {
            ((FrameDispatcher) activeMarks).start(frameType, clampRange(timeRange, tag));
        }
    }

    /**
     * Starts a nested snapshot for the given type and collects it into this one when done.
     */
    @Override
    public Snapshot createSnapshot(TypeKey partialType) {
        // resolveScope fills this list, and the guard takes it over as its listeners.
        ArrayList cleanupActions = new ArrayList<>();
        DeserializedMemberScope memberScope = ((ChartView) activeMarks).resolveScope(partialType, DecodeOptions.DEFAULT, cleanupActions);
        SnapshotGuard guard = new SnapshotGuard();
        guard.state = memberScope;
        guard.holder = this;
        guard.listeners = cleanupActions;
        guard.context = memberScope;
        return guard;
    }

    /**
     * Depth-first visit that appends a node after all its dependencies.
     */
    public void collectDependencies(Object node, ArrayList sorted, HashSet visiting) {
        // A node already in sorted is finished and is not visited again. Shared dependencies are
        // therefore emitted once.
        if (sorted.contains(node)) {
            return;
        }
        // visiting holds only the nodes on the current path. Meeting one again means the path
        // loops back on itself.
        if (visiting.contains(node)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }
        visiting.add(node);
        // A node with no entry in the map is a leaf.
        ArrayList dependencies = (ArrayList) ((AdjacencyMap) activeFolderTransfers).getOrDefault(node, null);
        if (dependencies != null) {
            int size = dependencies.size();
            for (int i = 0; i < size; i++) {
                collectDependencies(dependencies.get(i), sorted, visiting);
            }
        }
        visiting.remove(node);
        // Post-order: A depends on B and B on C gives sorted C, B, A.
        sorted.add(node);
    }

    public void clipRect(int regionId, Bounds bounds) {
        CanvasHolder holder = (CanvasHolder) this.activeMarks;
        int left = (int) bounds.left;
        int top = (int) bounds.top;
        // Each coordinate is truncated separately before right and bottom are formed. Example:
        // left 10.7 and width 20.9 give left 10 and right 30.
        int width = (int) bounds.width();
        int height = (int) bounds.height();
        ((Canvas) holder.canvas).clipOutRect(left, top, width + left, height + top);
        holder.fill(regionId);
    }

    @Override
    public void onFrameSkip(int streamId, FrameKey frameId, FrameType frameType, FrameWindow timeRange) {
        if (recomputeState(streamId, frameId)) {
            ((FrameDispatcher) activeMarks).skip(frameType, clampRange(timeRange, frameId));
        }
    }

    @Override
    public void flushElements() {
        DeserializedMemberScope memberScope = (DeserializedMemberScope) this.activeSenderDevices;
        MemberName memberName = (MemberName) this.activeFolderTransfers;
        ArrayList elements = (ArrayList) this.dbHelper;
        // With no member name, the collected elements are dropped.
        if (memberName != null) {
            ParameterDescriptor matchingProp = MemberLookup.resolveFieldByOwner(memberName, (OwnerClass) memberScope.annotationClass);
            // A matching property takes the whole element list with the property's type, and
            // nothing else is done.
            if (matchingProp != null) {
                HashMap buffer = (HashMap) memberScope.arguments;
                List list = CollectionUtils.toList(elements);
                ValueType type = ((TypedPropertyDescriptor) matchingProp).getType();
                buffer.put(memberName, new ResolvedEntry(list, type));
                return;
            }
            // Otherwise only a "value" member of a supported annotation keeps its elements. Only
            // WrappedNode elements survive, and the rest are dropped.
            if (((ChartView) memberScope.loader).isSupported((TypeKey) memberScope.annotationId)
                    && "value".equals(memberName.name())) {
                ArrayList wrappedList = new ArrayList<>();
                for (Object element : elements) {
                    if (element instanceof WrappedNode) {
                        wrappedList.add(element);
                    }
                }
                Collection collectedValues = (List) memberScope.values;
                for (WrappedNode wrappedNode : (ArrayList<WrappedNode>) wrappedList) {
                    collectedValues.add((ConstantResourceRefNode) wrappedNode.node);
                }
            }
        }
    }

    @Override
    public void onFrameEnd(int streamId, FrameKey frameId, FrameType frameType, FrameWindow timeRange) {
        if (recomputeState(streamId, frameId)) {
            ((FrameDispatcher) activeMarks).end(frameType, clampRange(timeRange, frameId));
        }
    }

    @Override
    public void onFrameError(int streamId, FrameKey tag, FrameType frameType,
                             FrameWindow timeRange, IOException throwable, boolean isFatal) {
        if (recomputeState(streamId, tag)) {
            ((FrameDispatcher) activeMarks).error(frameType, clampRange(timeRange, tag), throwable, isFatal);
        }
    }

    @Override
    public void addEnumEntry(TypeKey typeKey, MemberName memberName) {
        ((ArrayList) dbHelper).add(new NamedReferenceNode(typeKey, memberName));
    }

    @Override
    public void onFrameFormat(int streamId, FrameKey tag, FrameWindow timeRange) {
        if (recomputeState(streamId, tag)) {
            ((FrameDispatcher) activeMarks).format(clampRange(timeRange, tag));
        }
    }

    @Override
    public void addClassLiteral(ClassLiteral literal) {
        ((ArrayList) dbHelper).add(new ClassReferenceNode(new ClassLiteralValue(literal)));
    }

    /**
     * Returns true once every track has a known sample count and has received
     * exactly that many samples.
     */
    public boolean isComplete() {
        // An empty track list counts as complete.
        ArrayList tracks = (ArrayList) this.dbHelper;
        // -1 marks a track whose sample count is not yet known. Every track must be known before
        // any counts are compared.
        for (int i = 0; i < tracks.size(); i++) {
            if (((TrackProgress) tracks.get(i)).expectedSamples == -1) {
                return false;
            }
        }
        for (int i = 0; i < tracks.size(); i++) {
            TrackProgress track = (TrackProgress) tracks.get(i);
            if (track.expectedSamples != track.samples.size()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void addElement(Object value) {
        ((ArrayList) dbHelper).add(ChartView.createArgument((ChartView) activeMarks, (MemberName) activeFolderTransfers, value));
    }
}
