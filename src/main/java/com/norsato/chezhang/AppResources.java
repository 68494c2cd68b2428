/*
 * Groups seven R.attr identifiers in Styles.attrIds, and the array order sets each attribute's
 * index.
 */
package com.norsato.chezhang;

public final class AppResources {
    public static final class Styles {

        public static final int[] attrIds = {
            R.attr.min_width,
            R.attr.max_width,
            R.attr.min_height,
            R.attr.max_height,
            R.attr.icon_width,
            R.attr.icon_height,
            R.attr.show_sort
        };
    }

}
