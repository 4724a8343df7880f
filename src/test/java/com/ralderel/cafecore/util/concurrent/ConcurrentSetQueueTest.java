/*
 * Checks that ConcurrentSetQueue holds each element only once. Offering "a" again moves it to the
 * tail, so offering a, b, c and then a gives size 3. After b is removed, iteration, peek and poll
 * all yield c and then a. A second remove of b returns false, and clear leaves nothing to peek.
 */
package com.ralderel.cafecore.util.concurrent;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ConcurrentSetQueueTest
{
    @Test
    public void reofferingMovesToTheTailAndDeadEntriesAreSkipped()
    {
        final ConcurrentSetQueue<String> queue = new ConcurrentSetQueue<String>();
        queue.offer("a");
        queue.offer("b");
        queue.offer("c");
        queue.offer("a");
        assertEquals(3, queue.size());
        assertTrue(queue.remove("b"));
        assertFalse(queue.remove("b"));

        final List<String> seen = new ArrayList<String>();
        for (String s : queue)
        {
            seen.add(s);
        }
        assertEquals(List.of("c", "a"), seen);
        assertEquals("c", queue.peek());
        assertEquals("c", queue.poll());
        assertEquals(1, queue.size());
        assertEquals("a", queue.poll());
        assertNull(queue.poll());
        assertEquals(0, queue.size());

        queue.offer("x");
        queue.clear();
        assertNull(queue.peek());
        assertTrue(queue.isEmpty());
    }
}
