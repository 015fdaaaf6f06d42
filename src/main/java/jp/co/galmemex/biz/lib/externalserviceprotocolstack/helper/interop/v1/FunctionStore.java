/*
 * Maps function names to annotated public methods of registered objects and calls them by name,
 * with arguments decoded from a JSON array. add scans an object for methods that carry Invocable
 * and stores each one under its bare method name. invoke looks up the name, converts the JSON
 * values to the method's parameter types, and runs the method synchronously on the Worker thread's
 * Handler through Caller. The concurrent map lets add and invoke run on different threads, and
 * dispose empties it.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.InvokingThread;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Caller;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Disposable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 機能名で呼び出せる@Invocableメソッドの登録先
 */
public final class FunctionStore implements Disposable {

    /**
     * 登録された機能(メソッドとその対象オブジェクト)
     */
    private static final class Function {
        /**
         * Instance the method is invoked on; a static method ignores it.
         */
        final Object target;
        final Method method;

        Function(Object target, Method method) {
            this.target = target;
            this.method = method;
        }
    }

    /**
     * Supplies the Worker Handler that each invoke runs on.
     */
    private final InvokingThreadResolver mThreadResolver;
    /**
     * Name-to-function table; a ConcurrentHashMap, so registration and lookup can happen on
     * different threads.
     */
    private final Map<String, Function> mFunctions = new ConcurrentHashMap<>();

    /**
     * コンストラクタ
     * @param context        context(機能セットは各自のcontextを持つため保持しない)
     * @param threadResolver 呼び出しスレッドの解決
     */
    public FunctionStore(Context context, InvokingThreadResolver threadResolver) {
        this.mThreadResolver = threadResolver;
    }

    /**
     * オブジェクトのpublicな@Invocableメソッドを、メソッド名で登録します。
     * @param functions 機能セット
     * @return このFunctionStore
     */
    public FunctionStore add(Object functions) {
        // getMethods lists public methods, including inherited ones, so an annotated public
        // superclass method is registered too, and non-public methods are never seen.
        for (Method method : functions.getClass().getMethods()) {
            if (method.isAnnotationPresent(Invocable.class)) {
                // put replaces any earlier entry with the same name, so the last registration
                // wins, and of two overloads only one survives, in getMethods' unspecified order.
                mFunctions.put(method.getName(), new Function(functions, method));
            }
        }
        // Returns this so that calls to add can be chained.
        return this;
    }

    /**
     * 機能をWorkerスレッドで呼び出します。
     * @param functionName 機能名
     * @param params       パラメータのJSON配列
     * @return 戻り値のJSON文字列(戻り値なしは"null")
     * @throws ExecutionException 機能が例外を投げた場合。causeはその例外
     * @throws Exception          機能が未定義、またはパラメータが合わない場合
     */
    public String invoke(String functionName, JSONArray params) throws Exception {
        // Exact-name lookup; a null functionName throws NullPointerException, because
        // ConcurrentHashMap rejects null keys.
        Function function = mFunctions.get(functionName);
        if (function == null)
            throw new IllegalArgumentException("function '" + functionName + "' is not defined.");

        // Conversion happens on the calling thread, so a count or type mismatch throws before
        // anything is posted to the Worker.
        Object[] args = toArguments(function.method, params);
        // Blocks until the Worker has run the method; if invoke is already on the Worker thread,
        // Caller runs it inline.
        Object result = Caller.call(
                mThreadResolver.getInvokingThreadHandler(InvokingThread.Worker),
                () -> {
                    try {
                        return function.method.invoke(function.target, args);
                    } catch (InvocationTargetException e) {
                        // 機能自身の例外をそのまま呼び出し元へ渡す
                        if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
                        // Any other cause is rethrown as an Error; FutureTask inside Caller wraps
                        // either kind in ExecutionException.
                        throw (Error) e.getCause();
                    }
                });
        // A void method or a null return gives the text null; any other value gives its toString,
        // so a String result comes back as its raw text, without JSON quotes.
        return result == null ? "null" : result.toString();
    }

    private static Object[] toArguments(Method method, JSONArray params) throws JSONException {
        Class<?>[] types = method.getParameterTypes();
        // The array needs exactly one element per parameter: a method taking (int, boolean)
        // accepts [1, true], while [1] throws IllegalArgumentException.
        if (types.length != params.length())
            throw new IllegalArgumentException(String.format("function '%s' takes %d parameters, not %d.",
                    method.getName(), types.length, params.length()));

        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // getInt and getBoolean apply org.json's coercion and throw JSONException when a value
            // cannot be converted; other parameter types receive the JSON value as stored, which
            // Method.invoke rejects with IllegalArgumentException on a type mismatch.
            if (types[i] == int.class) {
                args[i] = params.getInt(i);
            } else if (types[i] == boolean.class) {
                args[i] = params.getBoolean(i);
            } else {
                args[i] = params.get(i);
            }
        }
        return args;
    }

    @Override
    public void dispose() {
        // Drops every registration; after this, invoke of any name fails as undefined until add is
        // called again.
        mFunctions.clear();
    }
}
