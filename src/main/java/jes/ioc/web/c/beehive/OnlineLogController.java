/*
 * Returns the current user's online log lines for a thread as one HTML-encoded text block, plus
 * the log time of the last line returned. If no logTime is sent, or winType is "auto" or "hand",
 * the service returns the full list. Otherwise it returns the lines selected by that logTime.
 */
package jes.ioc.web.c.beehive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jes.pub.entity.OnlineLog;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.OnlineLogService;
import jes.utils.HtmlEncoder;
import jes.utils.StringUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class OnlineLogController {
	
	@Autowired
	private OnlineLogService onlineLogService;
	
	@RequestMapping(value="refreshOnlineLog.ajax", params={"f=*.R0101.onlineLog"})
	@ResponseBody
	public HashMap<String,String> refreshOnlineLog(@RequestParam("winType") String winType,
			@RequestParam("logTime") String logTime,
			@RequestParam("threadId") String threadId,
			@RequestParam("ssId") String ssId){
		OnlineLog on = new OnlineLog();
		on.setThreadId(threadId);
		on.setUserId(LoginManager.getUserId());
		List<OnlineLog> onlinLog = new ArrayList<OnlineLog>();
		HashMap<String,String> result = new HashMap<String,String>();
		StringBuffer sb = new StringBuffer();
		// Both window types discard the sent logTime, so they always reload the full list.
		if("auto".equals(winType)||"hand".equals(winType)){
			logTime="";
		}
		if(StringUtil.isEmpty(logTime)){
			onlinLog = onlineLogService.getonlineLogList(on);
		}else{
			on.setLogTime(logTime);
			result.remove("logTime");
			// Echoes the requested logTime when no rows come back; any row overwrites it.
			result.put("logTime", logTime);
			onlinLog = onlineLogService.getonlineLogListByLogTime(on);
		}
		if(onlinLog!=null&&onlinLog.size()>0){
			for(int i=0;i<onlinLog.size();i++){
				result.remove("logTime");
				// After the loop, logTime holds the last row's time, which the client can send
				// back on its next call.
				result.put("logTime", onlinLog.get(i).getLogTime());
				sb.append(onlinLog.get(i).getLogTime()).append(":  ").append(onlinLog.get(i).getLogInfo()).append("\n");
			}
		}
		// Lines have the form "time:  info" ending in a newline, and are encoded as one block;
		// with no rows, html is the encoding of "".
		result.put("html", HtmlEncoder.encode(sb.toString()));	
		return result;
	}

}
