/*
 * Keeps element lookups keyed by a context string and an XPath in a list ordered most recent
 * first, each with a numeric text id. addEntry puts new entries in front, and reads through
 * getValue or hasNullValue move a found entry to the front, so invalidateCache trims the least
 * recently used tail and then blanks the values it keeps. updateDrivers attaches a locator context
 * to entries by id, which also changes the context those entries are matched under.
 */
package com.torlelin.image.agent.appium.cache;

import com.torlelin.image.ElementData;
import com.torlelin.image.agent.appium.backend.locator.ElementContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

public class ElementCache {

    // Instance members
    private LinkedList<CacheEntry> entries = new LinkedList<>();

    /**
     * Static, so ids are unique across every cache in the process; the first id handed out is
     * "11".
     */
    private static final AtomicInteger idCounter = new AtomicInteger(10);

    /**
     * Lets callers pass either a bare XPath or one carrying the "xpath=" prefix from
     * getPrefixedLocator.
     */
    private static String stripXpathPrefix(String xpathOrLocator) {
        if (xpathOrLocator == null) {
            return null;
        }
        String prefix = "xpath=";
        if (xpathOrLocator.startsWith(prefix)) {
            return xpathOrLocator.substring(prefix.length());
        }
        return xpathOrLocator;
    }

    /**
     * Separates a known entry whose value was cleared from no entry at all; getValue returns null
     * for both.
     */
    public boolean hasNullValue(String context, String xpath) {
        CacheEntry entry = findEntry(context, xpath);
        return entry != null && entry.getCachedValue() == null;
    }

    public ElementData getValue(String context, String xpath) {
        CacheEntry entry = findEntry(context, xpath);
        return entry == null ? null : entry.getCachedValue();
    }

    /**
     * Updates every matching entry, compares the XPath as given without removing a prefix, and
     * leaves the list order unchanged.
     */
    public void updateValue(String context, String xpath, ElementData value) {
        entries.stream()
            .filter(e ->
                Objects.equals(e.getContext(), context) &&
                    Objects.equals(e.getXpath(), xpath))
            .forEach(e -> e.setCachedValue(value));
    }

    // A found entry is moved to the front of the list (most recently used first).
    private CacheEntry findEntry(String context, String xpath) {
        xpath = stripXpathPrefix(xpath);
        int index = -1;

        for (int i = 0, size = entries.size(); i < size; i++) {
            if (entries.get(i).equals(context, xpath)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return null;
        }
        // Moving the hit to the front keeps recently read entries away from the tail that
        // invalidateCache trims.
        CacheEntry result = entries.remove(index);
        entries.addFirst(result);
        return result;
    }

    /**
     * No duplicate check: a repeated context and XPath adds a second entry in front, which lookups
     * then find first.
     */
    public String addEntry(String context, String xpath, ElementData value) {
        String id = idCounter.addAndGet(1) + "";
        CacheEntry entry = new CacheEntry(id, context, xpath, value);
        entries.addFirst(entry);
        return entry.getId();
    }

    public CacheEntry getById(String id) {
        Optional<CacheEntry> first = entries.stream()
            .filter(e -> e.getId().equals(id))
            .findFirst();
        return first.isPresent() ? first.get() : null;
    }

    // Keeps at most the 50 most recent entries and clears the cached values of those kept.
    public void invalidateCache() {
        // Example: with 57 entries the 7 at the tail, the least recently added or read, are
        // removed.
        int numToDelete = Math.max(entries.size() - 50, 0);

        for(int i=1; i<=numToDelete; i++){
            entries.removeLast();
        }

        entries.stream().forEach(CacheEntry::clearCachedValue);
    }

    /**
     * Each matched entry gets its own copy of the context, and setDriver re-keys it to that copy's
     * zone; unknown ids are ignored.
     */
    public void updateDrivers(final String[] elementIds, final ElementContext context) {
        final HashSet<String> ids = new HashSet<>(Arrays.asList(elementIds));
        entries.stream()
            .filter(entry -> ids.contains(entry.getId()))
            .forEach(entry -> entry.setDriver(context.copyStrategy()));
    }
}
