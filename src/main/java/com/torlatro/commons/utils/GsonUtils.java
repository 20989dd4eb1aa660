package com.torlatro.commons.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * This class provides convenience methods to convert objects to/from JSON
 * 
 */
public class GsonUtils
	{
	/**
	 * @param json
	 * @param clazz
	 * @return
	 */
	@SuppressWarnings(
		{})
	public static <T> T fromJson(String json, Class<T> clazz)
		{
		return gson().fromJson(json, clazz);
		}

	/**
	 * @param json
	 * @param clazz
	 * @return generic List
	 */
	@SuppressWarnings(
		{ "unchecked" })
	public static <T> List<T> fromJsonArray(String json, Class<T> clazz)
		{
		// create T list type
		Type type = TypeToken.getParameterized(List.class, clazz).getType();

		return gson().fromJson(json, type);
		}

	/**
	 * A fresh default Gson per call. No custom adapters apply, and null fields are left out of the
	 * output.
	 */
	private static Gson gson()
		{
		return gson(false);
		}
	
	private static Gson gson(boolean prettyPrinting)
		{
		GsonBuilder gsonBuilder = new GsonBuilder();
		if (prettyPrinting)
			{
			gsonBuilder.setPrettyPrinting();
			}
		return gsonBuilder.create();
		}

	/**
	 * @param obj
	 * @return {@code null} if object is {@code null}
	 */
	public static String toJson(Object obj)
		{
		// Returns null rather than the text "null" that Gson gives. toJsonPretty has no such
		// check.
		if (obj == null)
			{
			return null;
			}
		return gson().toJson(obj);
		}
	
	/**
	 * @param obj
	 * @return pretty-printed JSON representation of the object
	 */
	public static String toJsonPretty(Object obj)
		{
		return gson(true).toJson(obj);
		}

	}
