package jes.subsystem.s;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import jes.ioc.s.beehive.TaskManagerService;
import jes.pub.entity.ClusterNode;
import jes.subsystem.dao.ClusterRegMapper;
import jes.subsystem.dao.DjobInstanceMapper;
import jes.utils.DateUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * The nodes of the cluster: the rows of the registry (jes_cluster_reg). This node registers itself at start
 * from the settings server.host, server.port and server.webAppName; its server name is host:port. Peers are
 * called through jes.utils.UrlHelper at innerIp:port + webAppName.
 * <p>
 * Distributed jobs: issuedDjob records the job (jes_djob_instance) and runs it on this node in the background.
 * "DEPLORY_TASK_&lt;ssId&gt;" deploys a task: TaskManagerService.deploryTask(dataDate, runningParams).
 */
@Service
public class ClusterService {
	private static final Logger logger = Logger.getLogger(ClusterService.class);

	private static final String RUNNING = "RUNNING";

	@Value("${server.host}")
	private String host;
	@Value("${server.port}")
	private String port;
	@Value("${server.webAppName:}")
	private String webAppName;

	@Autowired
	private ClusterRegMapper clusterRegMapper;
	@Autowired
	private DjobInstanceMapper djobInstanceMapper;
	@Autowired
	private AsynRunner asynRunner;
	@Autowired
	private ApplicationContext applicationContext;

	@PostConstruct
	public void register() {
		ClusterNode me = whoAmI();
		clusterRegMapper.deleteByServerName(me.getServerName());
		clusterRegMapper.insert(me.getServerName(), me.getInnerIp(), me.getPort(), RUNNING, me.getWebAppName(),
				DateUtil.getNowTime());
	}

	@PreDestroy
	public void unregister() {
		clusterRegMapper.deleteByServerName(whoAmI().getServerName());
	}

	/** This node, from the settings. */
	public ClusterNode whoAmI() {
		ClusterNode me = new ClusterNode();
		me.setServerName(host + ":" + port);
		me.setInnerIp(host);
		me.setPort(port);
		me.setWebAppName(webAppName);
		me.setStatus(RUNNING);
		return me;
	}

	/** The registered node, or null. */
	public ClusterNode getClusterNode(String serverName) {
		return clusterRegMapper.getByServerName(serverName);
	}

	public boolean isMe(ClusterNode me, ClusterNode other) {
		return me.getServerName().equals(other.getServerName());
	}

	/** The server names of the registered nodes (a new list). */
	public List<String> listServerName() {
		List<String> names = new ArrayList<String>();
		for (ClusterNode node : clusterRegMapper.getAll()) {
			names.add(node.getServerName());
		}
		return names;
	}

	/**
	 * Records the job and starts it in the background under a copy of the current login.
	 *
	 * @param runningParams the job's parameters as JSON; its "ssId" is the job's subsystem
	 * @return true once the job is recorded and started
	 */
	public boolean issuedDjob(final String djobId, final String dataDate, final String runningParams) {
		@SuppressWarnings("unchecked")
		Map<String, Object> params = (Map<String, Object>) StringUtil.objectFormJson(runningParams, HashMap.class);
		final String ssId = params == null ? null : (String) params.get("ssId");
		djobInstanceMapper.insert(djobId, dataDate, ssId, runningParams, RUNNING, whoAmI().getServerName(),
				DateUtil.getNowTime());
		asynRunner.run(new Runnable() {
			@Override
			public void run() {
				String status = "ERROR";
				try {
					status = runDjob(djobId, dataDate, runningParams) ? "FINISH" : "ERROR";
				} catch (RuntimeException e) {
					logger.error("分布式作业执行失败:" + djobId + "," + dataDate + "," + runningParams, e);
				} finally {
					djobInstanceMapper.updateStatus(djobId, dataDate, ssId, runningParams, status, DateUtil.getNowTime());
				}
			}
		});
		return true;
	}

	private boolean runDjob(String djobId, String dataDate, String runningParams) {
		if (djobId.startsWith("DEPLORY_TASK_")) {
			return applicationContext.getBean(TaskManagerService.class).deploryTask(dataDate, runningParams);
		}
		throw new IllegalArgumentException("未知的分布式作业:" + djobId);
	}
}
