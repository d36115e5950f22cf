// Stand-in for the T3 platform's EventLogListenerInterface (the platform is not in this repo).
package com.telnorio.t3platform.event;

import java.util.Date;

public interface EventLogListenerInterface {

	enum EventLogType {
		INPUT, INPUT2, OUTPUT, OUTPUT2, EXCEPTION, EXCEPTION2
	}

	void fireEventLog(Object source, String context, Date date, EventLogType type, String description, Object[] data);
}
