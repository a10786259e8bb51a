/*
 * Keeps requests in a list ordered by descending priority and hands them to a worker pool one per
 * drain. The next request is pulled only when a request is submitted or one finishes or fails.
 * Every queued request carries the shared TaskListener, whose callbacks wait 200 ms and then drain
 * again, so the queue only advances while requests keep reporting back. The worker pool has a
 * one-slot queue and up to maxPoolSize threads, and work it rejects goes to a single-thread
 * fallback executor with an unbounded queue. Access to the list goes through one lock object.
 */
package com.cydenia;

import com.cydenia.request.BaseRequest;
import com.cydenia.request.TaskListener;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 任务调度器
 * 管理所有广告流程中的异步任务请求
 * 依次按照优先级执行动作
 * 默认最大线程数为 12
 * 默认最大队列数为 256
 */
public final class PriorityTaskScheduler {
	private ThreadPoolExecutor workerPool, fallbackExecutor;
	private BlockingQueue<Runnable> poolQueue, waitQueue;
	private ArrayList<BaseRequest> pendingTasks;
	private int maxPoolSize;
	private int maxQueueSize;
	private RejectedExecutionHandler rejectionHandler;
	private Object lock;
	private static PriorityTaskScheduler instance;

	public static synchronized PriorityTaskScheduler getInstance(){
		if(null == instance){
			instance = new PriorityTaskScheduler();
		}
		return instance;
	}

	private PriorityTaskScheduler(){
		super();
		maxPoolSize = 12;
		maxQueueSize = 256;
		rejectionHandler = new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable runnable, ThreadPoolExecutor pool) {
				// Rejected work goes to the fallback executor unless the worker pool is shut down,
				// in which case the work is dropped.
				if(!pool.isShutdown())
					fallbackExecutor.execute(runnable);
			}
		};
		pendingTasks = new ArrayList<BaseRequest>(maxQueueSize);
		// The worker pool buffers at most one request; beyond that it adds threads up to
		// maxPoolSize, then rejects further requests to the fallback.
		poolQueue = new ArrayBlockingQueue<Runnable>(1);
		waitQueue = new LinkedBlockingQueue<Runnable>();
		workerPool = new ThreadPoolExecutor(0,maxPoolSize, 60, TimeUnit.SECONDS, poolQueue, rejectionHandler);
		//工作线程池拒绝的任务交由单线程执行器排队处理
		fallbackExecutor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, waitQueue, new ThreadPoolExecutor.CallerRunsPolicy());
		lock = new Object();
	}

	/**
	 * 设置任务队列大小
	 * @param queueSize
	 */
	public boolean setMaxQueueSize(int queueSize){
		// Accepts 3 to 1024 inclusive. A new limit affects only later submissions; requests
		// already queued beyond a lowered limit stay queued.
		if (queueSize > 1024 || queueSize < 3) {
			return false;
		}
		if(maxQueueSize != queueSize){
			maxQueueSize = queueSize;
		}
		return true;
	}

	/**
	 * 设置线程池大小
	 * @param maximumPoolSize
	 */
	public boolean setMaxPoolSize(int maximumPoolSize){
		// Accepts 3 to 20 inclusive. The limit is applied to the worker pool as well, so
		// drainQueue's active-count check and the pool agree.
		if (maximumPoolSize > 20 || maximumPoolSize < 3) {
			return false;
		}
		if(maxPoolSize != maximumPoolSize){
			maxPoolSize = maximumPoolSize;
			workerPool.setMaximumPoolSize(maxPoolSize);
		}
		return true;
	}

	private TaskListener taskListener = new TaskListener() {
		@Override
		public void onTaskFinished() {
			try {
				// The 200 ms pause runs on whichever thread reports the outcome, before the next
				// request is dispatched.
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			drainQueue();
		}

		@Override
		public void onTaskFailed() {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			drainQueue();
		}
	};

	/**
     * 提交任务,根据优先级别进行排队
     * 进入线程池后,任务调度器不能对其做出干预
     * 队列数达到上限后直接返回false
     * @param request
     */
    public boolean submit(BaseRequest request) {
    	boolean submitted = false;
        synchronized (lock) {
        	// Inserts before the first request of strictly lower priority, so equal priorities
        	// keep first-in, first-out order. Example: with queued priorities 5,3,3, a new 3 gives
        	// 5,3,3,3 and a new 4 gives 5,4,3,3.
        	int size = pendingTasks.size();
        	if(size < maxQueueSize){
        		int insertIdx = -1;
        		for(int i=0; i<size; i++){
        			if(pendingTasks.get(i).getPriority() < request.getPriority()){
        				insertIdx = i;
        				break;
        			}
        		}
        		request.setListener(taskListener);
        		if(insertIdx == -1){
        			pendingTasks.add(request);
        		}else{
        			pendingTasks.add(insertIdx, request);
        		}
    			submitted = true;
        	}
		}
    	// A full queue returns false without setting the request's listener. drainQueue takes the
    	// lock itself, so it is called after the block has been left.
    	if(submitted){
  			drainQueue();
    	}
		return submitted;
    }

    /**
     *  如果工作队列中有任务且线程数没有超过最大限制时，开启新任务
     */
    private void drainQueue() {
    	synchronized (lock) {
			// Moves at most one request per call, always the highest-priority one at index 0;
			// getActiveCount is only an approximate count.
			if (pendingTasks.size() > 0 && workerPool.getActiveCount() < maxPoolSize && !workerPool.isShutdown()) {
				BaseRequest request = pendingTasks.remove(0);
				if(request != null)
					workerPool.execute(request);
			}
		}
    }
}
