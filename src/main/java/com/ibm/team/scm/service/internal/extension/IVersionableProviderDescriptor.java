package com.ibm.team.scm.service.internal.extension;

import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.scm.service.extension.IVersionableItemTypeProvider;

public interface IVersionableProviderDescriptor {

	/**
	 * Must equal the name of the configuration element; the registry rejects any element under
	 * another name.
	 */
	public static final String ELEMENT = "versionableItemTypeProvider"; // the element name please match this of the extension point
	public IExtensionServiceElementDescriptor<IVersionableItemTypeProvider> getExtensionServiceElementDescriptor();

}
