package jes.ioc.web.c.beehive;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jes.ioc.s.beehive.DetailedDataExportService;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.MessagesSupport;
import jes.subsystem.s.OnlineLogService;
import jes.tools.zip.output.ZipOutputStream;
import jes.utils.DateUtil;
import jes.utils.DownloadUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/****
 * <p>
 * 详细数据导出控制器
 * </p>
 */
@Controller
public class DetailedDataExportController {
	@Autowired
	private OnlineLogService onlineLogService;
	private static final Logger logger = Logger
			.getLogger(DataFillController.class);
	@Autowired
	private DetailedDataExportService detailedDataExportService;

	/**
	 * 报表统计中详细数据导出
	 * 
	 * @param dataDate
	 *            数据日期
	 * @param bankId
	 *            机构号JSON
	 * @param reportIds
	 *            报表名称JSON 集合
	 */
	@ResponseBody
	@RequestMapping(value = "detailedDataExport.do", params = "f=*.R0103")
	public void detailedDataExport(ModelMap model, HttpServletResponse response,
			@RequestParam("ssId") String ssId,
			@RequestParam("reportIds") String reportIds,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("bankId") String bankId,
			@RequestParam("threadId") String threadId) {
		// A copy of the login for threadId is installed for this thread. Service calls and the log
		// entries below then run under that login.
		Login login = LoginManager.getLogin().getNewInstanceBeforeNewThread(
				threadId);
		String userId = login.getUserId();
		LoginManager.setLogin(login);
		onlineLogService.insertOnlineLog(
				threadId,
				MessagesSupport
						.getMessage("beehive.src.jes.ioc.s.beehive.DetailedDataExportService.kscl",
								null, "开始处理", null), userId);
		// zip文档名称：detailedDataExport+时间+.zip
		String sipFileName = "detailedDataExport" + DateUtil.getToday3() + ".zip";
		// Headers must be set before the output stream is obtained. The file name is
		// "detailedDataExport" followed by getToday3() and ".zip".
		DownloadUtil.makeResponseHeader(response, sipFileName);
		ZipOutputStream zos = null;
		try {
			// 报表JSON解析
			List<String> reportL = StringUtil.listFromjson(reportIds);
			List<String> bankL = StringUtil.listFromjson(bankId);

			zos = new ZipOutputStream(response.getOutputStream());
			// Zip entry names are encoded as GBK.
			zos.setEncoding("GBK");
			// Only the first bank in the JSON list is exported. An empty list throws
			// IndexOutOfBoundsException, which the handler below catches.
			detailedDataExportService.detailedDataExport(reportL, dataDate,
					bankL.get(0), threadId, zos);
			onlineLogService.insertFinishFlag(threadId, userId);
		} catch (Exception e) {
			// A failure before the output stream is opened sends the browser an alert script that
			// closes the window; a later one is only logged. The finish flag is written on both
			// paths so progress tracking for threadId ends.
			response.setContentType("text/html;charset=UTF-8");
			try {
				response.getWriter()
						.println(
								"<script>alert('"
										+ MessagesSupport
												.getMessage(
														"beehive.src.jes.ioc.s.beehive.DetailedDataExportService.scwjsb",
														null, "生成文件失败.失败原因：", null)
										+ e.getMessage()
										+ "');window.close();</script>");
			} catch (Exception e1) {
				logger.error(
						"$ResultSetExtractor<Object>.extractData(ResultSet)", e1);
			}
			onlineLogService.insertOnlineLog(
					threadId,
					MessagesSupport
							.getMessage("beehive.src.jes.ioc.s.beehive.DetailedDataExportService.dcgczcxyc",
									null, "导出过程中出现异常", null)
							+ e, userId);
			onlineLogService.insertFinishFlag(threadId, userId);
		} finally {
			try {
				// Flush and close run on every path where the stream was opened, and errors here are
				// only logged.
				if (zos != null) {
					zos.flush();
					zos.close();
				}
				response.flushBuffer();
			} catch (IOException e) {
				logger.error(
						MessagesSupport
								.getMessage("beehive.src.jes.ioc.s.beehive.DetailedDataExportService.dcgczcxyc",
										null, "导出过程中出现异常", null), e);
			}
		}
	}
}
