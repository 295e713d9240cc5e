package jes.utils;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import jes.pub.runtime.DBType;

import org.junit.Test;

public class JdbcUtilTest {

	@Test
	public void conditionsAreBoundInPlaceOfPlaceholder() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("f.t.ssId:eq", "S1");
		params.put("f.tt.TASK_FREQUENCE:in", "'RHQ','RHM'");
		params.put("n.t.AMT:gt", "10");
		params.put("f.t.NAME:like", "");
		params.put("start", "0");
		String sql = JdbcUtil.makeSqlCondition(params, "select * from t where (1=1) ${condition} order by 1");
		assertEquals("select * from t where (1=1)  and t.ss_Id = #{_cond0} and tt.TASK_FREQUENCE in (#{_cond1},#{_cond2})"
				+ " and t.AMT > CAST(#{_cond3} AS DECIMAL(38,10)) order by 1", sql);
		assertEquals("RHQ", params.get("_cond1"));
		assertEquals("10", params.get("_cond3"));
	}

	@Test
	public void conditionWithoutWhereIsAppendedAfterWhere() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("f.a.ID:le", "x' or '1'='1");
		assertEquals("select * from a where a.ID <= #{_cond0}", JdbcUtil.makeSqlCondition(params, "select * from a", false));
		assertEquals("x' or '1'='1", params.get("_cond0"));
	}

	@Test
	public void noConditionLeavesSqlWithoutPlaceholder() {
		assertEquals("select 1 from t where (1=1) ",
				JdbcUtil.makeSqlCondition(new LinkedHashMap<String, String>(), "select 1 from t where (1=1) ${condition}"));
	}

	@Test
	public void mysqlPagingUsesLimit() {
		assertEquals("select * from t limit 20,10", JdbcUtil.getPagingSQL(DBType.mysql, "select * from t", 20, 10));
	}
}
