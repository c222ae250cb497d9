package com.telrafen.telrafen;

/**
 * A generic action that stores a block of work to be executed once some
 * parameter of type {@link T} is available.
 * @param <T> The type of the parameter required to execute this action.
 */
public interface FutureAction<T>
{
    /**
     * The interface names no thread; run executes on whatever thread invokes it.
     */
    void run(T parameter);
}
