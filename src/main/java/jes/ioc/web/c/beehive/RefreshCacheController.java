/*
 * Provides the cache-refresh page and a refresh that spreads across the cluster. The node that
 * receives the request clears its own caches, then calls the beehiveRefreshCache.html endpoint on
 * each other running node. It gathers the nodes whose reply was not the success text.
 */
package jes.ioc.web.c.beehive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jes.ioc.s.beehive.ReportService;
import jes.pub.entity.ClusterNode;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.pub.runtime.dao.SystemConfigDAO;
import jes.subsystem.dao.ClusterRegMapper;
import jes.subsystem.s.ClusterService;
import jes.utils.TextTemplateUtil;
import jes.utils.UrlHelper;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class RefreshCacheController {
    private static final Logger logger = Logger.getLogger(RefreshCacheController.class);
    
    @Autowired
    private ReportService reportService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private SystemConfigDAO systemConfigDAO;
    /**
     * The same text is what beehiveRefreshCache returns and what remote replies are compared
     * against, so a node counts as refreshed only on an exact match.
     */
    private String SUCCESS="刷新成功";
    @Autowired
    private ClusterRegMapper clusterRegMapper;
    
    @RequestMapping(value = "refreshCache.do", params = "f=*.R0113")
    public String refreshCache(ModelMap model, @RequestParam("ssId") String ssId){
        Map<String, String> hm=new HashMap<String, String>();
        hm.put("ssId", ssId);
        model.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/refreshCache.js", hm));
        return "nojsp";
    }
    
    @ResponseBody
    @RequestMapping(value = "refreshCashe.ajax", params = "f=*.R0113")
    public String refreshBanksCashe(@RequestParam("types") List<String> types ,HttpServletRequest request,
            @RequestParam(value="ssId", required=false, defaultValue="") String ssId){
        beehiveRefreshCache();
        StringBuffer errorInfo = new StringBuffer();
        List<ClusterNode> clusterNodes = clusterRegMapper.getAll();
        ClusterNode me = clusterService.whoAmI();
        for(ClusterNode clusterNode : clusterNodes){
            if(clusterNode.getInnerIp() != null && "RUNNING".equals(clusterNode.getStatus()) && !clusterService.isMe(me, clusterNode)){
                String path = request.getScheme()+"://" + clusterNode.getInnerIp() + ":" + clusterNode.getPort() + clusterNode.getWebAppName() + "/beehiveRefreshCache.html";
                // 通知其他运行中的节点刷新缓存
                if(!SUCCESS.equals(UrlHelper.getUrlContent(path))){
                    // Each failed node adds a line of the form serverName[innerIp]. An empty
                    // buffer means every contacted node replied with the success text, or none was
                    // contacted.
                    errorInfo.append(clusterNode.getServerName()).append("[").append(clusterNode.getInnerIp()).append("]").append("\n");
                    logger.error(clusterNode.getServerName() + "[" + clusterNode.getInnerIp() + "]"+"没有刷新成功!", null);
                }
            }
        }
        if(errorInfo.length() == 0)
            return SUCCESS;
        return errorInfo.toString();
    }

    @RequestMapping("beehiveRefreshCache.html")
    @ResponseBody
    public String beehiveRefreshCache(){
        bhfreshCashe();
        return SUCCESS;
    }
    
    /**
     * Clears the INST_AUTHORITY attributes of the current login, the report cache and Login's
     * cache, then reloads the system configuration.
     */
    private void bhfreshCashe(){
        //清除权限
        LoginManager.getLogin().clearAttributes("INST_AUTHORITY");
        reportService.clearRaportCache();
        Login.clearBCache();
        systemConfigDAO.initJesConfig();
    }
    
    

}
