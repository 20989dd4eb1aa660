package com.torlatro.collect.common.audit.sensor;

/**
 * Stream listeners are registered per object; stat consumers are only counted.
 */
public interface SensorStreamHolder {
	void registerStreamListener(StreamHolderConsumer streamConsumer);

	void unregisterStreamListener(StreamHolderConsumer streamConsumer);

	void addOneStatConsumer();

	void removeOneStatConsumer();
}
