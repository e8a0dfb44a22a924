/*
 * Builds one JSON tree from configured resource files and in-memory JSON values, for subclasses
 * that call mergeJson after the setters are applied. Each resource is read as text in fileEncoding
 * and parsed. Its marked top-level arrays are then wrapped, and its string values go through the
 * value converters. mergeJson folds the resources in order, then the local values in order, and
 * merges the two results, with localOverride choosing which side wins. merge recurses through
 * objects key by key, appends plain arrays, hands items of marked arrays to addOrReplaceItem, and
 * lets the right side win when the two types differ.
 */
package com.vellelia.oss.spring.core.io.support;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.oss.fastjson.datatype.ItemMarkedArray;
import com.vellelia.oss.spring.core.converter.ValueConverter;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.util.ObjectUtils;

/**
 * <p>以适应ItemMarkedArray</p>
 * support loading values from properties-JSON
 */
public abstract class JsonLoaderSupport {
	private static final Logger log = LoggerFactory.getLogger(JsonLoaderSupport.class);

	/**
	 * value of record to override the value of record from {@code localJson}
	 */
	protected Resource[] locations;
	/**
	 * Merged in array order after the resources, with later entries winning. Unlike resource
	 * content, they get no marked-array wrapping and no value conversion.
	 */
	protected JSON[] localJsons;
	/**
	 * whether the {@code localJson} override to {@code location}: <br/>
	 */
	protected boolean localOverride = false;

	/**
	 * When true, this also covers parse failures: a resource that is missing, unreadable or not
	 * valid JSON is logged and skipped.
	 */
	protected boolean ignoreResourceNotFound = false;
	/**
	 * 以的形式定义的数组（见{@code ItemMarkedArray}），至于什么含义则要看使用它的业务实现
	 * <p>
	 * 因为JsonLoader执行各记录的merge时，对ItemMarkedArray的merge要特殊处理
	 * </p>
	 */
	protected Set<String> itemMarkedArrays = null;
	/**
	 * 可以对properties-JSON中的字符串值进行转换
	 */
	protected ValueConverter[] valueConverters = null;
	/**
	 * the charset of resource json-file
	 */
	protected String fileEncoding = "UTF-8";

	private JSON loadFromResource(final Resource location) throws IOException, JSONException{
		try {
			final InputStreamReader reader = new InputStreamReader(location.getInputStream(), fileEncoding);
			try {
				Object value = JSON.parse(CharStreams.toString(reader));
				// A document holding only a scalar, such as 42, parses to an Integer, which toJSON
				// returns as is. It therefore falls to the warning branch, and the method returns
				// null.
				if(!(value instanceof JSON)) value = JSON.toJSON(value);
				if(value instanceof JSON) {
					// Marked arrays must be wrapped before resolveValue, because resolveValue copies
					// arrays and keeps the ItemMarkedArray type only if the input already has it.
					return (JSON)resolveValue(assignItemMarkedArray((JSON)value));
				} else {
					log.warn("content of resource \"{}\" is not valid JSON: \"{}\"", location, value);
				}
			}finally {
				// Closes quietly, so an error on close never replaces the result or the exception
				// already in flight.
				Closeables.close(reader, true);
			}
		}catch(IOException|JSONException e) {
			// The error is rethrown unless ignoreResourceNotFound is set; otherwise the method
			// returns null, which merge treats as an absent side.
			if(!ignoreResourceNotFound) throw e;
			log.info("can NOT load json from \"{}\": {}", location, e.getMessage());
		}
		return null;
	}

	/**
	 * Only top-level arrays are wrapped, under "preload" and the keys of {@code itemMarkedArrays}, so
	 * later merges replace their items instead of appending them.
	 */
	private JSON assignItemMarkedArray(JSON json) {
		if(json instanceof JSONObject) {
			// "preload" is always treated as a marked key, whatever itemMarkedArrays holds.
			Set<String> keys = new HashSet<>(Collections.singleton("preload"));
			if(itemMarkedArrays != null) keys.addAll(itemMarkedArrays);
			for(String key : keys) {
				JSONArray array = ((JSONObject)json).getJSONArray(key);
				if(array != null) {
					((JSONObject)json).put(key, new ItemMarkedArray(array));
				}
			}
		}
		return json;
	}

	/**
	 * merge the json from {@code localJson} and {@code location}
	 */
	protected JSON mergeJson() throws IOException, JSONException{
		// Each resource is folded onto the running result, so with locations a then b, a key in b
		// beats the same key in a. A null from a skipped resource leaves the content unchanged.
		JSON jsonFromResource = null;
		if(!ObjectUtils.isEmpty(this.locations)) {
			for(Resource location : locations) {
				jsonFromResource = merge(jsonFromResource, loadFromResource(location));
			}
		}

		JSON jsonLocal = null;
		if(!ObjectUtils.isEmpty(this.localJsons)) {
			for(JSON json : this.localJsons) {
				jsonLocal = merge(jsonLocal, json);
			}
		}

		// The right side wins in merge. With local {x:1} and resources {x:2}, the result has x=2
		// by default and x=1 when localOverride is true, and it is null when neither side has
		// content.
		if(this.localOverride) {
			return merge(jsonFromResource, jsonLocal);
		} else {
			return merge(jsonLocal, jsonFromResource);
		}
	}

	/**
	 * Every merge path puts or adds into the value returned here. JSON types other than object and
	 * array log a warning and yield null.
	 */
	@SuppressWarnings("unchecked")
	private JSON cloneJson(JSON source) {
		if(source instanceof JSONObject) {
			return (JSONObject)((JSONObject)source).clone();
		} else if(source instanceof JSONArray){
			return (JSONArray)((JSONArray)source).clone();
		} else {
			log.warn("only JSONObject and JSONArray is recognized and clone-supported. please modify function cloneJson() to support \"{}\"", source.getClass().getName());
			return null;
		}
	}

	/**
	 * Both arrays must be non-null, and only the left one picks the mode. A marked left array
	 * passes each right item to addOrReplaceItem, while a plain one appends, so [1,2] merged with
	 * [3] gives [1,2,3].
	 */
	@SuppressWarnings("unchecked")
	private JSONArray mergeJSONArray(JSONArray left, JSONArray right) {
		JSONArray result = (JSONArray)cloneJson(left);
		if(left instanceof ItemMarkedArray) {
			for(Object rightItem : right) {
				((ItemMarkedArray)result).addOrReplaceItem(rightItem);
			}
		}else{
			result.addAll(right);
		}
		return result;
	}

	/**
	 * Example: left {a:{b:1},c:1} with right {a:{c:2},c:null} gives {a:{b:1,c:2},c:null}. A right
	 * {a:null} keeps {b:1}, while a right {a:5} replaces it and logs a warning.
	 */
	private JSONObject mergeJSONObject(JSONObject left, JSONObject right) {
		JSONObject result = (JSONObject)cloneJson(left);
		for(Map.Entry<String, Object> entry : right.entrySet()) {
			String key = entry.getKey();
			Object leftValue = result.get(key);
			Object rightValue = entry.getValue();
			if(leftValue instanceof JSON && rightValue instanceof JSON) {
				//merging two JSON values with same property key:
				result.put(key, merge((JSON)leftValue, (JSON)rightValue));
			} else if(leftValue instanceof JSON && rightValue == null) {
				//keep the JSON value on the left:
			} else {
				result.put(key, rightValue);
				if(leftValue instanceof JSON) {
					log.warn("property \"{}\" take non-JSON value to override the JSON value", key);
				}
			}
		}
		return result;
	}

	private boolean isBothSubClassOf(Class<?> superClass, Class<?> classOfA, Class<?> classOfB) {
		return superClass.isAssignableFrom(classOfA) && superClass.isAssignableFrom(classOfB);
	}

	/**
	 * merge {@param right} to {@param left}
	 */
	private JSON merge(JSON left, JSON right) {
		if(left == null && right == null) return null;

		// With one side null, the result is a clone of the other, so merge(null, x) and merge(x,
		// null) both give a clone of x.
		if(left == null) return cloneJson(right);
		if(right == null) return cloneJson(left);

		Class<? extends JSON> leftClass = left.getClass();
		Class<? extends JSON> rightClass = right.getClass();
		// Arrays are tested first, and an ItemMarkedArray counts as a JSONArray here, so a marked
		// array can merge with a plain one.
		if(isBothSubClassOf(JSONArray.class, leftClass, rightClass)) {
			return mergeJSONArray((JSONArray)left, (JSONArray)right);
		} else if(isBothSubClassOf(JSONObject.class, leftClass, rightClass)) {
			return mergeJSONObject((JSONObject)left, (JSONObject)right);
		} else {
			log.warn("can't merge two JSONs of different type: \n"
					+ "\t\"{}\", \"{}\"\n"
					+  ", and the right one is taken as result!", leftClass, rightClass);
			return cloneJson(right);
		}
	}

	/**
	 * 对JSON进行变换，将字符串类型的value按照ValueConverter进行转换，主要用于对值进行取环境变量、javaBean属性等么操作时使用<br/>
	 * 注：转换是先配置先执行。当ValueConverter没有支持转换时，予以返回结果
	 */
	protected Object resolveValue(Object rawValue) {
		// Converters run in configured order, and the first whose isSupported accepts the string
		// supplies the result, which is not converted again. Non-string scalars, and strings that
		// no converter accepts, come back unchanged.
		if(rawValue == null) return null;
		if(rawValue instanceof JSONObject) {
			return resolveValue((JSONObject)rawValue);
		} else if(rawValue instanceof JSONArray) {
			return resolveValue((JSONArray)rawValue);
		} else {
			if(!ObjectUtils.isEmpty(this.valueConverters) && rawValue instanceof String) {
				for(ValueConverter valueConverter : this.valueConverters) {
					if(valueConverter.isSupported(rawValue)){
						return valueConverter.convert(rawValue);
					}
				}
			}
			return rawValue;
		}
	}

	/**
	 * Builds a new object with each value resolved recursively, leaving the input untouched.
	 */
	protected JSONObject resolveValue(JSONObject obj) {
		if(obj.isEmpty()) return new JSONObject(0);
		JSONObject retObj = new JSONObject(obj.size());
		for(Map.Entry<String, Object> entry : obj.entrySet()) {
			retObj.put(entry.getKey(), resolveValue(entry.getValue()));
		}
		return retObj;
	}

	@SuppressWarnings("unchecked")
	protected JSONArray resolveValue(JSONArray array) {
		JSONArray result = (array instanceof ItemMarkedArray) ? new ItemMarkedArray(array.size()) : new JSONArray(array.size());
		for(Object item : array) {
			result.add(resolveValue(item));
		}
		return result;
	}

	public void setLocations(Resource[] locations) {
		this.locations = locations;
	}

	public void setLocalJsons(JSONObject[] localJsons) {
		this.localJsons = localJsons;
	}

	public void setLocalOverride(boolean localOverride) {
		this.localOverride = localOverride;
	}

	public void setIgnoreResourceNotFound(boolean ignoreResourceNotFound) {
		this.ignoreResourceNotFound = ignoreResourceNotFound;
	}

	public void setFileEncoding(String fileEncoding) {
		this.fileEncoding = fileEncoding;
	}

	protected ValueConverter[] getValueConverters() {
		return valueConverters;
	}

	public void setValueConverters(ValueConverter[] valueConverters) {
		this.valueConverters = valueConverters;
	}

	/**
	 * Names top-level keys whose arrays are marked in addition to "preload". It applies to
	 * resources read by later mergeJson calls.
	 */
	public void setItemMarkedArrays(Set<String> itemMarkedArrays) {
		this.itemMarkedArrays = itemMarkedArrays;
	}

}
