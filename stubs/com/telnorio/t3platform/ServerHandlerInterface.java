// Stand-in for the T3 platform's ServerHandlerInterface (the platform is not in this repo).
package com.telnorio.t3platform;

import com.telnorio.t3platform.event.EventLogListenerInterface;

import java.util.Collection;
import java.util.Map;

public interface ServerHandlerInterface {

	Map<String, Object> handle(Map<String, Object> message);

	Collection<EventLogListenerInterface> getEventLogListeners();
}
