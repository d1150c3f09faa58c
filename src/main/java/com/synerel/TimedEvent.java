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
        // Equal times compare as equal, so a stable sort keeps them in their original order.
        return Long.compare(time, other.time);
    }
}
