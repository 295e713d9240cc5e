/*
 * Compiles and runs MVEL expressions against one shared parser context that holds the registered
 * functions and user-defined variables. The static block calls reInit, which rebuilds that context
 * and registers the JesFunction-annotated methods of Function and of an optional configured class,
 * recording each in functionList. calc compiles an expression the first time it sees it, caches
 * the compiled form keyed by the expression text, and then executes it with the given resolver
 * factory. reInit and getFunctionList lock on the class, while the compiled cache is a concurrent
 * map that reInit leaves as it is.
 */
package jes.beehive.mvel.function;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.engine.BHVariableResolverFactory;
import jes.pub.annotation.JesFunction;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.JesDebugException;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.mvel2.MVEL;
import org.mvel2.MvelContextManager;
import org.mvel2.ParserContext;
import org.mvel2.integration.VariableResolverFactory;

/**
 * 表达式引擎
 */
public class ExpressEngine {

	private static final int MIN_CLASS_NAME_LEGTH = 5;
	
	private static final Logger logger = Logger.getLogger(ExpressEngine.class);

	// 外部函数分组
	private static ParserContext PARSER_CONTEXT = new ParserContext();

	/**
	 * Keyed by the exact expression text; no code here removes entries, so compiled forms outlive
	 * any reInit.
	 */
	private static Map<String, Object> compiledExpress = new ConcurrentHashMap<String, Object>();

	private static final List<ExpressModel> functionList = new ArrayList<ExpressModel>();

	static {
		reInit();
	}

	private ExpressEngine() {
	}

	/**
	 * 重新初始化表达式
	 */
	public static synchronized void reInit() {
		
		// A fresh context replaces the old one, so imports and variables from earlier
		// registrations are dropped before they are registered again.
		PARSER_CONTEXT = new ParserContext();
		functionList.clear();
		// 内置函数
		registClass(Function.class);

		String udfFunctionClassName = JesConfig.getConfigValue("BEEHIVE_UDF_CLASS_NAME", "@N");
		if (StringUtil.isNotBlank(udfFunctionClassName) && udfFunctionClassName.length() > MIN_CLASS_NAME_LEGTH) {
			try {
				// Only ClassNotFoundException is caught here; a JesDebugException thrown by
				// registClass still propagates out of reInit.
				registClass(Class.forName(udfFunctionClassName));
			} catch (ClassNotFoundException e) {
				logger.error("自定义函数加载失败:[" + udfFunctionClassName + "]", e);
			}
		}

		// 自定义变量
		registUdfVariables();
		
	}

	/**
	 * 编译表达式并缓存，编译失败时重新初始化后再编译一次
	 */
	public static void compileExpress(String express) {
		
		Object s = null;
		try {
			s = MVEL.compileExpression(express, PARSER_CONTEXT.getImports());
		}catch(RuntimeException e) {
			logger.warn("MVEL.compileExpression(express, PARSER_CONTEXT.getImports())  failure...", e);
			// On failure the engine is rebuilt under the class lock and the text is compiled once
			// more, this time with the whole context; a second failure propagates and nothing is
			// cached.
			synchronized(ExpressEngine.class) {
				reInit();
				s = MVEL.compileExpression(express, PARSER_CONTEXT);
			}
		}
		compiledExpress.put(express, s);
		
	}

	private static void registMethod(String function, Method method) {
			PARSER_CONTEXT.addImport(function, method);
	}

	/**
	 * 注册类中所有包含注解{@link JesFunction}的方法，可以直接在MVEL中作为方法调用
	 * 
	 * @param glass
	 */
	private static void registClass(Class glass) {
		Method[] methods = glass.getMethods();
		for (int i = 0; i < methods.length; i++) {
			JesFunction express = methods[i].getAnnotation(JesFunction.class);
			if (null != express) {
				// The annotation name becomes the import name that expressions call, so it must
				// equal the Java method name or registration stops with JesDebugException.
				if (!methods[i].getName().equals(express.name())) {
					throw new JesDebugException("function methods name is \""
							+ methods[i].getName() + "\"but JesFunction name is \"" + express.name() + "\"");
				}
				registMethod(express.name(), methods[i]);
				functionList.add(new ExpressModel(express));
			}
		}
	}

	/**
	 * 注册用户自定义变量，便于公共化
	 */
	private static void registUdfVariables() {

		for (String udv : BHVariableResolverFactory.getUdfVariables()) {
			PARSER_CONTEXT.addVariable(udv, Object.class);
		}

	}

	/**
	 * 计算表达式
	 * 
	 * @param express
	 * @return
	 */
	public static Object calc(String express) {
		return calc(express, new BHVariableResolverFactory());
	}

	/**
	 * 计算表达式
	 * 
	 * @param express
	 * @param factory
	 * @return
	 */
	public static Object calc(String express, VariableResolverFactory factory) {

		if (!compiledExpress.containsKey(express)) {

			if (logger.isDebugEnabled()) {
				logger.debug("Beehive Express compile: " + express);
			}
			compileExpress(express);
		}

		if (logger.isDebugEnabled()) {
			CalcContext context = (CalcContext) MvelContextManager.getContext();
			logger.debug("Beehive Express context: " + StringUtil.jsonFromObject(context));
			logger.debug("Beehive Express: " + express);
		}

		Object o = MVEL.executeExpression(compiledExpress.get(express), factory);

		if (logger.isDebugEnabled()) {
			logger.debug("Beehive Express: " + express + " ----> " + StringUtil.jsonFromObject(o));
		}
		return o;

	}

	/**
	 * Returns a copy of the internal list, which reInit clears and refills.
	 */
	public static final List<ExpressModel> getFunctionList() {
		// Copying under the class lock means callers never see the list while reInit is clearing
		// and refilling it.
		synchronized (ExpressEngine.class) {
			return new ArrayList<ExpressModel>(functionList);
		}
	}


}
