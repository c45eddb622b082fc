package dev.obtenia.core;

import java.util.Locale;

/** How the clouds are drawn. */
public enum CloudStyle implements Choice {
    VANILLA,
    ROUNDED,
    REALISTIC,
    SHAPES;

    @Override
    public String id() {
        // The id is the lower-cased constant name, so renaming a constant changes its id.
        return name().toLowerCase(Locale.ROOT);
    }

    /** True for the styles that are meshed from cells. */
    public boolean usesCells() {
        return this == ROUNDED || this == SHAPES;
    }

    public static CloudStyle byId(String id) {
        for (CloudStyle s : values()) if (s.id().equalsIgnoreCase(id)) return s;
        // Unknown or null ids fall back to ROUNDED.
        return ROUNDED;
    }
}
