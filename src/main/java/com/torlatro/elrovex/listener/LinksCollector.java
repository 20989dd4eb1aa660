package com.torlatro.elrovex.listener;

import java.util.List;

/**
 * Interface for generic link object writer
 * @see Link
 */
public interface LinksCollector {
	/**
	 * Receives each Link; getAllLinks returns what has been collected.
	 */
	void addLink(Link link);
	List<Link> getAllLinks();
	boolean hasLinks();
}
