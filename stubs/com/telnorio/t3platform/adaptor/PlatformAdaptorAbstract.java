// Stand-in for the T3 platform's PlatformAdaptorAbstract (the platform is not in this repo).
package com.telnorio.t3platform.adaptor;

public abstract class PlatformAdaptorAbstract {
}
