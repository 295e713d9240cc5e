/*
 * Collects, for one SQL id used in an expression, the parameter names in the order they are added
 * and the value map fetched for them; params starts empty and values stays null until setValues.
 */
package jes.beehive.mvel.context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 表达式中一个sqlId的所有字段
 */
public class SqlIdResult implements Serializable {

    private static final long serialVersionUID = -878908539533671643L;

    private String sqlId;
    
    private List<String> params;

    private Map<String, Object> values;

    public SqlIdResult(String sqlId) {
        this.sqlId = sqlId;
        this.params = new ArrayList<String>();
    }

    public void addParam(String param) {
        params.add(param);
    }

    public void setValues(Map<String, Object> values) {
        this.values = values;
    }

    public List<String> getParams() {
        return params;
    }

    public Map<String, Object> getValues() {
        return values;
    }
    
    public String getSqlId(){
        return sqlId;
    }
}
