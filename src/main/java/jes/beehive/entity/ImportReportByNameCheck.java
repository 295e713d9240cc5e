/*
 * Matches an imported file to one report entry out of a small pool and hands out that entry's
 * report id once. Three lists hold excelRepId, report name and report id side by side, so index i
 * in each describes the same entry. The constructor seeds one entry, addCheckMsg appends more, and
 * removeByIndex drops an entry from all three lists at once. getAndRemoveReportId(excelRepId,
 * fileName) finds the entry by exact excelRepId or, failing that, by the report name that
 * getMostSimilar scores closest to the file name, then removes it and returns its id. On failure
 * the get methods return "" and leave the reason in lastCheckMsg for the caller to read.
 */
package jes.beehive.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jes.pub.runtime.JesMetaDataDefineException;
import jes.subsystem.s.MessagesSupport;
import jes.tools.TwoValues;
import jes.utils.ListUtil;
import jes.utils.StringUtil;

import org.springframework.util.Assert;

public class ImportReportByNameCheck {
	
	/**
	 * Length handed to StringUtil.fillString when similar pads each candidate name with spaces.
	 */
	private final static int MAX_FILE_NAME_LENGTH = 1024;
	
	/**
	 * Prefix joined to a short suffix to form each message key looked up through MessagesSupport.
	 */
	private static final String MESSAGE_BASE_KEY = "jes.beehive.entity.ImportReportByNameCheck.";
	
	/**
	 * Name of the report group this object covers; used only as an argument in the lastCheckMsg
	 * texts.
	 */
	private String excelReportName;
	//最后的提示信息 如果获取方法返回""，那么lastCheckMsg里有相关提示
	private String lastCheckMsg;
	//按excelRepId还是reportName匹配，由传入的excelRepId是否非空且存在决定
	private List<String> reportIdList = new ArrayList<String>();
	/**
	 * Report names, kept index-aligned with reportIdList; searched by getMostSimilar when no
	 * usable excelRepId is given.
	 */
	private List<String> reportNameList = new ArrayList<String>();
	/**
	 * excelRepIds, index-aligned with the other two lists; when values repeat, indexOf resolves to
	 * the first occurrence.
	 */
	private List<String> excelRepIdList = new ArrayList<String>();
	
	
	/**
	 * Starts with exactly one entry, so the getOnly methods succeed until addCheckMsg adds a
	 * second entry or a removal empties the lists.
	 */
	public ImportReportByNameCheck(String excelReportName,String excelRepId,String reportName, String reportId) {
		super();
		this.excelReportName = excelReportName;
		this.excelRepIdList.add(excelRepId);
		this.reportNameList.add(reportName);
		this.reportIdList.add(reportId);
	}
	
	public int getReportIdSize(){
		return this.reportIdList.size();
	}
	
	/**
	 * Throws JesMetaDataDefineException unless exactly one entry remains; unlike
	 * getAndRemoveReportId it reads the id without removing it.
	 */
	public String getOnlyReportId(){
		if(getReportIdSize() != 1){
			throw new JesMetaDataDefineException(MessagesSupport.getMessage(MESSAGE_BASE_KEY+"bbidbwy", null,"获取失败，报表Id不是唯一一个",null));
		}
		return this.reportIdList.get(0);
	}
	
	public String getOnlyReportName(){
		if(this.reportNameList.size() != 1){
			throw new JesMetaDataDefineException(MessagesSupport.getMessage(MESSAGE_BASE_KEY+"bbmcbwy", null,"获取失败，报表名称不是唯一一个",null));
		}
		return this.reportNameList.get(0);
	}
	
	public String getOnlyExcelRepId(){
		if(this.excelRepIdList.size() != 1){
			throw new JesMetaDataDefineException(MessagesSupport.getMessage(MESSAGE_BASE_KEY+"repbwy", null,"获取失败，报表repId不是唯一一个",null));
		}
		return this.excelRepIdList.get(0);
	}
	
	/**
	 * Succeeds only with exactly one entry left: it removes that entry and returns its id. With
	 * zero or several entries it returns "" and stores a message giving the current count; a
	 * success leaves any earlier lastCheckMsg unchanged.
	 */
	public String getAndRemoveReportId(){
		String reportId ="";
		if(reportIdList.size() == 1){
			reportId = getAndRemoveReportId(0);
		}else{
			Object args[] = new Object[]{this.excelReportName,reportIdList.size()};
			lastCheckMsg = MessagesSupport.getMessage(MESSAGE_BASE_KEY+"mcdyidbwy", args, "所选任务对应报表名称：[{0}]现在存在的报表Id数量为：[{1}]不为唯一，不能使用不带参数的获取方法",null);
		}
		return reportId;
	}
	
	/**
	 * Reads the id before removeByIndex, since the removal shifts later entries down and index
	 * would then point at the next one.
	 */
	private String getAndRemoveReportId(int index){
		String reportId = reportIdList.get(index);
		removeByIndex(index);
		return reportId;
	}
	
	/**
	 * Each successful call consumes one entry, so repeated calls hand out each entry at most once;
	 * once the pool is empty every call returns "" with a message.
	 */
	public String getAndRemoveReportId(String excelRepId,String fileName){
		String reportId ="";
		int size = getReportIdSize();
		//如果报表Id已经被匹配完了直接返回"";
		if(size == 0){
			Object args[] = new Object[]{fileName,excelReportName};
			lastCheckMsg = MessagesSupport.getMessage(MESSAGE_BASE_KEY+"wjdymcypp", args, "所选导入的文件[{0}]在所选任务中对应报表名称：[{1}]的reportId已经被匹配去除过",null);
			return reportId;
		}
		//excelRepId非空且存在时按它匹配，否则按文件名匹配最相似的报表名称
		int index = -1;
		// A blank or unknown excelRepId falls through to name matching.
		if(StringUtil.isNotBlank(excelRepId) && excelRepIdList.contains(excelRepId)){
			index = excelRepIdList.indexOf(excelRepId);
		}else{
			// getMostSimilar returns one of the names in reportNameList, and indexOf maps it back
			// to its first position; fileName must be non-null because getMostSimilar asserts it.
			index = reportNameList.indexOf(getMostSimilar(fileName, reportNameList));
		}
		if( index != -1 ){
			return getAndRemoveReportId(index);
		}else{
			Object args[] = new Object[]{fileName,excelReportName,getReportIdSize()};
			lastCheckMsg = MessagesSupport.getMessage(MESSAGE_BASE_KEY+"wjdymcwpp", args, "所选导入的文件[{0}]在所选任务中对应报表名称：[{1}]里无法正确匹配到对应的数据，roportIdSize={2}",null);
		}
		return reportId;
	}
	/**
	 * Removing the same index from all three lists keeps them aligned; each remove(int) shifts
	 * later entries down by one.
	 */
	private void removeByIndex(int index){
		reportIdList.remove(index);
		reportNameList.remove(index);
		excelRepIdList.remove(index);
	}
	
	/**
	 * Appends one entry to the end of all three lists, in the same order as the constructor,
	 * keeping index i aligned across them; no duplicate check is made.
	 */
	public void addCheckMsg(String excelRepId,String reportName, String reportId) {
		this.excelRepIdList.add(excelRepId);
		this.reportNameList.add(reportName);
		this.reportIdList.add(reportId);
	}

	public String getExcelReportName() {
		return excelReportName;
	}

	public String getLastCheckMsg() {
		return lastCheckMsg;
	}
	
	/**
	 * @param source 基准字符串
	 * @param group 比较组
	 * @return 比较组中与基准字符串最接近的字符串
	 */
	public static String getMostSimilar(String source,Collection<String> group){
		// Spring's Assert throws IllegalArgumentException for a null source or a null or empty
		// group, so at least one candidate exists for result.get(0).
		Assert.notNull(source);
		Assert.notEmpty(group);
		
		//第1步：测量相似度
		List<TwoValues<String, Integer>> result=new ArrayList<TwoValues<String,Integer>>(group.size());
		for (String cv : group) {
			result.add(new TwoValues(cv,similar(source,cv)));
		}
		
		//第2步：排序并返回结果
		Collections.sort(result, new Comparator<TwoValues<String, Integer>>(){
		@Override
		public int compare(TwoValues<String, Integer> o1,TwoValues<String, Integer> o2) {
			// Ascending by score, so the lowest, most similar score sorts first; Collections.sort
			// is stable, so among equal scores the candidate met first in group's iteration order
			// wins.
			return o1.getV2().compareTo(o2.getV2());
		}
		});
		
		return result.get(0).getV1();
	}
	
	/**@param source 基准字符串
	 * @param cv 与基准字符串比较的对象
	 * @return source的字符数加上补空格后的cv中未被source字符抵消的字符数，越小越相似
	 */
	private static Integer similar(String source,String cv){
        // Each source character cancels one equal character in the padded cv, and the score is the
        // source length plus what is left of cv. For a fixed source and candidates padded to the
        // same length, every matched character lowers the score by one: "G1401" cancels G, 1 and 4
        // in "G14_2一张表" but all five characters in "G1401一张表长长的名字", so the second scores two
        // lower.
        ArrayList<Character> sourceList = new ArrayList<Character>();
        ArrayList<Character> cvList = new ArrayList<Character>();
        // 为cv补空格
        cv = StringUtil.fillString(cv, MAX_FILE_NAME_LENGTH, ' ');
        for(int i=0;i<source.length();i++){
            sourceList.add(source.charAt(i));
        }
        for(int i=0;i<cv.length();i++){
        	cvList.add(cv.charAt(i));
        }
        // Spaces in source also cancel padding spaces from cv.
        for(Character c:sourceList){
        	if(cvList.contains(c)){
        		// c is a Character, so this calls List.remove(Object) and drops the first equal
        		// character; an int argument would instead remove by position.
        		cvList.remove(c);
        	}
        }
        int ret = sourceList.size()+ cvList.size();
        return ret;
	}
	
	/**
	 * Prints the candidate getMostSimilar picks for "G1401" from four sample names.
	 */
	public static void main(String[] args) {
		System.out.println(getMostSimilar("G1401", ListUtil.makeList(new String[]{"我的名字短", "G1401一张表长长的名字","G14_2一张表","G14_3一张表"})));
	}
}
