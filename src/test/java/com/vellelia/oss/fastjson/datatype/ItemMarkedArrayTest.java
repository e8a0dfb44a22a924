/*
 * Checks ItemMarkedArray on lists parsed by fastjson: how addOrReplaceItem merges a new map into
 * the first map sharing a key or else appends it, how resolveItems unwraps and flattens items, and
 * that a clone and its original grow apart.
 */
package com.vellelia.oss.fastjson.datatype;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ItemMarkedArrayTest {

  private static ItemMarkedArray array(final String json) {
    // The parsed items go through a new ArrayList before they reach the constructor.
    return new ItemMarkedArray(new ArrayList<Object>(JSON.parseArray(json)));
  }

  @Test
  public void newItemReplacesTheFirstMapSharingKeysOrIsAppended() {
    final ItemMarkedArray array = array("[7, {}, {\"a\": 1, \"b\": 2}, {\"b\": 0}]");
    // only the shared keys stay, with the new values
    array.addOrReplaceItem(JSON.parse("{\"b\": 3, \"c\": 4}"));
    array.addOrReplaceItem(JSON.parse("{\"d\": 5}"));
    array.addOrReplaceItem(8);
    // Traced: {} shares no key, so {"b":3,"c":4} hits {"a":1,"b":2} and leaves {"b":3}; the later
    // {"b":0} is untouched; {"d":5} and 8 match nothing and are appended.
    assertEquals(JSON.parseArray("[7, {}, {\"b\": 3}, {\"b\": 0}, {\"d\": 5}, 8]"), new ArrayList<>(array));
  }

  @Test
  public void resolveItemsUnwrapsMarkersAndFlattensListsOfTheItemType() {
    // a null before the first plain item does not set the item type
    assertEquals(Arrays.asList(null, 5, 1, 2, "x", null, null),
        array("[null, 5, {\"s\": [1, 2]}, {\"s\": \"x\"}, {\"a\": 1, \"b\": 2}, {}]").resolveItems());
  }

  @Test
  public void cloneIsIndependentOfTheOriginal() {
    final ItemMarkedArray array = array("[1]");
    final ItemMarkedArray clone = (ItemMarkedArray) array.clone();
    clone.add(2);
    array.add(3);
    assertEquals(Arrays.asList(1, 3), array);
    assertEquals(Arrays.asList(1, 2), clone);
  }
}
