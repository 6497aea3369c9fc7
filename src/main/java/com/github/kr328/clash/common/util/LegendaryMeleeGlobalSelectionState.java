/*
 * Holds a mutable generation counter and selected choice next to a fixed catalog reference. A
 * Ticket records one generation value, so a caller can later ask isCurrent whether the state has
 * moved to another generation since the ticket was taken. Tickets compare and hash by generation
 * alone.
 */
package com.github.kr328.clash.common.util;

public final class LegendaryMeleeGlobalSelectionState {
    public long generation;
    public int choice;
    public final LocalLegendaryMeleeCatalog catalog;

    public LegendaryMeleeGlobalSelectionState(LocalLegendaryMeleeCatalog catalog) { this.catalog = catalog; }

    public final boolean isCurrent(Ticket ticket) {
        return ticket.generation == generation;
    }

    public static final class Ticket {
        public final long generation;

        public Ticket(long generation) {
            this.generation = generation;
        }

        @Override
        public final int hashCode() {
            // Folds the high 32 bits into the low 32 by XOR, the same result as Long.hashCode, so
            // generations that differ only above bit 31 still hash apart.
            long l = this.generation;
            return (int)(l ^ (l >>> 32));
        }

        @Override
        public final boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof Ticket)) {
                return false;
            }
            Ticket ticket = (Ticket)object;
            return this.generation == ticket.generation;
        }

        @Override
        public final String toString() {
            return "Ticket(generation=" + this.generation + ")";
        }
    }
}
