package requirements;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf;

/**
 * Holds a list of ProtoBuf.VersionRequirement entries; fromTable hands back the single shared EMPTY instance when the
 * table's getRequirementCount() is zero.
 */
public final class RequirementList {
    public static final Companion COMPANION = new Companion(null);
    private static final RequirementList EMPTY = new RequirementList(CollectionsKt.emptyList());
    private final List<ProtoBuf.VersionRequirement> requirements;

    public static final class Companion {
        private Companion() {
        }

        public final RequirementList fromTable(ProtoBuf.VersionRequirementTable table) {
            Intrinsics.checkNotNullParameter(table, "table");
            // A zero getRequirementCount() skips reading getRequirementList() and reuses EMPTY, so every such call returns the same
            // object.
            if (table.getRequirementCount() == 0) return empty();
            List<ProtoBuf.VersionRequirement> list = table.getRequirementList();
            Intrinsics.checkNotNullExpressionValue(list, "table.requirementList");
            return new RequirementList(list, null);
        }

        public final RequirementList empty() {
            return RequirementList.getEmpty();
        }

        /**
         * The marker argument is ignored; this only forwards to the private constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private RequirementList(List<ProtoBuf.VersionRequirement> requirements) {
        this.requirements = requirements;
    }

    // Returns the entry at the given index, as looked up by the list helper.
    public final ProtoBuf.VersionRequirement getRequirement(int index) {
        return CollectionsKt.getOrNull(this.requirements, index);
    }

    public static final RequirementList getEmpty() {
        return EMPTY;
    }

    public RequirementList(List list, DefaultConstructorMarker defaultConstructorMarker) {
        this(list);
    }
}
