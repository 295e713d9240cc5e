/*
 * Serves a page and endpoints for keeping Word templates as database blobs per subsystem id, and
 * for filling those templates into reports. Templates are created, updated, deleted and listed
 * through WordTemplateMapper. Downloads and generated reports read the blob back, parse it with
 * POI as an XWPFDocument and stream the result. Before each fill or check,
 * Engine.getContextInstance is called with the template's base report, data date and institution,
 * and only then do the Poi4WordUtil steps run on the document. One template id yields a single
 * Word response; several are packed into a zip whose encoding is set to GBK.
 */
package jes.ioc.web.c.beehive;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.WordTemplate;
import jes.beehive.entity.WordTemplateKey;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.Engine;
import jes.beehive.mvel.function.ExpressEngine;
import jes.beehive.tools.FrequenceModel;
import jes.beehive.tools.Poi4WordUtil;
import jes.ioc.dao.beehive.WordTemplateMapper;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.DictionaryService;
import jes.tools.zip.output.ZipEntry;
import jes.tools.zip.output.ZipOutputStream;
import jes.utils.DateUtil;
import jes.utils.InputStreamUtil;
import jes.utils.ListUtil;
import jes.utils.MapUtil;
import jes.utils.ServletUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class QuickWordReportController {
    private static final Logger logger = Logger.getLogger(QuickWordReportController.class);
    @Autowired
    private WordTemplateMapper templateMapper;
    @Autowired
    private DictionaryService dictionaryService;
    /**
     * Subsystem ids in this list take the other branch in both the page and the template lookup.
     * The page gets the fixed marker string instead of a frequency list, and templates are fetched
     * by ssId directly rather than through the beehive query.
     */
    private List<String> notbeehiveSystems = ListUtil.makeList("QC0201");
    /**
     * Merges the class-path script template with the subsystem id, its frequency list (or the
     * marker string) and the expression engine's function list as JSON. The merged text goes under
     * "content" for the nojspDownload view.
     */
    @RequestMapping(value = "quickWordReportPage.do", params = "f=*.R0115")
    public String quickWordReportPage(ModelMap modelMap, @RequestParam("ssId") String ssId) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("ssId", ssId);
        if(notbeehiveSystems.contains(ssId))
            m.put("freqList", "notbeehiveSystems");
        else
            m.put("freqList", FrequenceModel.getFreqs(ssId));
        m.put("functions", StringUtil.jsonFromObject(ExpressEngine.getFunctionList()));
        modelMap.put("content", TextTemplateUtil.mergingByClassPath("vm/beehive/quickWordReport.js", m));
        return "nojspDownload";
    }
    
    /**
     * Returns the template list as the response body; which mapper query runs depends only on
     * whether ssId is in notbeehiveSystems.
     */
    @ResponseBody
    @RequestMapping(value = "getWordTmplates.ajax", params = "f=*.R0115")
    public List<WordTemplate> getWordTmplatesBySsId(@RequestParam("ssId") String ssId){
        //混合报表中的word模板是通过ssId直接获取得到
        if(notbeehiveSystems.contains(ssId))
            return templateMapper.getWordTmplatesBySsId(ssId);
        //蜂巢报表中的word模板
        else
            return templateMapper.getWordTmplatesByBeehiveSsId(ssId);
    }
    
    /**
     * Creates or updates template metadata depending on isInsert. Insert refuses an existing key,
     * then takes the name and bytes from the upload and stamps the modify time and creator. Update
     * stamps only the modify time and never reads the upload, so the blob is not set on the
     * object. Only a count of exactly 1 counts as success, and every outcome, exceptions included,
     * comes back as EasyResult4FormSubmit JSON.
     */
    @ResponseBody
    @RequestMapping(value = "saveWordTmplate.do", params = "f=*.R0115")
    public String saveWordTmplate(WordTemplate wt, @RequestParam("template_file") MultipartFile file,@RequestParam("isInsert") Boolean isInsert) {
        try {
            if(isInsert){
                // A non-empty lookup result for the same key means the template already exists,
                // and the insert stops before the upload is read.
                if(!StringUtil.isEmpty(templateMapper.selectByPrimaryKey(wt)))
                    return  new EasyResult4FormSubmit(false, "该word模板已经存在").toJson();
                wt.setTemplateName(file.getOriginalFilename());
                wt.setTemplateBlob(InputStreamUtil.inputStreamTOByte(file.getInputStream()));
                wt.setLastModifyDate(DateUtil.getNowTime());
                wt.setCreateUser(LoginManager.getUserId());
                int reslut = templateMapper.insertSelective(wt);
                if(reslut == 1)
                    return new EasyResult4FormSubmit(true, "该word模板保存成功").toJson();
                return new EasyResult4FormSubmit(false, "该word模板保存失败").toJson();
            }
            else{
                wt.setLastModifyDate(DateUtil.getNowTime());
                int reslut = templateMapper.updateByPrimaryKeySelective(wt);
                if(reslut == 1)
                    return new EasyResult4FormSubmit(true, "该word模板修改成功").toJson();
                return new EasyResult4FormSubmit(false, "该word模板修改失败").toJson();
            }
        } catch (Exception e) {
            logger.error("word模板保存出现异常", e);
            return new EasyResult4FormSubmit(false, "word模板保存出现异常,请查看日志信息").toJson();
        }
    }
    
    /**
     * Replaces the stored file along with the other columns. The upload is read in full into the
     * blob and the modify time is reset before updateByPrimaryKeyWithBLOBs runs; a count other
     * than 1, such as 0 for an unknown key, is reported as failure.
     */
    @ResponseBody
    @RequestMapping(value = "updateWordTmplateWithBLOBs.do", params = "f=*.R0115")
    public String updateWordTmplateWithBLOBs(WordTemplate wt, @RequestParam("template_file") MultipartFile file) {
        try {
            wt.setLastModifyDate(DateUtil.getNowTime());
            wt.setTemplateBlob(InputStreamUtil.inputStreamTOByte(file.getInputStream()));
            int reslut = templateMapper.updateByPrimaryKeyWithBLOBs(wt);
            if(reslut == 1)
                return new EasyResult4FormSubmit(true, "该word模板修改成功").toJson();
            return new EasyResult4FormSubmit(false, "该word模板修改失败").toJson();
        } catch (Exception e) {
            logger.error("word模板保存出现异常", e);
            return new EasyResult4FormSubmit(false, "word模板保存出现异常,请查看日志信息").toJson();
        }
    }
    
    /**
     * Returns plain text rather than JSON; a count of 0, meaning no row matched the key, is
     * reported as a failed deletion.
     */
    @ResponseBody
    @RequestMapping(value = "deleteWordTmplate.ajax", params = "f=*.R0115")
    public String deleteWordTmplate(WordTemplateKey key) {
        try {
            int reslut = templateMapper.deleteByPrimaryKey(key);
            if(reslut == 1)
                return "该word模板删除成功";
            return "该word模板删除失败";
        } catch (Exception e) {
            logger.error("该word模板删除出现异常", e);
            return "word模板删除出现异常,请查看日志信息";
        }
    }
    
    /**
     * Streams the stored template files unchanged. The response is written directly and null is
     * returned, so no view is rendered. Only when an exception reaches the outer catch does the
     * method return the download error page from ServletUtil.result4Download.
     */
    @RequestMapping(value = "downloadWordFile.ajax", params = "f=*.R0115")
    public String downloadWordFile(ModelMap model, HttpServletRequest request, HttpServletResponse response, @RequestParam("ssId") String ssId, @RequestParam("templateIds") List<String> templateIds) {
        ZipOutputStream zo = null;
        try {
            // A single id sends the raw blob with the Word content type under the template's own
            // file name; no zip is created, so zo stays null in the finally block.
            if(templateIds.size() ==1){
                WordTemplate wordTemplate = templateMapper.selectByPrimaryKey(new WordTemplateKey(templateIds.get(0), ssId));
                response.setContentType( "application/msword" );
                ServletUtil.setExportName(request, response, wordTemplate.getTemplateName());
                response.getOutputStream().write(wordTemplate.getTemplateBlob());
            }
            else{
                zo = new ZipOutputStream(response.getOutputStream());
                zo.setEncoding("GBK");
                response.setContentType( "application/bin" );
                ServletUtil.setExportName(request, response, "word模板.zip");
                // Each template becomes one zip entry named after its file name. An IOException on
                // one entry is logged and the loop moves on, so the archive can hold fewer entries
                // than were requested. Other exceptions, such as a lookup that finds no row, leave
                // the loop and go to the outer catch.
                for(String t : templateIds){
                    try{
                        WordTemplate wordTemplate = templateMapper.selectByPrimaryKey(new WordTemplateKey(t, ssId));
                        ZipEntry zipEntry = new ZipEntry(wordTemplate.getTemplateName());
                        zo.putNextEntry(zipEntry);
                        zo.write(wordTemplate.getTemplateBlob());
                    } catch (IOException e) {
                        logger.warn("downloadWordFile", e);
                    }
                }
            }
            return null;
        } catch (Exception e) {
            logger.error("导出word模板异常!", e);
            return ServletUtil.result4Download(model, "导出word模板异常,请查看日志信息");
        } finally {
            // The zip is flushed and closed first so the archive is finished before the response
            // buffer is flushed. Errors here are only logged, because part of the response may
            // already have been sent.
            try {
                // 清空文件缓冲区。确保所有数据全部发送到客户端。
                if(zo != null){
                    zo.flush();
                    zo.close();
                }
                response.flushBuffer();
                
            } catch (Exception e) {
                logger.warn(e);
            }
        }
    }
    
    /**
     * Checks the formulas in each template without producing output. Templates are handled in the
     * given order, and the first one with an empty blob stops the check with success=false and its
     * name under resultInfo, discarding anything already collected. Otherwise success=true, with
     * "message" holding the paragraph results followed by the table results for each template in
     * turn.
     */
    @ResponseBody
    @RequestMapping(value = "checkQuickWordFormulas.ajax", params = "f=*.R0115")
    public Object checkQuickWordFormulas(@RequestParam("instId") String instId, @RequestParam("dataDate") String dataDate, @RequestParam("ssId") String ssId, @RequestParam("templateIds") List<String> templateIds) {
        try{
            List<Map<String, Object>> erroInfo = new LinkedList<Map<String, Object>>();
            for(String t : templateIds){
                WordTemplate wordTemplate = templateMapper.selectByPrimaryKey(new WordTemplateKey(t, ssId));
                if(StringUtil.isEmpty(wordTemplate.getTemplateBlob())){
                    return MapUtil.mapAnything("success", false, "resultInfo",wordTemplate.getTemplateName()+"模板为空，不能下载");
                }
                XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(wordTemplate.getTemplateBlob()));
                // Called once per template, before the checks, with that template's base report;
                // the returned value is not kept.
                Engine.getContextInstance(new TaskContext(), wordTemplate.getBaseReport(), dataDate, instId);
                List<Map<String, Object>> paras = Poi4WordUtil.checkInPara(doc, t);
                List<Map<String, Object>> tables = Poi4WordUtil.checkInTable(doc, t);
                erroInfo.addAll(paras);
                erroInfo.addAll(tables);
            }
            return MapUtil.mapAnything("success", true, "message",erroInfo);
        }
        catch(Exception e){
            logger.error("检验word模板异常!", e);
            return MapUtil.mapAnything("success", false, "resultInfo","校验word模板中的公式出现异常,请查看日志信息");
        }
    }
    
    /**
     * Fills templates with data for one institution and date and streams the result. It uses the
     * same single-file versus zip split as downloadWordFile, but each template is parsed, filled
     * first in paragraphs and then in tables, and written from the XWPFDocument instead of the raw
     * blob.
     */
    @RequestMapping(value = "generateQuickWordReport.do", params = "f=*.R0115")
    public String generateQuickWordReport(ModelMap model, HttpServletRequest request, HttpServletResponse response,  @RequestParam("instId") String instId,     
                                          @RequestParam("dataDate") String dataDate, @RequestParam("ssId") String ssId, @RequestParam("templateIds") List<String> templateIds) {
         ZipOutputStream zo = null;
         try{
             if(templateIds.size() ==1){
                 WordTemplate wordTemplate = templateMapper.selectByPrimaryKey(new WordTemplateKey(templateIds.get(0), ssId));
                 XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(wordTemplate.getTemplateBlob()));
                 Engine.getContextInstance(new TaskContext(), wordTemplate.getBaseReport(), dataDate, instId);
                 Poi4WordUtil.replaceInPara(doc);
                 Poi4WordUtil.replaceInTable(doc);
                 response.setContentType( "application/msword" );
                 ServletUtil.setExportName(request, response, wordTemplate.getTemplateName());
                 doc.write(response.getOutputStream());
             }
             else{
                 response.setContentType( "application/bin" );
                 ServletUtil.setExportName(request, response, "word模板.zip");
                 zo = new ZipOutputStream(response.getOutputStream());
                 // The encoding is set once, before the first entry is put into the archive.
                 zo.setEncoding("GBK");
                 for(String t : templateIds){
                     try{
                         WordTemplate wordTemplate = templateMapper.selectByPrimaryKey(new WordTemplateKey(t, ssId));
                         // The entry is opened after the template is parsed and filled. An IOException
                         // while writing leaves the entry in the archive holding whatever was written
                         // so far.
                         XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(wordTemplate.getTemplateBlob()));
                         Engine.getContextInstance(new TaskContext(), wordTemplate.getBaseReport(), dataDate, instId);
                         Poi4WordUtil.replaceInPara(doc);
                         Poi4WordUtil.replaceInTable(doc);
                         ZipEntry zipEntry = new ZipEntry(wordTemplate.getTemplateName());
                         zo.putNextEntry(zipEntry);
                         doc.write(zo);
                     } catch (IOException e) {
                         logger.warn("downloadWordFile", e);
                     }
                 }
             }
             // This flush runs only on the normal path; in the zip case the finally block then
             // flushes and closes zo.
             response.flushBuffer();
             return null;
         } catch (Exception e) {
             logger.error("导出word模板异常!", e);
             return ServletUtil.result4Download(model, "导出word模板异常,请查看日志信息");
         } finally {
             try {
                 // 清空文件缓冲区。确保所有数据全部发送到客户端。
                 if(zo != null){
                     zo.flush();
                     zo.close();
                 }
             } catch (Exception e) {
                 logger.warn(e);
             }
         }
    }
    
    /**
     * Evaluates one formula against a stored template's base report. The template is looked up by
     * the key fields bound from the request, and an empty result is reported as no longer
     * existing. The formula's value is returned as text in the result message, and on failure the
     * exception's toString is appended to the message.
     */
    @ResponseBody
    @RequestMapping(value = "formulaCheck.ajax", params = "f=*.R0115")
    public EasyResult4FormSubmit formulaCheck(WordTemplate wt, @RequestParam("formulaDesc") String formulaDesc,      
                                      @RequestParam("instId") String instId, @RequestParam("dataDate") String dataDate, @RequestParam("ssId") String ssId) {
         try{
             WordTemplate wordTemplate = templateMapper.selectByPrimaryKey(wt);
             if(StringUtil.isEmpty(wordTemplate))
                 return new EasyResult4FormSubmit(false, "该word模板已经不存在");
             Engine.getContextInstance(new TaskContext(), wordTemplate.getBaseReport(), dataDate, instId);
             String r = ExpressEngine.calc(formulaDesc).toString();
             return new EasyResult4FormSubmit(true, r);
         }
         catch(Exception e){
             logger.error("公式验证出现异常", e);
             return new EasyResult4FormSubmit(false, "公式验证出现异常:"+e);
         }
    }
    
    /**
     * Standalone run that reads a .docx from a local path, fills its paragraphs and then its
     * tables with Poi4WordUtil, and writes the result to a second path. Engine.getContextInstance
     * is not called first.
     */
    public static void main(String[] args) {

        InputStream is = null;
        OutputStream os = null;

        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("reportDate", "2014-02-28");
            params.put("rrrrr", "100.00");
            params.put("bananaAmt", "200.00");
            params.put("totalAmt", "300.00");

            is = new FileInputStream("D:\\new.docx");
            os = new FileOutputStream("D:\\new22.docx");
            XWPFDocument doc = new XWPFDocument(is);
            Poi4WordUtil.replaceInPara(doc);
            Poi4WordUtil.replaceInTable(doc);
            doc.write(os);
            os.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            } catch (IOException e) {
            }
        }
    }

}
