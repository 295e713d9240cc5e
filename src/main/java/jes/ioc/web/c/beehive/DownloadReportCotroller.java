/*
 * Spring MVC controller that exports report data as Excel. When exactly one report, date and bank
 * are chosen, one workbook is written straight to the response. Otherwise one task per date,
 * report and bank combination goes to AsynRunner, and each task writes its workbook as an entry of
 * one shared zip stream while holding that stream's lock. The request thread counts the tasks it
 * submits and polls until as many have finished. getPrexInfo builds each entry's name from the
 * type option and a cached bank-name map.
 */
package jes.ioc.web.c.beehive;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.design.Report;
import jes.ioc.s.beehive.ReportService;
import jes.pub.entity.Inst;
import jes.pub.runtime.Login;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.AsynRunner;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.tools.zip.output.ZipEntry;
import jes.tools.zip.output.ZipOutputStream4POI;
import jes.utils.DateUtil;
import jes.utils.Poi4ExcelUtil;
import jes.utils.ServletUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class DownloadReportCotroller {
	 private static final Logger logger = Logger.getLogger(DownloadReportCotroller.class);
	@Autowired
	private ReportService reportService;
	@Autowired
	private InstMapper instMapper;
	@Autowired
	private AsynRunner asynRunner;

	/**
	 * 复合导出
	 */
	@RequestMapping(value = "batchExportReport.do", params = "f=*.R0103")
	public String export3Report(ModelMap model,
			HttpServletRequest request, HttpServletResponse response,
			@RequestParam("ssId") final String ssId,
			@RequestParam("reportIds") List<String> reportIds,
			@RequestParam("dataDates") List<String> dataDates,
			@RequestParam("bankIds") List<String> bankIds,
			@RequestParam(value = "type", required = false, defaultValue = "") final String type) {
		// Set only on the zip path; the finally block flushes and closes it only when it was
		// opened.
		ZipOutputStream4POI zo = null;
		try {
			// All three lists must hold one element each; a single report with two banks, for
			// example, still goes the zip route.
			if (reportIds.size() == 1 && bankIds.size() == 1
					&& dataDates.size() == 1) {
				ServletUtil.setExportName(request, response,
						reportIds.get(0) + "#" + dataDates.get(0) + "#"
								+ bankIds.get(0) + ".xls");
				Report r = reportService.getReportById(reportIds.get(0));
				FrequenceType freqType = FrequenceType.getTypeByString(r
						.getReportFreqence());
				Frequence frequece = Frequence.getInstance(dataDates.get(0),
						freqType);
				String dataDate = frequece.getDataDate();
				Workbook wk = reportService.reportDataToExcel(ssId,
						reportIds.get(0), dataDate, bankIds.get(0));
				wk.write(response.getOutputStream());
			} else {
				ServletUtil.setExportName(request, response,
						DateUtil.getTodayYYYYMMDD() + "报表.zip");
				// The data dates are normalised per task inside each runnable, not here.
				zo = new ZipOutputStream4POI(response.getOutputStream());
				zo.setEncoding("GBK");
				// 同步问题
				final ZipOutputStream4POI temp = zo;
				// 处理并发的文件个数
				final AtomicInteger allCount = new AtomicInteger();
				final AtomicInteger finishCount = new AtomicInteger();
				// One task per combination: 2 dates, 3 reports and 1 bank give 6 tasks and 6 zip
				// entries at most.
				for (final String dataDateT : dataDates) {
					for (final String reportId : reportIds) {
						for (final String bankId : bankIds) {
							asynRunner.run(new Runnable() {
								@Override
								public void run() {
									try {
									Report r = reportService
											.getReportById(reportId);

									FrequenceType freqType = FrequenceType
											.getTypeByString(r
													.getReportFreqence());
									Frequence frequece = Frequence
											.getInstance(dataDateT, freqType);
									String dataDate = frequece.getDataDate();
									// Stays null when the export throws; the failure is logged and
									// no entry is written for that combination.
									Workbook wk = null;
									try {
										wk = reportService.reportDataToExcel(ssId,
												reportId, dataDate, bankId);
									} catch (Exception e) {
										logger.info(String.format("--------数据日期:%s,机构号：%s,报表：%s下载异常-------------", dataDate,bankId,reportId),e);
									}
									// Tasks share one stream, so entry header and workbook bytes
									// must be written under the lock to keep entries from
									// interleaving.
									synchronized (temp) {
										try {
											if (wk != null) {
												temp.putNextEntry(new ZipEntry(getPrexInfo(type,
														reportId, dataDate, bankId) + "."+Poi4ExcelUtil.getWorkbookFileType(wk)));
												wk.write(temp);
											}
										} catch (IOException e) {
											logger.warn("zip写错误",e);
										}finally{
											try {
												if(temp!=null)
												temp.close();
											} catch (IOException e) {}
										}
									}
									} finally {
									// Counted in finally so a throwing task cannot leave the wait
									// loop below spinning.
									finishCount.addAndGet(1);
									}
								}
							});
							allCount.addAndGet(1);
						}
					}
				}
				// Polls every 100 ms; this only starts after every task has been submitted and
				// allCount is final.
				while (allCount.intValue() != finishCount.intValue()) {
					Thread.sleep(100);
				}
			}
		} catch (Exception e) {
			logger.error("导出报表失败!", e);
			// Any failure on either path gives the download-result page with a fixed message
			// instead of the file.
			return ServletUtil.result4Download(model, "生成文件失败,请查看日志信息");
		}finally{
			try {
				if(zo!=null){
					try {
						zo.flush();
						zo.close();
					} catch (Exception e1) {}
					// closeStream runs even when flush or close threw, since those errors are
					// swallowed just above.
					zo.closeStream();	
				}
				response.flushBuffer();
			} catch (Exception e) {
				logger.warn(e);
			}
		}
		// Null means the file was already written to the response.
		return null;
	}

	/**
	 * 获取前缀
	 */
	private String getPrexInfo(String type, String reportId, String dataDate,
			String bankId) {
		Map<String, Inst> bankMap = Login.getCachedBank(instMapper);
		String str = "";
		// Picks an optional folder-like prefix. With reportId R1, date D, bank B named N: type
		// "bank" gives "B/R1#D#B#N", an empty type gives "R1#D#B#N", and an unrecognised non-empty
		// type gives "/R1#D#B#N".
		if (type.equals("date")) {
			str = dataDate;
		} else if (type.equals("bank")) {
			str = bankId;
		} else if (type.equals("report")) {
			str = reportId;
		} else if (type.equals("bankCN")) {
			str = bankMap.get(bankId).getInstName();
		}
		return str
				+ (StringUtil.isEmpty(type) ? "" : "/")
				+ (reportId + "#" + dataDate + "#" + bankId + "#" + bankMap
						.get(bankId).getInstName());
	}

}
