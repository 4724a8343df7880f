/*
 * Keeps a FIFO queue with no duplicate elements: each element maps to the one live Item wrapper
 * held in the backing ConcurrentLinkedQueue. Removing or re-offering an element does not unlink
 * its old wrapper; it clears that wrapper's element, and poll, peek and the iterator skip such
 * dead wrappers. Offering an element already present therefore moves it to the tail. Mutating
 * calls and size share one lock, while the iterator walks the backing queue without it.
 */
package com.ralderel.cafecore.util.concurrent;

import java.util.AbstractQueue;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConcurrentSetQueue<E> extends AbstractQueue<E>
{
  private final Object lock = new Object();

  private final ConcurrentLinkedQueue<Item<E>> queue = new ConcurrentLinkedQueue<>();
  /**
   * Holds only live elements, so its size is the element count even when the queue still holds
   * dead wrappers.
   */
  private final Map<E, Item> map = new HashMap<>();

  private static class Item<E>
  {
    Item(E e)
    {
      this.e = e;
    }

    /**
     * Set to null to mark the wrapper dead.
     */
    E e;
  }

  @Override
  public int size()
  {
    synchronized (lock)
    {
      return this.map.size();
    }
  }

  @Override
  public Iterator<E> iterator()
  {
    final Iterator<Item<E>> itr = this.queue.iterator();

    return new Iterator<E>()
    {
      private final Object lock = new Object();
      private volatile E next = null;

      @Override
      public boolean hasNext()
      {
        synchronized (lock)
        {
          // A dead wrapper yields null, so the loop keeps advancing past it.
          while (this.next == null && itr.hasNext())
          {
            Item<E> item = itr.next();
            if (item == null)
            {
              break;
            }
            this.next = item.e;
          }
          return this.next != null;
        }
      }

      @Override
      public E next()
      {
        E ret = null;

        synchronized (lock)
        {
          if (hasNext())
          {
            ret = this.next;
            this.next = null;
          }

          return ret;
        }
      }

      @Override
      public void remove()
      {
        // not supported
      }
    };
  }

  @Override
  public boolean offer(E e)
  {
    synchronized (lock)
    {
      if (e == null)
      {
        throw new NullPointerException();
      }

      // Example: offer(a), offer(b), offer(a) leaves wrappers [dead, b, a], so poll returns b,
      // then a.
      Item item = this.map.get(e);
      if (item != null)
      {
        item.e = null;
      }

      item = new Item<>(e);
      this.map.put(e, item);
      this.queue.offer(item);

      return true;
    }
  }

  @Override
  public E poll()
  {
    synchronized (lock)
    {
      for (;;)
      {
        Item<E> item = this.queue.poll();
        if (item == null)
        {
          return null;
        }
        else if (item.e == null)
        {
          // A dead wrapper has no map entry left, so it is simply dropped.
          continue;
        }

        this.map.remove(item.e);
        return item.e;
      }
    }
  }

  @Override
  public E peek()
  {
    synchronized (lock)
    {
      for (;;)
      {
        Item<E> item = this.queue.peek();
        if (item == null)
        {
          return null;
        }
        else if (item.e == null)
        {
          // Dropping the dead head lets the next loop pass see the first live wrapper.
          this.queue.poll();
          continue;
        }

        return item.e;
      }
    }
  }

  @Override
  public void clear()
  {
    synchronized (lock)
    {
      // AbstractQueue.clear polls until null, draining live elements before both structures are
      // emptied.
      super.clear();
      this.queue.clear();
      this.map.clear();
    }
  }

  @Override
  public boolean remove(Object e)
  {
    synchronized (lock)
    {
      if (e != null)
      {
        // The wrapper stays queued until poll or peek reaches and discards it.
        Item item = this.map.remove(e);
        if (item != null)
        {
          item.e = null; // Mark item as dead
          return true;
        }
      }
      return false;
    }
  }
}
