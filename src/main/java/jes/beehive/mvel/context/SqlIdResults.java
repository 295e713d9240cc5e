/*
 * Keeps the SqlIdResult entries of one expression in a list addressed by position, together with
 * one value map for the whole expression.
 */
package jes.beehive.mvel.context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 一条表达式所有的sqlId字段
 */
public class SqlIdResults implements Serializable {

    private static final long serialVersionUID = -4640359766517759165L;

    private Map<String, Object> value;

    private List<SqlIdResult> sqlIdList;

    public SqlIdResults() {
        sqlIdList = new ArrayList<SqlIdResult>();
    }

    /**
     * Throws IndexOutOfBoundsException for an index at or past the list size.
     */
    public SqlIdResult get(int index) {
        return sqlIdList.get(index);
    }

    /**
     * Returns the existing entry when index is within the list without checking its sqlId;
     * otherwise a new entry is appended at the end, not at index, e.g. index 3 on an empty list
     * adds the new entry at position 0.
     */
    public SqlIdResult getIfNullAndCreate(int index, String sqlId) {
        SqlIdResult sqlIdResult;
        if (index < sqlIdList.size()) {
            sqlIdResult = sqlIdList.get(index);
        } else {
            sqlIdResult = new SqlIdResult(sqlId);
            sqlIdList.add(sqlIdResult);
        }
        return sqlIdResult;
    }

    public Map<String, Object> getValue() {
        return this.value;
    }

    public void setValue(Map<String, Object> value) {
        this.value = value;
    }

    public List<SqlIdResult> getSqlIdResultList() {
        return sqlIdList;
    }
}
