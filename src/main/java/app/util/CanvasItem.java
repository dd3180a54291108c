/*
 * Holds one drawn canvas element. It stores the tool, a list of points, a rect, the stroke width
 * and colour, and text, text size and angle, with each field mapped to a JSON property of the same
 * name. The items can be built from full values, from all defaults, or as a copy of another item.
 * The copy constructor duplicates both list levels. copy and copy$default build a new item that
 * shares the lists passed in. equals and hashCode cover all eight fields in declaration order, so
 * two items that match field by field are interchangeable as map keys.
 */
package app.util;

import com.lanritor.bandhelper.helpers.CanvasTool;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CanvasItem {
    @JsonProperty("tool")
    @NotNull
    private CanvasTool tool;

    /**
     * May be null, unlike rect. The copy constructor treats null as an empty list, and hashCode
     * adds 0 for it.
     */
    @JsonProperty("points")
    @Nullable
    private ArrayList<ArrayList<Integer>> points;

    /**
     * Must not be null: hashCode, the copy constructor and equals all use it directly.
     */
    @JsonProperty("rect")
    @NotNull
    private ArrayList<Integer> rect;

    /**
     * Boxed so it can be null. The default constructors set it to 0.
     */
    @JsonProperty("strokeWidth")
    @Nullable
    private Integer strokeWidth;

    @JsonProperty("strokeColor")
    @NotNull
    private String strokeColor;

    @JsonProperty("text")
    @Nullable
    private String text;

    @JsonProperty("textSize")
    @Nullable
    private String textSize;

    /**
     * Kept as a string. Its default is "0", while the other string fields default to "".
     */
    @JsonProperty("angle")
    @Nullable
    private String angle;

    @NotNull
    public final CanvasTool getTool() {
        return this.tool;
    }

    @Nullable
    public final ArrayList<ArrayList<Integer>> getPoints() {
        return this.points;
    }

    @NotNull
    public final ArrayList<Integer> getRect() {
        return this.rect;
    }

    @Nullable
    public final Integer getStrokeWidth() {
        return this.strokeWidth;
    }

    @NotNull
    public final String getStrokeColor() {
        return this.strokeColor;
    }

    @Nullable
    public final String getText() {
        return this.text;
    }

    @Nullable
    public final String getTextSize() {
        return this.textSize;
    }

    @Nullable
    public final String getAngle() {
        return this.angle;
    }

    public final void setTool(@NotNull CanvasTool value) {
        this.tool = value;
    }

    public final void setPoints(@Nullable ArrayList<ArrayList<Integer>> value) {
        this.points = value;
    }

    public final void setRect(@NotNull ArrayList<Integer> value) {
        this.rect = value;
    }

    public final void setStrokeWidth(@Nullable Integer value) {
        this.strokeWidth = value;
    }

    public final void setStrokeColor(@NotNull String value) {
        this.strokeColor = value;
    }

    public final void setText(@Nullable String value) {
        this.text = value;
    }

    public final void setTextSize(@Nullable String value) {
        this.textSize = value;
    }

    public final void setAngle(@Nullable String value) {
        this.angle = value;
    }

    /**
     * Stores every argument as given, with no checks. The lists are kept by reference, so a caller
     * that later changes a passed list also changes this item.
     */
    public CanvasItem(
        @JsonProperty("tool") @NotNull CanvasTool tool,
        @JsonProperty("points") @Nullable ArrayList<ArrayList<Integer>> points,
        @JsonProperty("rect") @NotNull ArrayList<Integer> rect,
        @JsonProperty("strokeWidth") @Nullable Integer strokeWidth,
        @JsonProperty("strokeColor") @NotNull String strokeColor,
        @JsonProperty("text") @Nullable String text,
        @JsonProperty("textSize") @Nullable String textSize,
        @JsonProperty("angle") @Nullable String angle
    ) {
        super();
        this.tool = tool;
        this.points = points;
        this.rect = rect;
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
        this.text = text;
        this.textSize = textSize;
        this.angle = angle;
    }

    /**
     * Each mask bit replaces one argument with a default: 1 tool→CanvasTool.none, 2 points→new
     * list, 4 rect→new list, 8 strokeWidth→0, 16 strokeColor→"", 32 text→"", 64 textSize→"", 128
     * angle→"0". A mask of 255 sets all eight bits, so every passed argument is ignored. The
     * marker is never read.
     */
    public CanvasItem(
        CanvasTool tool,
        ArrayList<ArrayList<Integer>> points,
        ArrayList<Integer> rect,
        Integer strokeWidth,
        String strokeColor,
        String text,
        String textSize,
        String angle,
        int mask,
        DefaultConstructorMarker marker
    ) {
        this(
            (mask & 1) != 0 ? CanvasTool.none : tool,
            (mask & 2) != 0 ? (ArrayList) (new ArrayList()) : points,
            (mask & 4) != 0 ? (ArrayList) (new ArrayList()) : rect,
            (mask & 8) != 0 ? Integer.valueOf(0) : strokeWidth,
            (mask & 16) != 0 ? "" : strokeColor,
            (mask & 32) != 0 ? "" : text,
            (mask & 64) != 0 ? "" : textSize,
            (mask & 128) != 0 ? "0" : angle
        );
    }

    public CanvasItem(@NotNull CanvasItem fromItem) {
        // Mask 255 fills every field with its default first, and the lines below then overwrite
        // each one from fromItem.
        this((CanvasTool) null, (ArrayList) null, (ArrayList) null, (Integer) null, (String) null, (String) null, (String) null, (String) null, 255, (DefaultConstructorMarker) null);
        this.tool = fromItem.tool;
        this.points = new ArrayList<>();

        // Deep copy of the points, so edits to this item leave the source untouched
        ArrayList<ArrayList<Integer>> sourcePoints = fromItem.points;
        // Null source points become an empty list rather than null. A copy of such an item
        // therefore holds an empty list and is not equal to its source.
        for (ArrayList<Integer> point : sourcePoints == null ? new ArrayList<ArrayList<Integer>>() : sourcePoints) {
            this.points.add(new ArrayList<>(point));
        }

        // A new list with the same elements, so later edits to either rect stay separate.
        this.rect = new ArrayList<>(fromItem.rect);
        // Integer and String are immutable, so sharing these values with the source needs no copy.
        this.strokeWidth = fromItem.strokeWidth;
        this.strokeColor = fromItem.strokeColor;
        this.text = fromItem.text;
        this.textSize = fromItem.textSize;
        this.angle = fromItem.angle;
    }

    public CanvasItem() {
        // Gives tool none, two empty lists, width 0, empty colour, text and text size, and angle
        // "0".
        this((CanvasTool) null, (ArrayList) null, (ArrayList) null, (Integer) null, (String) null, (String) null, (String) null, (String) null, 255, (DefaultConstructorMarker) null);
    }

    @NotNull
    public final CanvasItem copy(
        @JsonProperty("tool") @NotNull CanvasTool tool,
        @JsonProperty("points") @Nullable ArrayList<ArrayList<Integer>> points,
        @JsonProperty("rect") @NotNull ArrayList<Integer> rect,
        @JsonProperty("strokeWidth") @Nullable Integer strokeWidth,
        @JsonProperty("strokeColor") @NotNull String strokeColor,
        @JsonProperty("text") @Nullable String text,
        @JsonProperty("textSize") @Nullable String textSize,
        @JsonProperty("angle") @Nullable String angle
    ) {
        // Unlike the copy constructor, this passes the lists straight through, so the new item
        // shares them with the caller.
        return new CanvasItem(tool, points, rect, strokeWidth, strokeColor, text, textSize, angle);
    }

    @NotNull
    public static CanvasItem copy$default(CanvasItem item, CanvasTool tool, ArrayList items, ArrayList rect, Integer strokeWidth, String strokeColor, String text, String textSize, String angle, int mask, Object marker) {
        if ((mask & 1) != 0) {
            tool = item.tool;
        }

        if ((mask & 2) != 0) {
            items = item.points;
        }

        if ((mask & 4) != 0) {
            rect = item.rect;
        }

        if ((mask & 8) != 0) {
            strokeWidth = item.strokeWidth;
        }

        if ((mask & 16) != 0) {
            strokeColor = item.strokeColor;
        }

        if ((mask & 32) != 0) {
            text = item.text;
        }

        if ((mask & 64) != 0) {
            textSize = item.textSize;
        }

        if ((mask & 128) != 0) {
            angle = item.angle;
        }

        return item.copy(tool, items, rect, strokeWidth, strokeColor, text, textSize, angle);
    }

    @Override
    @NotNull
    public String toString() {
        return "CanvasItem(tool=" + this.tool + ", points=" + this.points + ", rect=" + this.rect + ", strokeWidth=" + this.strokeWidth + ", strokeColor=" + this.strokeColor + ", text=" + this.text + ", textSize=" + this.textSize + ", angle=" + this.angle + ')';
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31. A null nullable field adds 0
        // but still takes its shift, so a null points gives toolHash*31 before rect is folded in.
        int toolHash = this.tool.hashCode();
        ArrayList<ArrayList<Integer>> pointsList = this.points;
        int result;
        if (pointsList != null) {
            int pointsHash = pointsList.hashCode();
            result = toolHash * 31 + pointsHash;
        } else {
            result = toolHash * 31;
        }

        int rectHash = this.rect.hashCode();
        int withRect = result * 31 + rectHash;
        Integer width = this.strokeWidth;
        int shifted = withRect * 31;
        if (width != null) {
            int widthHash = width.hashCode();
            result = shifted + widthHash;
        } else {
            result = shifted;
        }

        int colorHash = this.strokeColor.hashCode();
        // The trailing *31 is the shift for text, added only when text is non-null. The lines that
        // follow repeat the same shift-then-add step for textSize and angle.
        result = (result * 31 + colorHash) * 31;
        String optionalText = this.text;
        if (optionalText != null) {
            int textHash = optionalText.hashCode();
            result += textHash;
        }

        result *= 31;
        optionalText = this.textSize;
        if (optionalText != null) {
            int textSizeHash = optionalText.hashCode();
            result += textSizeHash;
        }

        result *= 31;
        optionalText = this.angle;
        if (optionalText != null) {
            int angleHash = optionalText.hashCode();
            result += angleHash;
        }

        return result;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this != other) {
            if (other instanceof CanvasItem) {
                CanvasItem otherItem = (CanvasItem) other;
                // tool is compared by identity. Every other field uses Intrinsics.areEqual, which
                // is null-safe, and the lists compare element by element through ArrayList.equals.
                if (this.tool == otherItem.tool && Intrinsics.areEqual(this.points, otherItem.points) && Intrinsics.areEqual(this.rect, otherItem.rect) && Intrinsics.areEqual(this.strokeWidth, otherItem.strokeWidth) && Intrinsics.areEqual(this.strokeColor, otherItem.strokeColor) && Intrinsics.areEqual(this.text, otherItem.text) && Intrinsics.areEqual(this.textSize, otherItem.textSize) && Intrinsics.areEqual(this.angle, otherItem.angle)) {
                    return true;
                }

                return false;
            }

            return false;
        } else {
            return true;
        }
    }
}
