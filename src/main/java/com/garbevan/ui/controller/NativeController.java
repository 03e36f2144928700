/*
 * Provides the shared dispatch for native UI controllers. A path such as "item" is resolved to a
 * controller class, looking in this package first and then in a plugin package. A request's
 * selector name is then invoked as a public no-argument method by reflection. When no such method
 * exists, the request is forwarded to the server as "/<path>/<selector>". classFromControllerPath
 * must therefore run before performRequest, because it records the path the fallback uses.
 */
package com.garbevan.ui.controller;

import com.garbevan.GarbevanController;
import com.garbevan.api.tasks.NativeRequestTask;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.NativeRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * Abstract class of specific Controller for Garbevan native UI.
 *
 */
public abstract class NativeController {

    /**
     * Static, so it holds the last path given to classFromControllerPath for all instances, not
     * only the one handling the request.
     */
    private static String mGenreName = null;

    /**
     * Set by performRequest before the target method runs. Subclasses read parameters from it and
     * write their response to it.
     */
    protected NativeRequest request;

    public static Class<?> classFromControllerPath(String controllerPath) throws ClassNotFoundException {
    	mGenreName = controllerPath;
    	return Class.forName(nameFromControllerPath(controllerPath));
    }

    public static String nameFromControllerPath(String controllerPath) {
    	String testpath = "";

        try {
            // "item" becomes this package's name followed by ".ItemController"; only the first
            // letter is upper-cased.
            testpath = NativeController.class.getPackage().getName() + "." +
                controllerPath.substring(0,1).toUpperCase() +
                controllerPath.substring(1) + "Controller";
            Class<?> testclass = Class.forName(testpath);
            // The instance is created only to check the class can be built and is then discarded.
            // Failures from this step are printed, and the built name is still returned.
            NativeController controller = (NativeController)testclass.newInstance();
        } catch(ClassNotFoundException notFoundException) {
            // Fall back to a controller provided by a plugin package
            try {
                @SuppressWarnings("rawtypes")
                Class plugin = Class.forName("com.plugin." + controllerPath + "Plugin");
                // getPackage is invoked with a null receiver, so it must be static. Its result is
                // prepended without adding a dot.
                Method method = plugin.getMethod("getPackage");
                String pluginPath =  method.invoke(null) + controllerPath.substring(0,1).toUpperCase() +
                    controllerPath.substring(1) + "Controller";
                Class<?> testclass = Class.forName(pluginPath);
                NativeController controller = (NativeController)testclass.newInstance();
                // testpath is replaced only after the plugin controller is found and instantiated;
                // otherwise the name built above is returned.
                testpath = pluginPath;
            } catch(ClassNotFoundException e) {
                // Every plugin lookup failure prints the original not-found exception rather than
                // its own.
                notFoundException.printStackTrace();
            } catch (IllegalAccessException e) {
                notFoundException.printStackTrace();
            } catch (InstantiationException e) {
                notFoundException.printStackTrace();
            } catch (SecurityException e) {
                notFoundException.printStackTrace();
            } catch (NoSuchMethodException e) {
                notFoundException.printStackTrace();
            } catch (IllegalArgumentException e) {
                notFoundException.printStackTrace();
            } catch (InvocationTargetException e) {
            	notFoundException.printStackTrace();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } 

    	return testpath;
    }

        public void performRequest(NativeRequest aRequest) {
            try {
                // getMethod only finds public methods with no parameters, including inherited
                // ones, so selector "show" calls show().
                Method method = this.getClass().getMethod(aRequest.selectorName);
                // The request is assigned before invoke because the called method reads and writes
                // it.
                request = aRequest;
                method.invoke(this);
            } catch(SecurityException e) {
                PNLog.e("Can not access the method(" + aRequest.selectorName + ")");
            } catch (NoSuchMethodException e) {
                // This path is reached before the assignment above runs, so the request is set
                // here too. For genre "game" and selector "rankings" the call becomes
                // "/game/rankings".
                PNLog.i(LogFilter.WEBUI_REQUEST, "Method(" + aRequest.selectorName + ") is not found."); 
                request = aRequest;
                String methodname = aRequest.selectorName;
                PNLog.i(LogFilter.WEBUI_REQUEST, "Call /" + mGenreName + "/" + methodname);
                asyncRequest("/" + mGenreName + "/" + methodname);
            } catch (IllegalArgumentException e) {
                PNLog.e("Method(" + aRequest.selectorName + ") is not non-parametric method.");
            } catch (IllegalAccessException e) {
				PNLog.e("Can not access the method(" + aRequest.selectorName + ")");
            } catch (InvocationTargetException e) {
				PNLog.e("Method(" + aRequest.selectorName + ") throw exception:" + e.getCause());
				e.getCause().printStackTrace();
            }
		}

        /**
         * Hands the current request to the native request manager as a task for the given path and
         * marks the request as waiting. It stores the task on the request, then runs it with the
         * session and the request parameters as name–value pairs.
         */
        public void asyncRequest(String path) {
            GarbevanController pnController = GarbevanController.getInstance();
            NativeRequestTask task 
        	= pnController.getNativeRequestManager().request(request, path);
            request.waitForServerResponse();
            request.pendingTask = task;

            Map<String, String> paramMap = request.getParams();
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            // The controller-wide session takes precedence, and the request's own session is used
            // only when that is null. When both are null, no session pair is sent.
            String session = GarbevanController.getSessionID();
            if (session == null) {
                session = request.session;
            }
            if (session != null) {
                params.add(new BasicNameValuePair("session", session));
            }
            // Request parameters follow the session pair, so a parameter named "session" would be
            // sent as a second pair.
            for (Map.Entry<String, String> entry:  paramMap.entrySet()) {
                params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }

            task.execute(params);
        }

}
