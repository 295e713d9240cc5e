/*
 * Maps the rows of jes_cluster_reg to ClusterNode and finds or removes them by SERVER_NAME.
 * ClusterService.register first deletes its own row and then inserts it, so a restart replaces the
 * row instead of adding a second one. LoginFilter compares a caller's address with the INNER_IP of
 * each row returned by getAll.
 */
package jes.subsystem.dao;

import java.util.List;

import jes.pub.entity.ClusterNode;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * The registry of the cluster's nodes (table jes_cluster_reg): each node registers itself at start.
 */
public interface ClusterRegMapper {

	/**
	 * Rows come back sorted by SERVER_NAME, so ClusterService.listServerName returns the names in
	 * that order. START_TIME is not selected.
	 */
	@Select("select SERVER_NAME, INNER_IP, PORT, STATUS, WEB_APP_NAME from jes_cluster_reg order by SERVER_NAME")
	List<ClusterNode> getAll();

	/**
	 * Null when no row has this server name.
	 */
	@Select("select SERVER_NAME, INNER_IP, PORT, STATUS, WEB_APP_NAME from jes_cluster_reg where SERVER_NAME = #{serverName}")
	ClusterNode getByServerName(@Param("serverName") String serverName);

	/**
	 * Returns the number of rows removed, which is 0 when the node was not registered.
	 */
	@Delete("delete from jes_cluster_reg where SERVER_NAME = #{serverName}")
	int deleteByServerName(@Param("serverName") String serverName);

	/**
	 * Every column is bound as a string, STATUS and START_TIME included; ClusterService passes
	 * "RUNNING" and DateUtil.getNowTime().
	 */
	@Insert("insert into jes_cluster_reg (SERVER_NAME, INNER_IP, PORT, STATUS, WEB_APP_NAME, START_TIME)"
			+ " values (#{serverName}, #{innerIp}, #{port}, #{status}, #{webAppName}, #{startTime})")
	int insert(@Param("serverName") String serverName, @Param("innerIp") String innerIp, @Param("port") String port,
			@Param("status") String status, @Param("webAppName") String webAppName, @Param("startTime") String startTime);
}
