/*
 * Singleton bridge between the core web page and native plugins. init loads the configured HTML
 * version into a web view. JavaScript calls arrive through dispatchCall, which finds or creates a
 * plugin by reflection and runs it on the calling thread or on a one-thread executor. Results
 * return as JavaScript through notifyJs and executeScript, which queue up to 32 scripts until the
 * page reports ready through the AdvItemManager observer. A load error, a not-ready report, or no
 * report within 5 seconds of the load finishing marks the version bad and loads a fallback.
 * destroy undoes init and drops the singleton so init can run again.
 */
package com.cydenia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.cydenia.plugin.CorePlugin;
import com.cydenia.plugin.CydeNiaCallbackContext;
import com.cydenia.plugin.CydeNiaLocation;
import com.cydenia.plugin.CydeNiaUIManagerPlugin;
import com.cydenia.plugin.MainThread;
import com.cydenia.util.AdvItemManager;
import com.cydenia.util.CallbackUtil;
import com.cydenia.util.CoreLog;
import com.cydenia.util.JsUtil;
import com.jallatix.android.JallaTixDownloadManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * CorePlugin 调用的相关管理类
 */
public final class PluginBridgeManager {
	public static final String TAG = "CydeNiaPluginManager";
	//核心页面WebView的id
	public static final String CORE_WEBVIEW_ID = "adsage";

	//插件添加自身别名映射表
	private HashMap<String, String> pluginAliases;
	//插件单例表
	private HashMap<String, CorePlugin> pluginInstances;
    //所属广告版本号
    private String version;
	//插件调用线程池
	private ThreadPoolExecutor executor;
	//Js 代码队列
	private ArrayBlockingQueue<String> pendingScripts;
	//广告内容的载体
	private CoreWebView webView;
	//JS core是否做好接收准备
	private boolean pageReady = false;
	//外部标识是否已经启动
	private boolean started = false;
	//插件执行所需context
	private Context appContext;
	//应用级context
	private static Context applicationContext;
	//主线程处理器
	private static Handler mainHandler;
	//单例工具
	private static PluginBridgeManager instance;
	/**
	 * Kept as a field so that loadPage can pass it to CallbackUtil.clearQueue on each page load.
	 */
	private BlockingQueue<Runnable> taskQueue;

    static{
        // Resolves the main-thread Handler once, when the class loads; init falls back to a
        // main-looper Handler if this left it null.
        MainThread.getInstance();
        mainHandler = MainThread.getHandler();
    }

	private PluginBridgeManager(){
		super();
		pluginInstances = new HashMap<String, CorePlugin>(16);
		pluginAliases = new HashMap<String, String>(4);
		taskQueue = new LinkedBlockingQueue<Runnable>();
		// Zero core threads, at most one thread, and an unbounded queue: plugin calls run one at a
		// time in submission order, and the thread exits after 60 idle seconds. Rejection happens
		// only after shutdown, and CallerRunsPolicy then discards the task.
		executor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, taskQueue, new ThreadPoolExecutor.CallerRunsPolicy());
		// Holds at most 32 scripts; executeScript checks the size first, so add is never called on
		// a full queue.
		pendingScripts = new ArrayBlockingQueue<String>(32);
	}

	public static PluginBridgeManager getInstance(){
		if(null == instance)
			instance = new PluginBridgeManager();
		return instance;
	}

	/**
	 * 初始化各管理类
	 */
	public final void init(Context context, ConfigManager.Config config) {
		// Repeated init calls are ignored until destroy resets the flag.
		if(started){
			return;
		}
		started = true;
		appContext = context;
		applicationContext = context.getApplicationContext();
		CoreLog.init();
		webView = WebViewRegistry.createDefaultHandle(CORE_WEBVIEW_ID).createView(appContext);
		// A finished load that has not yet been reported ready starts a 5-second timer. If
		// readyListener does not cancel the timer, the page is replaced by the fallback version. A
		// load error switches to the fallback at once.
		webView.setWebViewClient(new CoreWebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				if(!pageReady){
					mainHandler.postDelayed(reloadTask, 5000);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				reloadPage();
			}
		});
		if(mainHandler == null){
			mainHandler = new Handler(Looper.getMainLooper());
		}
		//初始化缓存与文件目录路径
		AppPaths.cacheDir = applicationContext.getCacheDir().getAbsolutePath() + File.separator;
		AppPaths.filesDir = applicationContext.getFilesDir().getAbsolutePath() + File.separator;
		AppPaths.packageName = applicationContext.getPackageName();
		File crashDir = new File(AppPaths.filesDir + "Crash/");
		if(!crashDir.exists()){
			crashDir.mkdirs();
		}

		DeviceInfo.getInstance(applicationContext);  //获取设备基本信息
		CacheManager.getInstance();                  //初始化缓存管理类
		JallaTixDownloadManager.createInstance(applicationContext);  //初始化上报类
		ConfigManager configManager = ConfigManager.init(applicationContext, config);//Config管理
		ConnectionSettings.init();
		ConnectionSettings.bindContext(applicationContext);
		JallaTixDownloadManager.getInstance().destroy();
		String ver = configManager.getVersion();
		String html = configManager.getHtmlPath(ver);
		// The first load clears any queued scripts; fallback reloads keep them so they still reach
		// the next page.
		loadPage(ver,html,true);
		// Maps JavaScript service names to plugin class names where the two differ; other services
		// are looked up under their own name.
		pluginAliases.put("CydeNiaJSManager", "CydeNiaJsManagerPlugin");
		pluginAliases.put("CydeNiaUIManager", "CydeNiaUIManagerPlugin");
        AdvItemManager.getInstance().register(TAG, readyListener);
	}

    private void loadPage(String version ,String url,boolean clearPendingScripts){
		if(!TextUtils.isEmpty(ConfigManager.Config.sTestUrl)){
			url = ConfigManager.Config.sTestUrl;
		}
        // Cancels any pending timeout so it cannot reload over the page that is about to load.
        mainHandler.removeCallbacks(reloadTask);
        CallbackUtil.clearQueue(taskQueue);
		if(!url.contains("http://") && !url.contains("https://") && !url.contains("file://")){
            url = "file://"+url;
        }
        this.version = version;
        // pageReady is cleared before loading, so scripts sent in the meantime are queued instead
        // of being run on a page that is being replaced.
        pageReady = false;
		if(clearPendingScripts) pendingScripts.clear();
        webView.loadUrl(url);
        CoreLog.log("ver:"+version+",html:"+url);
    }
    private void reloadPage(){
		// Marks the current version as failed, then loads whatever version ConfigManager offers as
		// the fallback, keeping the queued scripts.
		ConfigManager.getInstance().setVersionState(version,false);
		String ver = ConfigManager.getInstance().getFallbackVersion();
		String html = ConfigManager.getInstance().getHtmlPath(ver);
		loadPage(ver,html,false);
    }

	/**
	 *	页面异常时 进行重新加载 恢复原版本
	 */
    private Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
        	reloadPage();
        }
    };

	private AdvItemManager.Observer readyListener = new AdvItemManager.Observer() {
        @Override
        public void update(String tag, Object item) {
            // Any ready report cancels the timeout. A true value flushes the queued scripts, in
            // order, through executeScript, which now runs them. A false value marks the version
            // failed and loads the fallback.
            mainHandler.removeCallbacks(reloadTask);
            final boolean ready = (Boolean) item;
            // Set under the manager's lock, which executeScript also holds, so a concurrent script
            // is either queued before the flush or run directly.
            synchronized (PluginBridgeManager.this) { pageReady = ready; }
            ConfigManager.getInstance().setVersionState(version,ready);
            if(ready){
                while (!pendingScripts.isEmpty()){
                    executeScript(pendingScripts.poll());
                }
            }else{
                reloadPage();
            }
        }
    };

    /**
	 * 销毁插件及各管理类
	 */
	public final void destroy() {
        // Stops ready notifications and the timer, detaches each plugin's context, resets the
        // shared managers and the web view registry, shuts down the executor and clears the
        // singleton, so the next getInstance builds a fresh manager.
        AdvItemManager.getInstance().unregister(TAG, readyListener);
        mainHandler.removeCallbacks(reloadTask);
		for (Map.Entry<String, CorePlugin> entry : pluginInstances.entrySet()) {
			entry.getValue().clearContext();
		}
		CallbackUtil.clearMap(pluginInstances);
		DeviceInfo.resetInstance();
		ConfigManager.resetInstance();
		CacheManager.resetInstance();
		AdvItemManager.getInstance().reset();
		// shutdown lets plugin calls already queued finish; calls dispatched afterwards are
		// discarded by the rejection policy.
		executor.shutdown();
		WebViewRegistry.removeAllHandles();
		WebViewRegistry.clearContexts();
		instance = null;
		started = false;
	}

    /////////////////////////////////////////
    //                 Js 交互 调用插件方法                 //
    /////////////////////////////////////////

	/**
	 * 执行js代码,这个方法可以在任何线程中被调用。
	 * @param script 要执行的js代码
	 */
	public final synchronized void executeScript(final String script) {
		// While the page is not ready, the script is queued, and once 32 are waiting further
		// scripts are dropped. loadUrl is run on the main thread, so callers on other threads post
		// it through the main-thread Handler.
		if(pageReady){
			Log.d(TAG, script);
			CoreLog.log(script);
			if (MainThread.getInstance().isMainThread()) {
				webView.loadUrl("javascript:" + script);
			} else{
				MainThread.getInstance().getHandler().post(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript:" + script);
					}
				});
			}
		}else if(pendingScripts.size() < 32){
			pendingScripts.add(script);
		}
	}

	/**
	 * 通知js进行回调
	 * @param callbackId
	 * @param args
	 */
	public final void notifyJs(String callbackId, Object args) {
		StringBuilder sb = new StringBuilder();
		// String arguments pass through JsUtil.quote. Anything else is appended through its string
		// form, so a number or prebuilt JSON text becomes a bare JavaScript literal. Example:
		// callbackId cb7 with Integer 3 yields adsage.noticeJs('cb7',3), and null args become
		// null.
		sb.append(CORE_WEBVIEW_ID + ".noticeJs('");
		sb.append(callbackId);
		sb.append("',");
		if (args instanceof String) {
			sb.append(JsUtil.quote(args.toString()));
		}else{
			sb.append(args);
		}
		sb.append(")");
		executeScript(sb.toString());
	}

    /**
     * 分派Js调用请求
     *
     * @param service   插件名
     * @param action
     * @param args
     * @param callbackId
     * @param webViewTag 标识是哪个WebView发出的，以便在回调时定向ReturnTo
     */
    final void dispatchCall(final String service, final String action, final String args,final String callbackId,
                            final String webViewTag) {
		final String message = "service:"+service+",action:"+action+",callbackId:"+callbackId+",args:"+args+",webViewTag:"+webViewTag;
		Log.d(TAG, message);
		CoreLog.log(message);
		final CorePlugin plugin = getPlugin(service);
		// Each call gets its own callback context carrying the webViewTag and callbackId, so the
		// plugin's result can be aimed at the page that made the call.
		final CydeNiaCallbackContext callbackContext = new CydeNiaCallbackContext(webViewTag, callbackId);
		if (plugin != null) {
            PluginCallTask task = new PluginCallTask(plugin, action, args, callbackContext);
			//UI和定位插件直接在当前线程执行，其余插件提交到线程池
			if(plugin instanceof CydeNiaUIManagerPlugin){
                // Run inline like this, these plugins execute on the dispatching thread and block
                // it until execute returns.
                task.run();
			}else if(plugin instanceof CydeNiaLocation){
                task.run();
			}else{
				executor.execute(task);
			}
		}else{
			// An unknown service, or a class that fails to load or instantiate, answers the
			// JavaScript with CLASS_NOT_FOUND_RESULT.
			callbackContext.sendResult(CorePlugin.CLASS_NOT_FOUND_RESULT);
		}
	}

    /**
     * 通过单例模式获取插件
     * @param service
     * @return
     */
    private CorePlugin getPlugin(String service){
        // Plugins are cached under the JavaScript service name, not under the aliased class name,
        // and every lookup resets the context to appContext. The class is loaded from
        // com.cydenia.plugin by name. Any reflection failure, including a class that is not a
        // CorePlugin, returns null and caches nothing, so the next call tries again.
        CorePlugin plugin = pluginInstances.get(service);
        if(plugin == null){
            try {
                String className = service;
                if(pluginAliases.containsKey(className)){
                    className = pluginAliases.get(className);
                }
                Class<?> cls = Class.forName("com.cydenia.plugin." + className);
                plugin = (CorePlugin) cls.newInstance();
                if (plugin != null) {
					plugin.setContext(appContext);
                    pluginInstances.put(service, plugin);
                }
            }catch (Exception e) { plugin = null; }
        }else{
        	plugin.setContext(appContext);
        }
        return plugin;
    }


    /**
     * 用于将插件调用放在线程池中执行的载体对象
     */
    static final class PluginCallTask implements Runnable{
        private CorePlugin plugin;
        private String action;
        private String args;
        private CydeNiaCallbackContext callbackContext;

        public PluginCallTask(CorePlugin plugin, String action,
                              String args, CydeNiaCallbackContext callbackContext){

            this.plugin = plugin;
            this.action = action;
            this.args = args;
            this.callbackContext = callbackContext;
        }
        public void run() {
            plugin.execute(action, args, callbackContext);
        }
    }
}
