/*
 * Runs a list of callables on one shared fixed-size pool and gathers their results in the order
 * they complete, not the order they were submitted.
 */
package jes.beehive.batch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class BatchContainerExecutor {
	private static final Logger logger = Logger.getLogger(BatchContainerExecutor.class);
	
	/**
	 * Pool size is twice the processor count, e.g. 4 processors give 8 threads; both fields are
	 * static, so every instance and call shares the same pool.
	 */
	private static int threadNum = Runtime.getRuntime().availableProcessors() * 2;
	private static ExecutorService pool = Executors.newFixedThreadPool(threadNum);
	
	public List<Object> execute(List<Callable<Object>> taskList){
		int taskSize = taskList.size();
		List<Object> results = new ArrayList<Object>(taskSize);
		
		CompletionService<Object> concurrentExecutor = new ExecutorCompletionService<Object>(pool);
		for(int i=0;i<taskSize;i++){
			concurrentExecutor.submit(taskList.get(i));
		}
		
		// take blocks until the next task finishes; a task that threw is logged and left out, so
		// results can be shorter than taskList. On interrupt the flag is restored and the loop
		// stops, returning partial results while the rest keep running on the pool.
		for(int i=0;i<taskSize;i++){
			try {
				results.add(concurrentExecutor.take().get());
			} catch (InterruptedException e) {
				logger.error("",e);
				Thread.currentThread().interrupt();
				break;
			} catch (ExecutionException e) {
				logger.error("",e);
			}
		}
		
		return results;
	}
}
