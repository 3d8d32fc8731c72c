/*
 * Contract for managers that register and unregister listeners of type T.
 */
package com.misavel.mobile_meeting.ui.manager;

public abstract class BaseManager<T>
{
    public abstract void addListener(T listener);
    public abstract void removeListener(T listener);
}
