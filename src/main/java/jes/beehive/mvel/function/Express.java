package jes.beehive.mvel.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <pre>
 * 表达式函数标记
 * 
 * 本标记用在MVEL表达式引擎中， 为了便于管理和统一化的内部快速表达式函数，我们采用注解的方式声明。
 * 
 * 要确保所有的字段或方法都是必填，这样可以避免大部分因缺少信息而出现的bug。
 * </pre>
 */
@Target({ ElementType.METHOD, ElementType.FIELD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Express {

	/**
	 * 函数类型
	 */
	String type();
	
	/**
	 * 函数名称
	 */
	String name();
	
	/**
	 * 函数说明
	 */
	String description();
	
	/**
	 * 函数使用方法
	 */
	String usage();
	
}
