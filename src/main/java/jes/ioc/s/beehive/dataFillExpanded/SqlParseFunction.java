/*
 * Runs MVEL expressions that turn SQL templates into literal SQL strings for one bank and date. A
 * static parser context imports every public method of the class, so expressions can call
 * sqlValue(...) and selects(...) by name. execute puts bankIds, bankId and date into an
 * MvelContext, sets it as the current context, then compiles and runs the expression. Both
 * functions read that context to replace the $banks, $bank and $date placeholders, so they depend
 * on a context that execute has set.
 */
package jes.ioc.s.beehive.dataFillExpanded;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import jes.pub.annotation.JesFunction;
import jes.utils.StringUtil;

import org.mvel2.MVEL;
import org.mvel2.MvelContext;
import org.mvel2.MvelContextManager;
import org.mvel2.ParserContext;

public class SqlParseFunction {
	
	private static final ParserContext PARSER_CONTEXT = new ParserContext();
	static{
		// getMethods also returns public methods inherited from Object, and each one is imported
		// under its own name.
		Method[] methods = SqlParseFunction.class.getMethods();
		for (int i = 0; i < methods.length; i++) {
			PARSER_CONTEXT.addImport(methods[i].getName(), methods[i]);
		}
	}
	
	/**
	 * Synchronized, so calls run one at a time. Each call sets the context and then compiles the
	 * expression afresh, with no caching. bankIds and bankId get the same value.
	 */
	public static synchronized Object execute(String express,String bankId,String date){
		MvelContext<String, Object> context = new MvelContext<String, Object>();
		context.putValue("bankIds", bankId);
		context.putValue("bankId", bankId);
		context.putValue("date", date);
		MvelContextManager.setContext(context );
		Object exec = MVEL.compileExpression(express,PARSER_CONTEXT);
		return MVEL.executeExpression(exec);
	}
	
	@JesFunction(type = "init", name = "sqlValue", usingTypes = {
			"init" }, description = "多sql批量取数(...);批量取出:${all}的值", usage = "sqlValue(\"SELECT BANK_ID,VALUE FROM xxx WHERE BANK_ID IN ($banks) AND DATA_DATE=$date\",\"SELECT BANK_ID,VALUE FROM xxx WHERE BANK_ID IN ($banks) AND DATA_DATE=$date\",...)")
	public static List<String> sqlValue(String... sqls) {
		List<String> result = new LinkedList<String>();
		for (String sql : sqls) {
			result.add(replaceSql(sql, MvelContextManager.getContext()));
		}
		return result;
	}
	
	@JesFunction(type = "trace", name = "selects", usingTypes = {
			"trace" }, description = "分号分开的SQL-SELECT语句", usage = "")
	public static List<String> selects(String... sqls) {
		List<String> result = new LinkedList<String>();
		for (String sql : sqls) {
			result.add(replaceSql(sql, MvelContextManager.getContext()));
		}
		return result;
	}
	
	/**
	 * $banks must be replaced before $bank, or its "$bank" prefix would match first and leave a
	 * stray "s". Each value becomes a single literal, e.g. bankIds "001,002" gives IN ('001,002');
	 * a null value becomes 'null'.
	 */
	private  static String replaceSql(String sql,MvelContext<String, Object> context){
		// values are quoted as SQL literals, embedded quotes doubled
		sql = StringUtil.replace(sql, "$banks", "'"+String.valueOf((Object) context.get("bankIds")).replace("'", "''")+"'");
		sql = StringUtil.replace(sql, "$bank", "'"+String.valueOf((Object) context.get("bankId")).replace("'", "''")+"'");
		sql = StringUtil.replace(sql, "$date", "'"+String.valueOf((Object) context.get("date")).replace("'", "''")+"'");
		return sql;
	}

}
