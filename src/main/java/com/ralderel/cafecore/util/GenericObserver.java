package com.ralderel.cafecore.util;

/**
 * Observer of a GenericObservable: told the sender and the data of each change.
 */
public interface GenericObserver<S, D>
{
    void update(S sender, D data);
}
