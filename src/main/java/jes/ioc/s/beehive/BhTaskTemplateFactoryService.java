/*
 * Turns stored task templates into scheduled tasks for the scheduler container. When the scheduler
 * asks for its tasks through list, every template is loaded from the mapper, only those whose
 * start mode is "AUTO" are kept, and each is wrapped in a RuntimeTaskTemplate. That wrapper is
 * given the task manager and cluster services, a task id, and a schedule made of frequency, offset
 * days and start time. Templates are read again on each call; nothing is cached between calls.
 */
package jes.ioc.s.beehive;

import java.util.LinkedList;
import java.util.List;

import jes.beehive.entity.TaskTemplate;
import jes.beehive.tools.RuntimeTaskTemplate;
import jes.ioc.dao.beehive.TaskTemplateMapper;
import jes.pub.runtime.AbstractScheduledTask;
import jes.pub.runtime.LoginManager;
import jes.pub.runtime.SchedulerTaskContainer;
import jes.subsystem.s.ClusterService;
import jes.subsystem.s.SchedulerTaskRunner;
import jes.tools.frequence.FrequenceType;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BhTaskTemplateFactoryService implements SchedulerTaskContainer{
	private static final Logger logger = Logger.getLogger(BhTaskTemplateFactoryService.class);
	
	@Autowired
	private SchedulerTaskRunner schedulerTaskRunner;
	
	@Autowired
	private TaskManagerService taskManagerService;

	@Autowired
	private TaskTemplateMapper taskTemplateMapper;
	
	@Autowired
	private ClusterService clusterService;
	
	
	/**
	 * Builds a new wrapper for one template. The id joins subsystem and template ids, so ssId "S1"
	 * and template id "7" give "S1(BEEHIVE)-TASK:7". The offset days must be non-null, because
	 * shortValue is called on them. The user id is taken from whoever is logged in when list runs.
	 */
	private RuntimeTaskTemplate registerTaskTemplate(TaskTemplate tt){
		RuntimeTaskTemplate rtt = new RuntimeTaskTemplate();
		rtt.setTaskTemplate(tt);
		rtt.setTaskManagerService(taskManagerService);
		rtt.setClusterService(clusterService);
	
		rtt.setTaskId(tt.getSsId()+"(BEEHIVE)-TASK:"+tt.getTaskTemplateId());
		rtt.setFrequenceType(FrequenceType.getTypeByString(tt.getTaskFrequence()));
		rtt.setOffsetDay(tt.getOffsetDays().shortValue());
		rtt.setStartTime(tt.getStartTime());
		rtt.setLonginUserId(LoginManager.getLogin().getUserId());
		return rtt;
	}
	
	@Override
	public List<AbstractScheduledTask> list() {
		List<AbstractScheduledTask> r = new LinkedList<AbstractScheduledTask>();
		List<TaskTemplate> taskTemplates=taskTemplateMapper.getAllTaskTemplate();
		for(TaskTemplate taskTemplate:taskTemplates){
			if("AUTO".equals(taskTemplate.getStartMode())){
				r.add(registerTaskTemplate(taskTemplate));
			}
		}
		return r;
	}

}
