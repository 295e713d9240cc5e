/*
 * MyBatis mapper over beehive_tt_banks, the banks assigned to a task template (SS_ID plus
 * TASK_TEMPLATE_ID), each with four owner columns and INNER_LAST_OFFSET. Reads return bank ids,
 * full rows, or a tree that joins each bank to its parent from jes_inst or jes_summary_all.
 * PARENT_INST_ID is filled only when that parent is also a template bank, otherwise it is null.
 * Example: template banks A and B, with B under A and A under R outside the template, yield (A,
 * null) and (B, A). Two dialect variants fill the owner columns from role memberships, and they
 * differ when a role has no holder.
 */
package jes.ioc.daoX.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.TaskTemplateBanks;
import jes.beehive.entity.TaskTemplateBanksKey;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;

public interface TaskTemplateBanksMapperDAO{

	/**
	 * Removes every bank row of the template named by the key's ssId and taskTemplateId. The int
	 * is the number removed, 0 if none.
	 */
	@Delete({
		"delete from beehive_tt_banks",
		"where SS_ID =#{ssId,jdbcType=VARCHAR}",
		"and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}"
	})
	int deleteByPrimary(TaskTemplateBanksKey key);

	/**
	 * 获取任务模版覆盖的机构列表
	 * @param argParam
	 * @return 机构id列表
	 */
	@Select({
		"select BANK_ID from beehive_tt_banks t where SS_ID = #{ssId,jdbcType=VARCHAR}",
		"and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}"
	})
	List<String> queryBankIdsByTaskTemp(Map<String, String> argParam) ;

	/**
	 * Returns full rows for one template through BaseResultMap. There is no ORDER BY, so row order
	 * is whatever the database returns.
	 */
	@Select({
		"select",
		"SS_ID, TASK_TEMPLATE_ID, BANK_ID, INPUT_OWNER, INNER_LAST_OFFSET, REVIEW_OWNER, ",
		"AUDIT_SELF_OWNER, AUDIT_SUP_OWNER, STATUS1, STATUS2",
		"from beehive_tt_banks",
		"where SS_ID = #{ssId,jdbcType=VARCHAR}",
		"and TASK_TEMPLATE_ID = #{taskTemplateId,jdbcType=VARCHAR}"
	})
	@ResultMap("BaseResultMap")
	List<TaskTemplateBanks> queryByTempalteIdAndSsId(@Param("ssId") String ssId,@Param("taskTemplateId") String taskTemplateId);

	/**
	 * 取出任务模板在某个汇总类型下的机构树汇总关系及各机构的责任人
	 * @return 机构、父机构及责任人列表
	 */
	@Select("select distinct i.INST_ID,t2.BANK_ID as PARENT_INST_ID,t1.INNER_LAST_OFFSET,t1.INPUT_OWNER,t1.REVIEW_OWNER,t1.AUDIT_SELF_OWNER,t1.AUDIT_SUP_OWNER from  (select * from jes_summary_all where type_id=#{summaryTypeId,jdbcType=VARCHAR}) i inner join (select * from beehive_tt_banks t where t.ss_id=#{ssId,jdbcType=VARCHAR} and t.task_template_id=#{taskTemplateId,jdbcType=VARCHAR} ) t1 on i.inst_id =t1.bank_id left join (select * from beehive_tt_banks t where t.ss_id=#{ssId,jdbcType=VARCHAR} and t.task_template_id=#{taskTemplateId,jdbcType=VARCHAR} ) t2 on i.parent_inst_id=t2.bank_id order by t2.BANK_ID,i.inst_id")
	List<Map<String,String>> getSummaryInstTreeByTemplate(@Param("ssId") String ssId, @Param("taskTemplateId") String taskTemplateId, @Param("summaryTypeId")String summaryTypeId);


	/**
	 * 取出任务模板机构树中所有的机构及其父机构和责任人
	 * @return 机构、父机构及责任人列表
	 */
	@Select("select distinct i.INST_ID,t2.BANK_ID as PARENT_INST_ID,t1.INNER_LAST_OFFSET,t1.INPUT_OWNER,t1.REVIEW_OWNER,t1.AUDIT_SELF_OWNER,t1.AUDIT_SUP_OWNER from jes_inst i inner join(select * from beehive_tt_banks t where t.ss_id= #{ssId,jdbcType=VARCHAR}  and t.task_template_id=#{taskTemplateId,jdbcType=VARCHAR} ) t1 on i.inst_id =t1.bank_id left join (select * from beehive_tt_banks t where t.ss_id= #{ssId,jdbcType=VARCHAR} and t.task_template_id=#{taskTemplateId,jdbcType=VARCHAR} ) t2 on i.parent_inst_id=t2.bank_id  order by t2.bank_id,i.inst_id")
	List<Map<String,String>> getInstTreeByTemplate(@Param("ssId") String ssId, @Param("taskTemplateId") String taskTemplateId);


	/**
	 * 根据子系统id取出角色id和角色名称
	 * @param ssId
	 * @return 角色列表
	 */
	@Select("select r.ROLE_ID,r.ROLE_NAME from jes_auth_role r where r.SS_ID=#{ssId,jdbcType=VARCHAR}")
	List<Map<String,Object>> getRoleBySsId(@Param("ssId") String ssId);


	/**
	 * 根据录入，复核，审核经办，审核主管的角色id分别设置到责任人中
	 * @param ssId
	 * @param taskTemplateId
	 * TODO 和下面的合并
	 */
	@Select("update beehive_tt_banks   set INPUT_OWNER=( SELECT min(u.USER_ID) from jes_user u INNER JOIN jes_role_member m on  m.ROLE_ID=#{input,jdbcType=VARCHAR} and m.ss_id=#{ssId,jdbcType=VARCHAR} and (( m.MEMBER_TYPE='P'  and m.ROLE_MEMBER=u.user_id) OR( m.MEMBER_TYPE='D'  and m.ROLE_MEMBER=u.DEPART_ID)) WHERE u.INST_ID=beehive_tt_banks.BANK_ID ), REVIEW_OWNER=(SELECT min(u.USER_ID) from jes_user u INNER JOIN jes_role_member m on  m.ROLE_ID=#{review,jdbcType=VARCHAR} and m.ss_id=#{ssId,jdbcType=VARCHAR} and (( m.MEMBER_TYPE='P'  and m.ROLE_MEMBER=u.user_id) OR( m.MEMBER_TYPE='D'  and m.ROLE_MEMBER=u.DEPART_ID)) WHERE u.INST_ID=beehive_tt_banks.BANK_ID ), AUDIT_SELF_OWNER=(SELECT min(u.USER_ID) from jes_user u INNER JOIN jes_role_member m on  m.ROLE_ID=#{auditSelf,jdbcType=VARCHAR} and m.ss_id=#{ssId,jdbcType=VARCHAR} and (( m.MEMBER_TYPE='P'  and m.ROLE_MEMBER=u.user_id) OR( m.MEMBER_TYPE='D'  and m.ROLE_MEMBER=u.DEPART_ID)) WHERE u.INST_ID=beehive_tt_banks.BANK_ID ), AUDIT_SUP_OWNER=(SELECT min(u.USER_ID) from jes_user u INNER JOIN jes_role_member m on  m.ROLE_ID=#{auditSup,jdbcType=VARCHAR} and m.ss_id=#{ssId,jdbcType=VARCHAR} and (( m.MEMBER_TYPE='P'  and m.ROLE_MEMBER=u.user_id) OR( m.MEMBER_TYPE='D'  and m.ROLE_MEMBER=u.DEPART_ID)) WHERE u.INST_ID=beehive_tt_banks.BANK_ID ) where SS_ID=#{ssId,jdbcType=VARCHAR} and TASK_TEMPLATE_ID=#{taskTemplateId,jdbcType=VARCHAR} ")
	List<Map<String,String>> batchSetDutyOfficerForOracel(@Param("ssId") String ssId,@Param("taskTemplateId") String taskTemplateId
			,@Param("input") String input,@Param("review") String review,@Param("auditSelf") String auditSelf,@Param("auditSup") String auditSup);

	/**
	 * Each joined subquery takes, per INST_ID, the smallest USER_ID among users who hold that role
	 * in ssId. A user holds it either directly (MEMBER_TYPE 'P', where ROLE_MEMBER is the user id)
	 * or through their department ('D', where ROLE_MEMBER is DEPART_ID). All four joins are inner
	 * joins, so a bank is updated only when every role has a holder there; otherwise its four
	 * owners stay as they were. The Oracle variant instead sets a column to NULL when its subquery
	 * finds nobody. Example: bank B01 has input holders u07 and u03, review u05, audit self u09,
	 * and no audit sup. Oracle gives u03, u05, u09, NULL; this statement leaves B01 unchanged.
	 */
	@Select("update beehive_tt_banks tb  inner join  (SELECT u.INST_ID, MIN(u.USER_ID) as user_id from jes_user u INNER JOIN jes_role_member m on  m.ROLE_ID=#{input,jdbcType=VARCHAR} and m.ss_id=#{ssId,jdbcType=VARCHAR} and (( m.MEMBER_TYPE='P'  and m.ROLE_MEMBER=u.user_id) OR( m.MEMBER_TYPE='D'  and m.ROLE_MEMBER=u.DEPART_ID)) group by inst_id) i on i.INST_ID=tb.bank_id inner join  (SELECT u.INST_ID, MIN(u.USER_ID) as user_id from jes_user u INNER JOIN jes_role_member m on  m.ROLE_ID=#{review,jdbcType=VARCHAR} and m.ss_id=#{ssId,jdbcType=VARCHAR} and (( m.MEMBER_TYPE='P'  and m.ROLE_MEMBER=u.user_id) OR( m.MEMBER_TYPE='D'  and m.ROLE_MEMBER=u.DEPART_ID)) group by inst_id) r on r.INST_ID=tb.bank_id inner join  (SELECT u.INST_ID, MIN(u.USER_ID) as user_id from jes_user u INNER JOIN jes_role_member m on  m.ROLE_ID=#{auditSelf,jdbcType=VARCHAR} and m.ss_id=#{ssId,jdbcType=VARCHAR} and (( m.MEMBER_TYPE='P'  and m.ROLE_MEMBER=u.user_id) OR( m.MEMBER_TYPE='D'  and m.ROLE_MEMBER=u.DEPART_ID)) group by inst_id) a on a.INST_ID=tb.bank_id inner join  (SELECT u.INST_ID, MIN(u.USER_ID) as user_id from jes_user u INNER JOIN jes_role_member m on  m.ROLE_ID=#{auditSup,jdbcType=VARCHAR} and m.ss_id=#{ssId,jdbcType=VARCHAR} and (( m.MEMBER_TYPE='P'  and m.ROLE_MEMBER=u.user_id) OR( m.MEMBER_TYPE='D'  and m.ROLE_MEMBER=u.DEPART_ID)) group by inst_id) s on s.INST_ID=tb.bank_id set INPUT_OWNER= i.USER_ID, REVIEW_OWNER= r.USER_ID, AUDIT_SELF_OWNER= a.USER_ID, AUDIT_SUP_OWNER= s.USER_ID where tb.SS_ID=#{ssId,jdbcType=VARCHAR} and tb.TASK_TEMPLATE_ID=#{taskTemplateId,jdbcType=VARCHAR}  ")
	List<Map<String,String>> batchSetDutyOfficerForMysql(@Param("ssId") String ssId,@Param("taskTemplateId") String taskTemplateId
			,@Param("input") String input,@Param("review") String review,@Param("auditSelf") String auditSelf,@Param("auditSup") String auditSup);
}
