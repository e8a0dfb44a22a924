package com.vellelia.oss.fastjson.datatype;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.util.CollectionUtils;

/**
 *
 * <pre>
 * A json array whose items may be marked by wrapping each value in a single-entry map, eg.
 * <code>
 *  [{s:v1},{s:v2},{s:v3}]
 * </code>
 *
 * {@link #resolveItems()} unwraps such marked items into their plain values.
 * </pre>
 *
 */
public class ItemMarkedArray extends JSONArray {

  private static final long serialVersionUID = 20140311L;

  private static final Logger log = LoggerFactory.getLogger(ItemMarkedArray.class);

  public ItemMarkedArray() {
    super();
  }

  public ItemMarkedArray(final List<Object> list) {
    super(list);
  }

  public ItemMarkedArray(final int initialCapacity) {
    super(initialCapacity);
  }

  @Override
  public Object clone() {
    return new ItemMarkedArray(new ArrayList<>(this));
  }

  /**
   * the class of the first non-null item that is not a map, resolved lazily and cached
   */
  private Class<?> itemType = null;

  /**
   * Returns null when the array is empty or holds only maps and nulls. A non-null result is cached
   * and never recomputed, even if items change later.
   */
  public Class<?> getItemType() {
    if (itemType == null && !this.isEmpty()) {
      for (final Object item : this) {
        if (item != null && !(item instanceof Map)) {
          itemType = item.getClass();
          break;
        }
      }
    }
    return itemType;
  }

  /**
   * replaces the first non-empty map item sharing keys with the new item by a map holding the new item's values for
   * those shared keys; otherwise appends the new item.
   *
   * @param newItem
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void addOrReplaceItem(final Object newItem) {

    // items that are not non-empty maps are simply appended
    if (!(newItem instanceof Map) || ((Map) newItem).isEmpty()) {
      this.add(newItem);
      return;
    }

    // index must follow leftItem's position, so every skipped item increments it.
    int index = 0;
    final Map newObj = ((Map) newItem);
    for (final Object leftItem : this) {

      if (!(leftItem instanceof Map) || ((Map) leftItem).isEmpty()) {
        index++;
        continue;
      }

      final Map leftObj = ((Map) leftItem);
      // Only keys present in both maps survive; e.g. existing {a:1,b:2} and new {b:3,c:4} give
      // {b:3}.
      final Collection intersectionKeys = Sets.intersection(leftObj.keySet(), newObj.keySet());

      if (CollectionUtils.isEmpty(intersectionKeys)) {
        index++;
        continue;
      }

      // The replacement has the new item's map class, built through its no-arg constructor.
      final Map valueReplaced = (Map) BeanUtils.instantiate(newItem.getClass());

      for (final Object key : intersectionKeys)
        valueReplaced.put(key, newObj.get(key));

      // Only the first overlapping map is replaced, and the loop stops there.
      this.set(index, valueReplaced);
      return;
    }

    // No existing map shares a key, so the new item is appended.
    this.add(newItem);
  }

  // unwraps single-entry map items and flattens nested lists of the item type
  @SuppressWarnings("unchecked")
  public List<?> resolveItems() {
    // Empty or multi-entry maps become null items, with a warning.
    final List items = new LinkedList<>();
    for (Object item : this) {

      if (item instanceof Map) {
        Map<?, ?> map = (Map<?, ?>) item;
        if (map.size() == 1)
          item = map.values().iterator().next();
        else {
          item = null;
          if (map.isEmpty())
            log.warn("the empty {} is NOT valid marked array item.");
          if (map.size() > 1)
            log.warn("a marked array item can only have one value!");
        }
      }

      // A non-empty list whose first element's class is a supertype of the item type is flattened.
      // The item type comes from the raw items; e.g. [5,{s:[1,2]}] gives [5,1,2].
      if (item != null && item instanceof List && getItemType() != null && !((List) item).isEmpty()
          && ((List) item).get(0) != null && ((List) item).get(0).getClass().isAssignableFrom(getItemType()))
        items.addAll((List) item);
      else
        items.add(item);
    }
    return items;
  }

}
