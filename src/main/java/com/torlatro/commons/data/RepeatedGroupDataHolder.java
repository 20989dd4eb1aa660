package com.torlatro.commons.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The instances of a repeat group, in document order.
 */
public class RepeatedGroupDataHolder implements DataHolder {

	private final List<GroupDataHolder> instances = new ArrayList<GroupDataHolder>();

	public void addInstance(GroupDataHolder instance) {
		instances.add(instance);
	}

	public List<GroupDataHolder> getInstances() {
		return instances;
	}

}
