package com.github.kr328.clash.common.util;

/**
 * Value object whose equality and hash depend only on generation.
 */
public final class LegendaryMeleeGlobalSelectionState$Ticket {
    public final long generation;

    public LegendaryMeleeGlobalSelectionState$Ticket(long generation) {
        this.generation = generation;
    }

    @Override
    public final int hashCode() {
        // Folds the high 32 bits into the low 32 bits, so equal generations always hash equal; for
        // example, generation 0x100000001 hashes to 1 ^ 1 = 0.
        long l = this.generation;
        return (int)(l ^ (l >>> 32));
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof LegendaryMeleeGlobalSelectionState$Ticket)) {
            return false;
        }
        LegendaryMeleeGlobalSelectionState$Ticket ticket = (LegendaryMeleeGlobalSelectionState$Ticket)object;
        return this.generation == ticket.generation;
    }

    @Override
    public final String toString() {
        return "Ticket(generation=" + this.generation + ")";
    }
}
