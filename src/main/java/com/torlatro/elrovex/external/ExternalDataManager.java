/*
 * Generic lookup of a named database of type T, plus close.
 */
package com.torlatro.elrovex.external;

public interface ExternalDataManager<T> {

  T getDatabase(String name, boolean searchParent);

  void close();

}
