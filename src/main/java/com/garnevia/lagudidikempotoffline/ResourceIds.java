package com.garnevia.lagudidikempotoffline;

/**
 * Resource ids that classes read through one name, whatever package R is generated in.
 */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class Styleable {
        /** 0 flags (1 width, 2 height), 1 height ratio, 2 reference view id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
