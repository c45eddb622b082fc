package dev.obtenia.core;

/** A selectable option that identifies itself by a string id. */
public interface Choice {
    /**
     * CloudStyle.byId matches ids ignoring case and returns the first match, so ids must differ by
     * more than case.
     */
    String id();
}
