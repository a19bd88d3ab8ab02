// Stand-in for the host platform: a handle to a change event (an entry of the event feed).
package com.ibm.team.repository.common;

public interface IChangeEventHandle extends IUnmanagedItemHandle {
}
