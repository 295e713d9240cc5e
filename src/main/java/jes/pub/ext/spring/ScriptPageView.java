package jes.pub.ext.spring;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/**
 * The page shell of the views nojsp, nojspHighcarts, nojspDownload and nojsp4jsDownload: it writes the
 * page script that the handler put in the model (before_content, then content or jsContent).
 */
public class ScriptPageView extends AbstractView {

	public ScriptPageView() {
		setContentType("text/html;charset=UTF-8");
	}

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"></head><body>\n<script>\n");
		for (String key : new String[] { "before_content", "content", "jsContent" }) {
			if (model.get(key) != null) {
				page.append(model.get(key)).append('\n');
			}
		}
		page.append("</script>\n</body></html>\n");
		response.setContentType(getContentType());
		response.getWriter().write(page.toString());
	}
}
