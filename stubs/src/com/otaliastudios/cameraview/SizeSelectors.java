// Stand-in for the camera view library's SizeSelectors: filters and combinators over size lists.
package com.otaliastudios.cameraview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SizeSelectors {
    private interface Filter {
        boolean accepts(Size size);
    }

    private static SizeSelector withFilter(final Filter filter) {
        return source -> {
            List<Size> result = new ArrayList<>();
            for (Size size : source) {
                if (filter.accepts(size)) result.add(size);
            }
            return result;
        };
    }

    public static SizeSelector maxWidth(final int width) {
        return withFilter(size -> size.getWidth() <= width);
    }

    public static SizeSelector maxHeight(final int height) {
        return withFilter(size -> size.getHeight() <= height);
    }

    /**
     * Keeps sizes whose width/height ratio differs from the given one by at most delta.
     */
    public static SizeSelector aspectRatio(final AspectRatio ratio, final float delta) {
        return withFilter(size -> Math.abs((float) size.getWidth() / size.getHeight() - ratio.toFloat()) <= delta);
    }

    /**
     * All sizes, largest area first.
     */
    public static SizeSelector biggest() {
        return source -> {
            List<Size> result = new ArrayList<>(source);
            Collections.sort(result, (a, b) -> Long.compare((long) b.getWidth() * b.getHeight(), (long) a.getWidth() * a.getHeight()));
            return result;
        };
    }

    /**
     * Sizes accepted by every selector, applied one after the other.
     */
    public static SizeSelector and(final SizeSelector... selectors) {
        return source -> {
            List<Size> result = source;
            for (SizeSelector selector : selectors) {
                result = selector.select(result);
            }
            return result;
        };
    }

    /**
     * The result of the first selector that accepts anything.
     */
    public static SizeSelector or(final SizeSelector... selectors) {
        return source -> {
            for (SizeSelector selector : selectors) {
                List<Size> result = selector.select(source);
                if (!result.isEmpty()) return result;
            }
            return new ArrayList<>();
        };
    }
}
