/*
 * Declares one callback, responseCompleted, whose flag tells the implementer whether to roll back.
 */
package com.melvatra.adapter.core;

public interface CoreCompleteResponseInterface
{
    void responseCompleted(boolean rollback);
}
