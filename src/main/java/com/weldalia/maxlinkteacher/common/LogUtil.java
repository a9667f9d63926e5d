package com.weldalia.maxlinkteacher.common;

/**
 * 生成log tag相关的工具类。
 */
public class LogUtil {

	/**
	 * 给app级别的log tag一个统一的前缀。
	 * @return
	 */
	public static String makeAppLogTag(Class cls) {
		// Example: JsonUtil.class yields the tag "maxlink_teahcer_JsonUtil".
		return "maxlink_teahcer_" + cls.getSimpleName();
	}
	
}
