// Stand-in for the T3 platform's ServerFactoryInterface (the platform is not in this repo).
package com.telnorio.t3platform;

import com.telnorio.t3platform.adaptor.PlatformAdaptorAbstract;

public interface ServerFactoryInterface {

	ServerInterface create(PlatformAdaptorAbstract paa);
}
