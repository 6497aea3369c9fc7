package com.github.kr328.clash.common.util;

/**
 * Holds the current melee choice and a generation counter that tickets are checked against.
 */
public final class LegendaryMeleeGlobalSelectionState {
    public long generation;
    public int choice;
    public final LocalLegendaryMeleeCatalog catalog;

    public LegendaryMeleeGlobalSelectionState(LocalLegendaryMeleeCatalog catalog) { this.catalog = catalog; }

    /**
     * A ticket is current only while its generation equals this state's, so any change to
     * generation makes earlier tickets stale.
     */
    public final boolean isCurrent(LegendaryMeleeGlobalSelectionState$Ticket ticket) {
        return ticket.generation == generation;
    }
}
