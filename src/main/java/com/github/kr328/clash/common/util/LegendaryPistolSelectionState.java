package com.github.kr328.clash.common.util;

public final class LegendaryPistolSelectionState {
    public long generation;
    public int choice;
    public final LocalLegendaryPistolCatalog catalog;

    public LegendaryPistolSelectionState(LocalLegendaryPistolCatalog catalog) { this.catalog = catalog; }

    public final boolean isCurrent(LegendaryPistolSelectionState$Ticket ticket) {
        return ticket.generation == generation;
    }
}
