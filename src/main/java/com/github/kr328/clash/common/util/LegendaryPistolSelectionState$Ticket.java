package com.github.kr328.clash.common.util;

public final class LegendaryPistolSelectionState$Ticket {
    public final long generation;

    public LegendaryPistolSelectionState$Ticket(long generation) {
        this.generation = generation;
    }

    @Override
    public final int hashCode() {
        long l = this.generation;
        return (int)(l ^ (l >>> 32));
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof LegendaryPistolSelectionState$Ticket)) {
            return false;
        }
        LegendaryPistolSelectionState$Ticket ticket = (LegendaryPistolSelectionState$Ticket)object;
        return this.generation == ticket.generation;
    }

    @Override
    public final String toString() {
        return "Ticket(generation=" + this.generation + ")";
    }
}
