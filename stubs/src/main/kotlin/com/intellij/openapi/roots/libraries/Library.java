// Stand-in for the host (IDE platform): called members only. In Java so that Kotlin callers may use
// the modifiable model both as `getModifiableModel()` and as the property `modifiableModel`.
package com.intellij.openapi.roots.libraries;

import com.intellij.openapi.roots.OrderRootType;
import standin.host.HostLog;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** A named set of root URLs by kind; changes are kept on {@link ModifiableModel#commit()}. */
public final class Library {
  private final String name;
  private final Map<OrderRootType, List<String>> roots = new EnumMap<>(OrderRootType.class);

  public Library(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public synchronized String[] getUrls(OrderRootType type) {
    return roots.getOrDefault(type, List.of()).toArray(new String[0]);
  }

  public ModifiableModel getModifiableModel() {
    return new ModifiableModel();
  }

  public final class ModifiableModel {
    private final Map<OrderRootType, List<String>> copy = new EnumMap<>(OrderRootType.class);

    private ModifiableModel() {
      synchronized (Library.this) {
        roots.forEach((type, urls) -> copy.put(type, new ArrayList<>(urls)));
      }
    }

    public String[] getUrls(OrderRootType type) {
      return copy.getOrDefault(type, List.of()).toArray(new String[0]);
    }

    public void addRoot(String url, OrderRootType type) {
      copy.computeIfAbsent(type, t -> new ArrayList<>()).add(url);
    }

    public void commit() {
      List<String> all = new ArrayList<>();
      synchronized (Library.this) {
        roots.clear();
        roots.putAll(copy);
        roots.values().forEach(all::addAll);
      }
      HostLog.INSTANCE.event("library " + name + " roots: " + all);
    }

    /** Drops the changes; the library keeps its roots. */
    public void dispose() {
      copy.clear();
    }
  }
}
