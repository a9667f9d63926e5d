/*
 * Turns JSON text from server responses into string maps, lists of maps and JavaBeans that are
 * filled through their public setters. The bean methods read each field's declared type by
 * reflection. They build "set" plus the name capitalised by toUpperCaseFirstOne, and convert the
 * text value to that boxed number, String, Date or Boolean type. The get* methods other than
 * getSessionId expect an envelope with resCode and data, and parse data only when getState returns
 * "1". The parsing methods catch their errors, log them under JsonUtilLogTag, and return a default
 * or partly built result instead of throwing.
 */
package com.weldalia.maxlinkteacher.common;

import android.annotation.SuppressLint;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	
	/**
	 * Shared tag for every log call in this class.
	 */
	private static String JsonUtilLogTag = "JsonUtil";
	
	/**
	 * 将json数据转行成hasp对象
	 * 
	 * @param jsonStr
	 * @return hashp
	 */
	public static Map<String, Object> jsonToHashMap(String jsonStr) {

		// Values are stored as the String that getString returns, so numbers and nested values
		// arrive as text: {"n":5,"o":{"a":1}} gives n → "5" and o → "{\"a\":1}".
		Map<String, Object> map = new HashMap<String, Object>();// 用来存放解析后的数据
		// Null or empty input skips parsing and returns an empty map. Invalid JSON also yields an
		// empty map, because the constructor throws before any put.
		if(jsonStr != null && jsonStr.length() > 0) {
			try {
				JSONObject j = new JSONObject(jsonStr);// 利用json工具，构建json对象
				Iterator<String> iter = j.keys();// 获取iterator对像
				while (iter.hasNext()) {
					String key = iter.next();
					String value = j.getString(key);
					map.put(key, value);
				}
			} catch (JSONException e) {
				Log.e(JsonUtilLogTag, "json parse error!");
				e.printStackTrace();
			}
		}
		
		return map;
	}
	
	/**
	 * 将字符数据转换成javabean
	 * 
	 * @param jsonStr
	 * @param c(对应的javabean类)
	 * @return java bean
	 */
	@SuppressLint("SimpleDateFormat")
	public static Object jsonToBean(String jsonStr, Class<?> c) {
		// Stays null only if newInstance fails, so c needs an accessible no-argument constructor.
		// A failure after that returns the partly filled bean.
		Object bean = null;// 用来存放解析后的数据
		try {
			bean = c.newInstance();
			// Only fields declared on c itself are visited, not inherited ones, and a field's name
			// must equal its JSON key exactly.
			Field[] fields = c.getDeclaredFields();// 获得属性
			for (int j = 0; j < fields.length; j++) {// 遍历bean属性
				String name = fields[j].getName();
				if ("serialVersionUID".equals(name)) {
					continue;
				}
				try {
					// The type text looks like "class java.lang.Integer". A primitive field gives
					// "int", matches no branch below and keeps its default.
					String type = fields[j].getGenericType().toString();// 获得对应的类型
					Method mSet = null;// 对应的set方法
					// The JSON is parsed again for every field. A missing key makes getString
					// throw JSONException, which the inner catch logs, so only that field is
					// skipped.
					JSONObject jSon = new JSONObject(jsonStr);// 利用json工具，构建json对象
					String value = jSon.getString(name);// 获得对应的值
					if (value != null) {
						if (type.equals("class java.lang.String")) {// 如果type是类类型，则前面包含"class
																	// "，后面跟类名
							mSet = c.getMethod("set" + toUpperCaseFirstOne(name), String.class);
							if (mSet != null) {
								mSet.invoke(bean, value);// 调用set方法，将值赋给bean
							}
						} else if (type.equals("class java.lang.Integer")) {
							mSet = c.getMethod("set" + toUpperCaseFirstOne(name), Integer.class);
							if (mSet != null) {
								// An empty string sets null instead of reaching parseInt. Text
								// such as "12a" throws NumberFormatException, which only the outer
								// catch handles, so the fields after it stay unset.
								if (value.equals("")) {
									mSet.invoke(bean, (Integer) null);
								} else {
									mSet.invoke(bean, Integer.parseInt(value));
								}
							}
						} else if (type.equals("class java.lang.Float")) {
							mSet = c.getMethod("set" + toUpperCaseFirstOne(name), Float.class);
							if (mSet != null) {
								if (value.equals("")) {
									mSet.invoke(bean, (Float) null);
								} else {
									mSet.invoke(bean, Float.parseFloat(value));
								}
							}
						} else if (type.equals("class java.lang.Long")) {
							mSet = c.getMethod("set" + toUpperCaseFirstOne(name), Long.class);
							if (mSet != null) {
								if (value.equals("")) {
									mSet.invoke(bean, (Long) null);
								} else {
									mSet.invoke(bean, Long.parseLong(value));
								}
							}
						} else if (type.equals("class java.lang.Double")) {
							mSet = c.getMethod("set" + toUpperCaseFirstOne(name), Double.class);
							if (mSet != null) {
								if (value.equals("")) {
									mSet.invoke(bean, (Double) null);
								} else {
									mSet.invoke(bean, Double.parseDouble(value));
								}
							}
						} else if (type.equals("class java.util.Date")) {
							mSet = c.getMethod("set" + toUpperCaseFirstOne(name), Date.class);
							Date date = null;
							if (!"".equals(value)) {
								// The text is read as milliseconds since the epoch, so "1000"
								// becomes one second after it. Any other format throws
								// NumberFormatException.
								date = new Date(Long.parseLong(value));
							}
							if (mSet != null) {
								mSet.invoke(bean, date);
							}
						} else if (type.equals("class java.lang.Boolean")) {
							mSet = c.getMethod("set" + toUpperCaseFirstOne(name), Boolean.class);
							if (mSet != null) {
								// Boolean.valueOf is true only for "true" in any letter case, so
								// "1", "yes" or "" all become false.
								mSet.invoke(bean, Boolean.valueOf(value));
							}
						}
					}
				} catch (NoSuchMethodException e) {
					// A field with no setter taking exactly this boxed type is logged and skipped,
					// and the loop goes on to the next field.
					Log.d(JsonUtilLogTag,"没有与该属性对应的set方法!");
				} catch (JSONException e) {
					Log.d(JsonUtilLogTag,"没有获得相应的值");
				}
			}
		} catch (Exception e) {
			Log.e(JsonUtilLogTag, "json parse error!");
			e.printStackTrace();
		}
		return bean;

	}
	
	/**
	 * 将json数据转行成hasp对象
	 * 
	 * @param jsonStr
	 * @return list hashp
	 */
	public static List<Map<String, Object>> jsonToListMap(String jsonStr) {
		// Invalid JSON gives an empty list, because the array constructor throws before any
		// element is read.
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		try {
			// The input must be a top-level JSON array, and every element must be a JSON object
			// because of the cast below.
			JSONArray json = new JSONArray(jsonStr);// 首先转成jsonArray对象。
			for (int i = 0; i < json.length(); i++) {// 遍历jsonArray

				JSONObject jSon = (JSONObject) json.get(i);
				Iterator<String> iter = jSon.keys();// 获取iterator对像
				// Each element gets its own map of string values, built the same way as in
				// jsonToHashMap.
				Map<String, Object> map = new HashMap<String, Object>();// 创建map对像
				while (iter.hasNext()) {
					String key = iter.next();
					String value = jSon.getString(key);
					map.put(key, value);
				}
				list.add(map);
			}
		} catch (JSONException e) {
			Log.e(JsonUtilLogTag, "json parse error!");
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * 将json字符数据转换成javabean
	 * @param jsonStr
	 * @param c 对应的javabean类
	 * @return list bean
	 */
	public static List<?> jsonToListBean(String jsonStr, Class<?> c) {
		List<Object> list = new ArrayList<Object>();// 存放bean的list
		try {
			JSONArray json = new JSONArray(jsonStr);// 首先转成jsonArray对象。
			for (int i = 0; i < json.length(); i++) {// 遍历jsonArray

				JSONObject jSon = (JSONObject) json.get(i);// 获得每个对象。
				// Unlike jsonToBean, this walks the JSON keys instead of the class fields, so
				// fields absent from an element keep their defaults.
				Iterator<String> it = jSon.keys();// 获取iterator对像
				// A fresh bean is made for each element, which again needs a no-argument
				// constructor.
				Object bean = c.newInstance();// 获得javabean对象
				while (it.hasNext()) {// 遍历每个jsonObject
					Method mSet = null;
					String key = it.next();
					String value = jSon.getString(key);
					try {
						// NoSuchFieldException for a key with no field of that exact name is
						// caught below, so the key is ignored.
						Field f = c.getDeclaredField(key);
						String type = f.getGenericType().toString();
						if (type.equals("class java.lang.String")) {// 如果type是类类型，则前面包含"class
							mSet = c.getMethod("set"+ toUpperCaseFirstOne(key), String.class);
							if (mSet != null) {
								mSet.invoke(bean, value);// 调用set方法，将值赋给bean
							}
						} else if (type.equals("class java.lang.Integer")) {
							mSet = c.getMethod("set"+ toUpperCaseFirstOne(key), Integer.class);
							if (mSet != null) {
								if (value.equals("")) {
									mSet.invoke(bean, (Integer) null);
								} else {
									mSet.invoke(bean, Integer.parseInt(value));
								}

							}
						} else if (type.equals("class java.lang.Float")) {
							mSet = c.getMethod("set"+ toUpperCaseFirstOne(key), Float.class);
							if (mSet != null) {
								if (value.equals("")) {
									mSet.invoke(bean, (Float) null);
								} else {
									mSet.invoke(bean, Float.parseFloat(value));
								}

							}
						} else if (type.equals("class java.lang.Long")) {
							mSet = c.getMethod("set"+ toUpperCaseFirstOne(key), Long.class);
							if (mSet != null) {
								if (value.equals("")) {
									mSet.invoke(bean, (Long) null);
								} else {
									mSet.invoke(bean, Long.parseLong(value));
								}

							}
						} else if (type.equals("class java.lang.Double")) {
							mSet = c.getMethod("set"+ toUpperCaseFirstOne(key), Double.class);
							if (mSet != null) {
								if (value.equals("")) {
									mSet.invoke(bean, (Double) null);
								} else {
									mSet.invoke(bean, Double.parseDouble(value));
								}

							}
						} else if (type.equals("class java.util.Date")) {
							mSet = c.getMethod("set"+ toUpperCaseFirstOne(key), Date.class);
							Date date = null;
							if (!"".equals(value)) {
								date = new Date(Long.parseLong(value));
							}
							if (mSet != null) {
								mSet.invoke(bean, date);
							}
						} else if (type.equals("class java.lang.Boolean")) {
							mSet = c.getMethod("set"+ toUpperCaseFirstOne(key), Boolean.class);
							if (mSet != null) {
								mSet.invoke(bean, Boolean.valueOf(value));
							}
						}
					} catch (NoSuchMethodException e) {
						Log.d(JsonUtilLogTag, "没有与该属性对应的set方法!");
					} catch (NoSuchFieldException e) {
						Log.d(JsonUtilLogTag, "没有与该属性对应私有属性!");
					}
				}
				list.add(bean);
			}

		} catch (Exception e) {
			// Any other failure, such as a bad number, stops the whole conversion. The list keeps
			// the beans already added and drops the bean in progress.
			Log.e(JsonUtilLogTag, "json parse error!");
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * 根据返回json数据获得resCode。
	 * 
	 * @param jsonStr
	 * @return resCode String
	 */
	public static String getState(String jsonStr) {
		
		// "-1" means no usable code. It is returned for null, an HTML page, empty text, invalid
		// JSON or a missing resCode, while callers in this class treat only "1" as success.
		String resCode = "-1";
		
		/**
		 * 判断请求结果返回的是否是个网页
		 */
		if(jsonStr == null || jsonStr.startsWith("<!DOCTYPE"))
			return resCode;
				
		try {
			// The length check skips parsing for empty text, which then returns "-1".
			if(jsonStr != null && jsonStr.length() > 0) {
				JSONObject jsonObject = new JSONObject(jsonStr);
				// getString gives a numeric code as text, so both 1 and "1" in the JSON yield "1".
				resCode = jsonObject.getString("resCode");
			}
		} catch (JSONException e) {
			Log.e(JsonUtilLogTag, "json parse error!");
			e.printStackTrace();
		}
	
		return resCode;
	}
	
	/**
	 * 根据返回json数据获得data。
	 * 
	 * @param jsonStr
	 * @return data String
	 */
	public static String getData(String jsonStr) {
		// "[]" is returned whenever data is absent or the text is unreadable, so callers always
		// receive JSON array text they can parse.
		String data = "[]";
		
		/**
		 * 判断请求结果返回的是否是个网页
		 */
		if(jsonStr == null || jsonStr.startsWith("<!DOCTYPE"))
			return data;
				
		try {
			if(jsonStr != null && jsonStr.length() > 0) {
				JSONObject jsonObject = new JSONObject(jsonStr);
				if (jsonObject.has("data")) {
					// An object or array in data comes back as its JSON text, ready for
					// jsonToListMap or jsonToListBean.
					data = jsonObject.getString("data");
				}
			}
		} catch (JSONException e) {
			Log.e(JsonUtilLogTag, "json parse error!");
			e.printStackTrace();
		}
	
		return data;
	}
	
	/**
	 * 从json中获得sessionId
	 * @return
	 */
	public static String getSessionId(String jsonStr) {
		// Null is returned for empty or invalid input or a missing key. The lookup is
		// case-sensitive, so "sessionId" does not match.
		String sessionID = null;
		try {
			if(jsonStr != null && jsonStr.length() > 0) {
				JSONObject jsonObject = new JSONObject(jsonStr);
				sessionID = jsonObject.getString("SessionID");
			}
		} catch (JSONException e) {
			Log.e(JsonUtilLogTag, "json parse error!");
			e.printStackTrace();
		}
	
		return sessionID;
	}
	
	/**
	 * 得到单个map型数据
	 * @return
	 */
	public static Map<String, String> getSingleDataMap(String jsonStr) {
		
		Map<String, String> map = new HashMap<String, String>();// 用来存放解析后的数据
		
		try {
			
			// getState parses the text once and the next line parses it again. For any other code
			// the map stays empty.
			if("1".equals(getState(jsonStr))) { // 只有返回正常时才进行解析
				// data must be a JSON object. An array or a missing data throws JSONException
				// before the loop, leaving the map empty.
				JSONObject jsonO = new JSONObject(jsonStr).getJSONObject("data");
				Iterator<String> iter = jsonO.keys();// 获取iterator对像
				while (iter.hasNext()) {
					String key = iter.next();
					String value = jsonO.getString(key);
					map.put(key, value);
				}
			}
			
		} catch (JSONException e) {
			Log.e(JsonUtilLogTag, "json parse error!");
			e.printStackTrace();
		}
		
		return map;
	}
	
	/**
	 * 得到列表型map数据
	 * @param jsonStr
	 * @return
	 */
	public static List<HashMap<String, String>> getListDataMap(String jsonStr) {

		List<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();// 存放map的list
		
		try {
			if("1".equals(getState(jsonStr))) { // 只有返回正常时才进行解析
				// data must be an array of objects, each becoming one map of string values:
				// {"resCode":1,"data":[{"id":3}]} gives [{id="3"}].
				JSONArray json = new JSONObject(jsonStr).getJSONArray("data");// 首先转成jsonArray对象。
				for (int i = 0; i < json.length(); i++) {// 遍历jsonArray
		
					JSONObject jSon = (JSONObject) json.get(i);
					Iterator<String> iter = jSon.keys();// 获取iterator对像
					HashMap<String, String> map = new HashMap<String, String>();// 创建map对像
					while (iter.hasNext()) {
						String key = iter.next();
						String value = jSon.getString(key);
						map.put(key, value);
					}
					list.add(map);
				}
			}
		} catch (JSONException e) {
			Log.e(JsonUtilLogTag, "json parse error!");
			e.printStackTrace();
		}
		
		return list;
	}

	/**
	 * 得到单个对象数据
	 * @param jsonStr
	 * @param c
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static Object getSingleBeanData(String jsonStr, Class<?> c) {

		Object bean = null;// 用来存放解析后的数据
		try {
			// The bean is created before the state check, so a response with another code returns
			// a bean with default fields. Null comes back only when construction fails.
			bean = c.newInstance();
			if("1".equals(getState(jsonStr))) {//只有返回正常，才进行解析数据
				Field[] fields = c.getDeclaredFields();// 获得属性
				for (int j = 0; j < fields.length; j++) {// 遍历bean属性
					String name = fields[j].getName();
					if ("serialVersionUID".equals(name)) {
						continue;
					}
					String type = fields[j].getGenericType().toString();// 获得对应的类型
					Method mSet = null;// 对应的set方法
					// getSingleDataMap parses the whole JSON again for every field.
					String value = getSingleDataMap(jsonStr).get(name);// 获得对应的值
					// A key absent from data gives null here, and the field is left as it was.
					if (value != null) {
						// There is no inner catch here: a missing setter's NoSuchMethodException
						// goes to the outer catch and stops filling the remaining fields.
						if (type.equals("class java.lang.String")) {// 如果type是类类型，则前面包含"class
																	// "，后面跟类名
							mSet = c.getMethod("set" + toUpperCaseFirstOne(name), String.class);
							if (mSet != null) {
								mSet.invoke(bean, value);// 调用set方法，将值赋给bean
							}
						} else if (type.equals("class java.lang.Integer")) {
							mSet = c.getMethod("set" + toUpperCaseFirstOne(name), Integer.class);
							if (mSet != null) {
								if (value.equals("")) {
									mSet.invoke(bean, (Integer) null);
								} else {
									mSet.invoke(bean, Integer.parseInt(value));
								}

							}
						} else if (type.equals("class java.lang.Long")) {
							mSet = c.getMethod("set" + toUpperCaseFirstOne(name), Long.class);
							if (mSet != null) {
								if (value.equals("")) {
									mSet.invoke(bean, (Long) null);
								} else {
									mSet.invoke(bean, Long.parseLong(value));
								}

							}
						} else if (type.equals("class java.lang.Float")) {
							mSet = c.getMethod("set" + toUpperCaseFirstOne(name), Float.class);
							if (mSet != null) {
								if (value.equals("")) {
									mSet.invoke(bean, (Float) null);
								} else {
									mSet.invoke(bean, Float.parseFloat(value));
								}

							}
						} else if (type.equals("class java.lang.Double")) {
							mSet = c.getMethod("set" + toUpperCaseFirstOne(name), Double.class);
							if (mSet != null) {
								if (value.equals("")) {
									mSet.invoke(bean, (Double) null);
								} else {
									mSet.invoke(bean, Double.parseDouble(value));
								}

							}
						} else if (type.equals("class java.util.Date")) {
							mSet = c.getMethod("set" + toUpperCaseFirstOne(name), Date.class);
							Date date = null;
							if (!"".equals(value)) {
								date = new Date(Long.parseLong(value));
							}
							if (mSet != null) {
								mSet.invoke(bean, date);
							}
						} else if (type.equals("class java.lang.Boolean")) {
							mSet = c.getMethod("set" + toUpperCaseFirstOne(name), Boolean.class);
							if (mSet != null) {
								mSet.invoke(bean, Boolean.valueOf(value));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(JsonUtilLogTag, "json parse error!");
			e.printStackTrace();
		}
		
		return bean;
	}
	

	/**
	 * 得到对象列表数据
	 * @param jsonStr
	 * @param c
	 * @return
	 */
	public static List<?> getListBeanData(String jsonStr, Class<?> c) {
		List<Object> list = new ArrayList<Object>();// 存放bean的list
		try {

			// Any resCode other than "1" returns an empty list.
			if("1".equals(getState(jsonStr))) {//只有返回正常，才进行解析数据
				JSONArray json = new JSONObject(jsonStr).getJSONArray("data");// 首先转成jsonArray对象。
				for (int i = 0; i < json.length(); i++) {// 遍历jsonArray
		
					JSONObject jSon = (JSONObject) json.get(i);// 获得每个对象。
					Iterator<String> it = jSon.keys();// 获取iterator对像
					// One new bean per array element, filled only from the keys that element has.
					Object bean = c.newInstance();// 获得javabean对象
					while (it.hasNext()) {// 遍历每个jsonObject
						Method mSet = null;
						String key = it.next();
						String value =  jSon.getString(key);
						try {
							// A key with no declared field is logged and skipped.
							Field f = c.getDeclaredField(key);
							String type = f.getGenericType().toString();
							if (type.equals("class java.lang.String")) {// 如果type是类类型，则前面包含"class
								mSet = c.getMethod("set"+ toUpperCaseFirstOne(key), String.class);
								// getMethod throws NoSuchMethodException instead of returning
								// null, and the catch below turns that into a skipped key.
								mSet.invoke(bean, value);// 调用set方法，将值赋给bean
							} else if (type.equals("class java.lang.Integer")) {
								mSet = c.getMethod("set"+ toUpperCaseFirstOne(key), Integer.class);
								// getString returns the text "null" for a JSON null. Here both
								// that and "" map to null for Integer, Long, Double and Date.
								if (value.equals("") || value.equals("null")) {
									mSet.invoke(bean, (Integer) null);
								} else {
									mSet.invoke(bean, Integer.parseInt(value));
								}
		
							} else if (type.equals("class java.lang.Long")) {
								mSet = c.getMethod("set"+ toUpperCaseFirstOne(key), Long.class);
								if (value.equals("") || value.equals("null")) {
									mSet.invoke(bean, (Long) null);
								} else {
									mSet.invoke(bean, Long.parseLong(value));
								}
		
							} else if (type.equals("class java.lang.Double")) {
								mSet = c.getMethod("set"+ toUpperCaseFirstOne(key), Double.class);
								if (value.equals("") || value.equals("null")) {
									mSet.invoke(bean, (Double) null);
								} else {
									mSet.invoke(bean, Double.parseDouble(value));
								}
		
							} else if (type.equals("class java.util.Date")) {
								mSet = c.getMethod("set"+ toUpperCaseFirstOne(key), Date.class);
								Date date = null;
								if (!"".equals(value) && !"null".equals(value)) {
									date = new Date(Long.parseLong(value));
								}
								mSet.invoke(bean, date);
							} else if (type.equals("class java.lang.Boolean")) {
								mSet = c.getMethod("set"+ toUpperCaseFirstOne(key), Boolean.class);
								// The text "null" or "" becomes false here, since only "true" in
								// any letter case gives true.
								mSet.invoke(bean, Boolean.valueOf(value));
							}
						} catch (NoSuchMethodException e) {
							Log.d(JsonUtilLogTag, "没有与该属性对应的set方法!");
						} catch (NoSuchFieldException e) {
							Log.d(JsonUtilLogTag, "没有与该属性对应私有属性!");
						}
					}
					// The bean is added even if some of its keys were skipped.
					list.add(bean);
				}
			}
		} catch (Exception e) {
			// A bad number or a non-object element ends the conversion, and the list keeps only
			// the earlier beans.
			Log.e(JsonUtilLogTag, "json parse error!");
			e.printStackTrace();
		}
		
		return list;
	}

	/**
	 * 改变第一个字符的大小写
	 * @return
	 */
	public static String toUpperCaseFirstOne(String s){
	    // s must not be empty, or charAt(0) throws. "userName" becomes "UserName", so the setter
	    // looked up is setUserName, and a name that already starts uppercase is returned
	    // unchanged.
	    if(Character.isUpperCase(s.charAt(0)))
	        return s;
	    else
	        return (new StringBuilder()).append(Character.toUpperCase(s.charAt(0))).append(s.substring(1)).toString();
	}	
}
