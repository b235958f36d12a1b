/*
 * Places one layout object as an immutable rectangle with a draw order, an optional show condition
 * and an optional obstruction purpose.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A layout object placed in layout units, drawn in zIndex order when its condition holds.
 * obstructionPurpose, when set, registers the view as a friendly obstruction with OMID.
 */
public class CustomLayoutElement {
    @NonNull
    public final CustomLayoutObject object;
    public final int x;
    public final int y;
    /**
     * Any int is accepted, negative values included. Nothing here breaks a tie between equal
     * zIndex values.
     */
    public final int zIndex;
    public final int width;
    public final int height;
    @Nullable
    public final CustomLayoutCondition condition;
    @Nullable
    public final ObstructionPurpose obstructionPurpose;

    public CustomLayoutElement(@NonNull CustomLayoutObject object, int x, int y, int zIndex,
                               int width, int height, @Nullable CustomLayoutCondition condition,
                               @Nullable ObstructionPurpose obstructionPurpose) {
        this.object = object;
        this.x = x;
        this.y = y;
        this.zIndex = zIndex;
        this.width = width;
        this.height = height;
        this.condition = condition;
        this.obstructionPurpose = obstructionPurpose;
    }
}
