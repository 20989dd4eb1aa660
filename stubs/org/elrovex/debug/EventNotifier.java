// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.debug;
public interface EventNotifier { void publishEvent(Event event); }
