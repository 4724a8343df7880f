package com.ralderel.cafecore.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Typed java.util.Observable: notifyObservers tells the observers only after setChanged, and
 * clears the mark. Observers get the sender given at construction.
 */
public class GenericObservable<S, D>
{
    private final S sender;
    // Copy on write: observers may be added or deleted while a notification runs on another thread.
    private final CopyOnWriteArrayList<GenericObserver<S, D>> observers =
            new CopyOnWriteArrayList<GenericObserver<S, D>>();
    private volatile boolean changed = false;

    public GenericObservable(S sender)
    {
        this.sender = sender;
    }

    /**
     * Adds o unless it is already there.
     */
    public void addObserver(GenericObserver<S, D> o)
    {
        observers.addIfAbsent(o);
    }

    public void deleteObserver(GenericObserver<S, D> o)
    {
        observers.remove(o);
    }

    public void setChanged()
    {
        changed = true;
    }

    /**
     * Tells every observer when changed, then clears the mark; does nothing otherwise.
     */
    public void notifyObservers(D data)
    {
        synchronized (this)
        {
            if (!changed)
            {
                return;
            }
            changed = false;
        }
        for (GenericObserver<S, D> o : observers)
        {
            o.update(sender, data);
        }
    }
}
