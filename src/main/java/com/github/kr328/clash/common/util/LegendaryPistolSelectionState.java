/*
 * Pairs a mutable generation and choice with a fixed pistol catalog. A Ticket snapshots a
 * generation value so a caller can check with isCurrent whether that generation is still the live
 * one. Tickets are equal and hash alike exactly when their generations match.
 */
package com.github.kr328.clash.common.util;

public final class LegendaryPistolSelectionState {
    public long generation;
    public int choice;
    public final LocalLegendaryPistolCatalog catalog;

    public LegendaryPistolSelectionState(LocalLegendaryPistolCatalog catalog) { this.catalog = catalog; }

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
            // XORs the upper 32 bits onto the lower 32 before truncating, matching Long.hashCode.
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
