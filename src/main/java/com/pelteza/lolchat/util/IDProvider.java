/*
 * Hands out ints starting at 0 in first-request order, returning the same int for objects that are
 * equal under equals and hashCode.
 */
package com.pelteza.lolchat.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class IDProvider<T> {
  private AtomicInteger idGenerator = new AtomicInteger();
  private Map<T, Integer> ids = new HashMap<T, Integer>();

  public int getId(T obj) {
    Integer ret = ids.get(obj);
    if (ret == null) {
      ret = idGenerator.getAndIncrement();
      ids.put(obj, ret);
    }
    return ret;
  }
}
