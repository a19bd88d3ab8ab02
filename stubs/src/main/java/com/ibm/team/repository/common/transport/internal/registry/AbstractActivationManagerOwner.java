// Stand-in for the host platform: the owner of the activation of a service contributed by a
// plug-in. The host here creates services itself (it activates none through owners, and keeps one
// beside each task it creates, see OsgiServicesManager), so nothing of it is used beyond its type.
package com.ibm.team.repository.common.transport.internal.registry;

public abstract class AbstractActivationManagerOwner<T> {
}
