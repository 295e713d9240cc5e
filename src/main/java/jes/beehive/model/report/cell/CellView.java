/*
 * A fluent holder for what the page needs to render a cell: the text, class id, style, the script
 * function id and its parameters. Callers start from build() and chain the setters, which each
 * return the same instance.
 */
package jes.beehive.model.report.cell;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于单元格转换需要样式js切换的公共类
 *
 */
public class CellView {
	// 当不用样式时，可用来传递坐标值及转化中文坐标值
	private String text;
	private String clsId;
	private String style;
	// 传递的js
	private String funcId;
	/**
	 * The put call replaces an earlier value for the same key.
	 */
	private Map<String, String> params = new HashMap<>();
	
	public static CellView build() {
		return new CellView();
	}
	
	/**
	 * 存放指标点函数传递的参数
	 * @param key
	 * @param value
	 * @return
	 */
	public CellView putParam(String key, String value) {
		params.put(key, value);
		return this;
	}

	public String getText() {
		return text;
	}

	public CellView setText(String text) {
		this.text = text;
		return this;
	}

	public String getClsId() {
		return clsId;
	}

	public CellView setClsId(String clsId) {
		this.clsId = clsId;
		return this;
	}

	public String getStyle() {
		return style;
	}

	public CellView setStyle(String style) {
		this.style = style;
		return this;
	}

	public String getFuncId() {
		return funcId;
	}

	public CellView setFuncId(String funcId) {
		this.funcId = funcId;
		return this;
	}

	public Map<String, String> getParams() {
		return params;
	}

	/**
	 * Replaces the map reference, so later putParam calls write into the caller's map.
	 */
	public CellView setParams(Map<String, String> params) {
		this.params = params;
		return this;
	}

}
