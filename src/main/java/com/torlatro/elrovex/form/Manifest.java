/*
 * Collects binary names with their versions and serialises them as JSON of the form
 * {"binaries":{name:version}}.
 */
package com.torlatro.elrovex.form;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import lombok.SneakyThrows;

public class Manifest {

  public static final String MANIFEST_ATTRIBUTE_NAME = "manifest";

  private Map<String, String> binaries;

  protected boolean hasManifest() {
    return getBinaries() != null && !getBinaries().isEmpty();
  }

  @SneakyThrows
  public String manifestAsJson() {
    if (!hasManifest()) {
      // A null or empty map yields an empty string, not an empty JSON object.
      return "";
    }

    JSONObject binariesJson = new JSONObject();
    for (Map.Entry<String, String> entry : getBinaries().entrySet()) {
      binariesJson.put(entry.getKey(), entry.getValue());
    }

    JSONObject manifestJson = new JSONObject();
    manifestJson.put("binaries", binariesJson);
    return manifestJson.toString();
  }

  public synchronized void addBinary(String name, String version) {
    if (getBinaries() == null) {
      // Created on the first add, and keeps insertion order; adding the same name again replaces
      // its version.
      setBinaries(new LinkedHashMap<String, String>());
    }
    getBinaries().put(name, version);
  }

  public Map<String, String> getBinaries() {
    return binaries;
  }

  public void setBinaries(Map<String, String> binaries) {
    this.binaries = binaries;
  }
}
