package com.synerel;

public class TimedEvent implements Comparable<TimedEvent>
{
    long time;
    int index;

    TimedEvent(long time, int index)
    {
        this.time = time;
        this.index = index;
    }

    public int compareTo(TimedEvent other)
    {
        // Never returns 0, so equal times order as greater; sorting still works, but equal events
        // are never treated as equal.
        return time < other.time ? -1 : 1;
    }
}
