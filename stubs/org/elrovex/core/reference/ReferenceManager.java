// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.reference;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns "jr://root/path" URIs into references through the factory registered for the root; a
 * translated root (e.g. "jr://images/" to "jr://file/") is rewritten first.
 */
public class ReferenceManager {
  private final Map<String, PrefixedRootFactory> factories = new HashMap<>();
  private final Map<String, String> translations = new LinkedHashMap<>();

  void addFactory(String root, PrefixedRootFactory factory){factories.put(root, factory);}
  public void addRootTranslator(String prefix, String translatedPrefix){translations.put(prefix, translatedPrefix);}

  public Reference DeriveReference(String uri) throws InvalidReferenceException {
    for (Map.Entry<String, String> t : translations.entrySet()) {
      if (uri.startsWith(t.getKey())) {
        uri = t.getValue() + uri.substring(t.getKey().length());
      }
    }
    int slash = uri.indexOf('/', 5);
    PrefixedRootFactory factory = uri.startsWith("jr://") && slash > 0 ? factories.get(uri.substring(5, slash)) : null;
    if (factory == null) {
      throw new InvalidReferenceException("No factory for the reference " + uri);
    }
    return factory.factory(uri, uri.substring(slash + 1));
  }
}
