package jes.pub.ext.spring;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/**
 * The page shell of the views nojsp, nojspHighcarts, nojspDownload and nojsp4jsDownload: it writes the
 * page script that the handler put in the model (before_content, then content or jsContent), or the HTML
 * fragment it holds as it is.
 */
public class ScriptPageView extends AbstractView {

	public ScriptPageView() {
		setContentType("text/html;charset=UTF-8");
	}

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		StringBuilder body = new StringBuilder();
		for (String key : new String[] { "before_content", "content", "jsContent" }) {
			if (model.get(key) != null) {
				body.append(model.get(key)).append('\n');
			}
		}
		// an HTML fragment (the report grid of reportFill.ajax, loadHtml.ajax, ...) is written as it is
		String page = body.toString().trim().startsWith("<") ? body.toString()
				: "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"></head><body>\n<script>\n" + body
						+ "</script>\n</body></html>\n";
		response.setContentType(getContentType());
		response.getWriter().write(page);
	}
}
