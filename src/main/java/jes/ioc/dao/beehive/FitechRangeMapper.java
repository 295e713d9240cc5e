package jes.ioc.dao.beehive;

import java.util.List;

import jes.beehive.entity.FitechRange;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;

/**
 * 范围Mapper
 * 
 *
 */
public interface FitechRangeMapper {

    /**
     * 添加范围
     * 
     * @param record
     */
    @Insert({ "insert into beehive_fitech_range (FR_ID, BANK_ID)",
	    "values (#{frId,jdbcType=VARCHAR}, #{bankId,jdbcType=VARCHAR})" })
    public int insert(FitechRange record);

    /**
     * 按照id删除
     * 
     * @param frId
     * @return
     */
    @Delete({ "delete from beehive_fitech_range where FR_ID = #{frId,jdbcType=VARCHAR}" })
    public int deleteByfrId(String frId);


    /**
     * 按照机构ID删除
     * 
     * @param BankId
     * @return
     */
    @Delete({ "delete from beehive_fitech_range where BANK_ID = #{BankId,jdbcType=VARCHAR}" })
    public int deleteByBankId(String BankId);

    /**
     * 根据范围Id获取机构ID
     * @param frId
     * @return
     */
    @Select("select BANK_ID from beehive_fitech_range  where FR_ID=#{frId,jdbcType=VARCHAR}")
    public List<String> getBankIdsByfrId(String frId);

    /**
     * 添加范围Selective
     * 
     * @param record
     * @return
     */
    int insertSelective(FitechRange record);

}
