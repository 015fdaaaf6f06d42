/*
 * Implements the service side of the IExternalService binder interface: a client calls hello to
 * agree on a protocol version and register its callback, then calls invoke to run named functions
 * held by a FunctionStore. The service can push events back to that client through postEvent.
 * Instances come only from the nested Builder, because the constructor is private. The Builder
 * starts two HandlerThreads and builds a resolver that maps each InvokingThread value to a Handler
 * for the main looper or one of the workers, and the FunctionStore receives that resolver. hello
 * stores the callback, the chosen version and the extra parameters that postEvent and the getters
 * read later, and dispose tears down the store and the threads and clears that state.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.ExecutionException;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalService;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalServiceClientCallback;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.InvokingThread;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Caller;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Disposable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloRequest;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloResult;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.InvokeResult;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Bind用IExternalServiceスタブ
 */
public final class ExternalServiceStub extends IExternalService.Stub implements Disposable {
    /**
     * Log tag shared by every log call in this class.
     */
    public static final String TAG = "ExternalService.v1";

    /**
     * Inclusive range of protocol versions this service accepts; hello intersects it with the
     * client's range and reports it back in HelloResult.
     */
    public static final int SUPPORTED_PROTOCOL_VERSION_MIN = 1;
    public static final int SUPPORTED_PROTOCOL_VERSION_MAX = 1;

    /**
     * 利用中のプロトコルバージョン情報
     */
    private int mUsingProtocolVersion = 0;
    /**
     * clientから提供されるhelloパラメータ
     */
    private JSONArray mHelloParams = new JSONArray();
    /**
     * サービス名
     */
    private String mServiceName = "ExternalService";
    /**
     * コンテキスト
     */
    private final Context mContext;

    /**
     * クライアントコールバック通知用 Binder
     */
    private IExternalServiceClientCallback mClientCallback;

    /**
     * FunctionStore
     */
    private FunctionStore mFunctionStore;

    /**
     * Maps an InvokingThread to the Handler for that thread; it is set in build and also given to
     * the FunctionStore, so both use the same threads.
     */
    private InvokingThreadResolver mThreadResolver;

    /**
     * Looper threads started in build and quit in dispose; the getters below hand out their
     * loopers.
     */
    private HandlerThread mMainWorkerHandlerThread;
    private HandlerThread mSubWorkerHandlerThread;

    /**
     * Optional listener run at the end of every hello; the companion field picks its thread and
     * defaults to Worker, which the resolver maps to the main worker thread.
     */
    private OnHandshakingListener mOnHandshakingListener;
    private InvokingThread        mOnHandshakingListenerThread = InvokingThread.Worker;

    /**
     * コンストラクタ
     * @param context context
     */
    private ExternalServiceStub(Context context) {
        // Only the context is set here; threads, resolver and FunctionStore are filled in by
        // Builder.build, so the stub cannot serve calls before build returns it.
        this.mContext = context;

    }

    @Override
    public void dispose() {
        Log.i(TAG, "disposing");

        // functionStore
        try {
            // Disposal of the store is passed to Caller.call with the Handler chosen for the
            // handshaking listener's thread; an exception is logged and swallowed so that the
            // worker threads below are still quit.
            Caller.call(
                    mThreadResolver.getInvokingThreadHandler(mOnHandshakingListenerThread),
                    () -> {
                        Log.d(TAG, "disposing - functionStore");
                        mFunctionStore.dispose();
                        return null;
            });
        } catch (Exception e) {
            Log.e(TAG, "disposing failed(functionStore)", e);
        }

        // worker
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // quitSafely exists only from API 18 (JELLY_BEAN_MR2) and lets messages that are
            // already due finish first, while quit on older versions drops all pending messages.
            mSubWorkerHandlerThread.quitSafely();
        } else {
            mSubWorkerHandlerThread.quit();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mMainWorkerHandlerThread.quitSafely();
        } else {
            mMainWorkerHandlerThread.quit();
        }


        // protocol情報
        mUsingProtocolVersion = 0;

        // stub
        mClientCallback = null;

        // After this point getUsingProtocolVersion returns 0 and postEvent returns false until a
        // new hello arrives.
        Log.d(TAG, "Stub : disposing OK");
    }

    /**
     * コンテキストを取得します。
     * @return 指定されたコンテキスト
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * FunctionStoreを取得します。
     * @return FunctionStoreインスタンス.
     */
    public FunctionStore getFunctionStore() {
        return mFunctionStore;
    }

    /**
     * メインワーカースレッドのLooperを取得します。
     * @return 指定されたワーカースレッドのLooper
     */
    public Looper getWorkerThreadLooper() {
        // Work posted to this looper runs on the same thread the resolver returns for
        // InvokingThread.Worker.
        return mMainWorkerHandlerThread.getLooper();
    }

    /**
     * サブワーカースレッドのLooperを取得します。
     * @return 指定されたワーカースレッドのLooper
     */
    public Looper getSubWorkerThreadLooper() {
        return mSubWorkerHandlerThread.getLooper();
    }

    /**
     * Helloでのネゴシエーションにより利用されるプロトコルバージョンを取得します。
     * @return プロトコルバージョン、clientとのプロトコルバージョンが一致しなかった場合は0が返される
     */
    public int getUsingProtocolVersion() {
        // The value is 0 before any hello, after a hello whose ranges did not overlap, and after
        // dispose.
        return mUsingProtocolVersion;
    }

    /**
     * Helloでclientから指定されたパラメータをJSONで取得します。
     * @return clientから指定されたパラメータのJSONオブジェクト.
     */
    public JSONArray getHelloParams() {
        // The array stays empty until a hello brings non-empty extraJSON, and a later hello
        // without extraJSON keeps the previous value.
        return mHelloParams;
    }

    /**
     * 接続済みclientに対してイベントを送信します。
     * @param eventInfo イベント情報
     * @return 送信に失敗した場合、false(clientへの接続が存在しなかった場合等)
     */
    public boolean postEvent(EventInfo eventInfo) {
        // The field is read once into a local, so a dispose that nulls it between the check and
        // the call cannot cause a NullPointerException.
        IExternalServiceClientCallback clientCallback = mClientCallback;
        if (clientCallback == null) return false;
        try {
            clientCallback.postEvent(eventInfo);
            return true;
        } catch (RemoteException e) {
            // A RemoteException from the client callback is reported as false instead of being
            // thrown.
            Log.i(TAG, "postEvent is failed : " + e.toString());
            return false;
        }
    }


    /**
     * Externalサービスへの接続要求が行われたことを通知します。
     * @param clientCallback    client側のコールバック
     * @param helloRequest      要求内容
     * @param helloResult       要求に対する結果
     * @throws RemoteException  onHandshakingリスナーの呼び出しに失敗した場合。
     */
    @Override
    public void hello(IExternalServiceClientCallback clientCallback,
                      HelloRequest helloRequest,
                      HelloResult helloResult) throws RemoteException {
        Log.i(TAG, "ClientHello : Received from " + helloRequest.clientName);
        Log.d (TAG,
               String.format("- min=%d, max=%d",
                                  helloRequest.minClientProtocolVersion,
                                  helloRequest.maxClientProtocolVersion));

        // find the highest version that can be used by both sides
        // if no, "usingVersion" should be 0.
        int usingVersion = 0;
        // The highest version both sides support is chosen. For example, service 1..1 and client
        // 1..3 give usingMin = max(1,1) = 1 and usingMax = min(1,3) = 1, so version 1 is used;
        // client 2..3 gives usingMin 2 > usingMax 1, so the version stays 0.
        int usingMin = Math.max(SUPPORTED_PROTOCOL_VERSION_MIN, helloRequest.minClientProtocolVersion);
        int usingMax = Math.min(SUPPORTED_PROTOCOL_VERSION_MAX, helloRequest.maxClientProtocolVersion);
        if (usingMin <= usingMax)
            usingVersion = usingMax;

        Log.d(TAG, String.format("- using protocol version=%d", usingVersion));

        // format a return value
        helloResult.serviceName = mServiceName;
        // The service range is returned alongside the chosen version, so a client that gets 0 can
        // see which versions the service supports.
        helloResult.minServiceProtocolVersion = SUPPORTED_PROTOCOL_VERSION_MIN;
        helloResult.maxServiceProtocolVersion = SUPPORTED_PROTOCOL_VERSION_MAX;
        helloResult.usingProtocolVersion = usingVersion;

        // save a configuration value.
        mUsingProtocolVersion = usingVersion;
        // The callback is stored even when no version matched, and each hello replaces the
        // callback from any earlier client.
        mClientCallback = clientCallback;

        // A null or empty extraJSON leaves mHelloParams unchanged. Malformed JSON throws a
        // RuntimeException, but the version and callback saved above stay in place.
        if (helloRequest.extraJSON != null && ! helloRequest.extraJSON.isEmpty()) {
            try {
                mHelloParams = new JSONArray(helloRequest.extraJSON);
            } catch (JSONException e) {
                throw new RuntimeException("invalid hello request parameter JSON format.");
            }
        }

        // onHandshaking listener
        if (mOnHandshakingListener != null) {
            try {
                // A listener failure is logged and turned into a RemoteException for the calling
                // client; the state saved earlier in this method is not rolled back.
                Caller.call(
                        mThreadResolver.getInvokingThreadHandler(mOnHandshakingListenerThread),
                        () -> {
                    Log.d(TAG, "- onHandshaking");
                    mOnHandshakingListener.onHandshaking();
                    return null;
                });
            } catch (Exception e) {
                Log.e(TAG, "- onHandshaking call failed", e);
                throw new RemoteException("onHandshaking call failed.");
            }
        }
    }

    /**
     * サービスの提供する機能を呼び出します。
     * @param functionName 呼び出す機能名称
     * @param parameters   パラメータを指定したJSON配列の文字列
     * @return 呼び出し結果
     */
    @Override
    public InvokeResult invoke(String functionName, String parameters) {
        // A null function name is rejected before the parameters are parsed.
        if (functionName == null)
            throw new RuntimeException("invalid function name.");

        Log.i(TAG, "invoke : " + functionName);
        Log.d(TAG, parameters);

        JSONArray params;
        try {
            // The parameters must parse as a JSON array; otherwise the call throws instead of
            // returning an InvokeResult.
            params = new JSONArray(parameters);
        } catch (JSONException e) {
            throw new RuntimeException("invalid parameter JSON format.");
        }


        InvokeResult result;
        if (mFunctionStore != null) {
            try {
                String resultJSON = mFunctionStore.invoke(functionName, params);
                Log.d(TAG, "- invoke OK");
                result = new InvokeResult(resultJSON);
            } catch (ExecutionException e) {
                Log.e(TAG, "- invoke failed", e);
                result = new InvokeResult(e.getCause());
            } catch (Exception e) {
                Log.e(TAG, "- invoke failed", e);
                result = new InvokeResult(e);
            }
        } else {
            // The store is null only on a stub that build never finished; the failure is returned
            // in the result rather than thrown.
            Log.e(TAG, "- invoke failed : function is not defined");
            result = new InvokeResult(new RuntimeException("function '" + functionName + "' is not defined."));
        }

        return result;
    }


    /**
     * ExternalServiceStubインスタンスを生成するためのビルダー。
     */
    public static final class Builder {
        /**
         * The Builder writes every setter straight into this one stub, and build returns that same
         * object.
         */
        private ExternalServiceStub instance;

        public Builder(Context context) {
            instance = new ExternalServiceStub(context);
        }

        public Builder setServiceName(String serviceName) {
            instance.mServiceName = serviceName;
            return this;
        }

        /**
         * クライアント接続時のイベントリスナーを指定します。
         * リスナーはWorkerスレッドで呼び出されます。
         * @param onHandshakingListener クライアント接続時のイベントリスナー
         * @return このビルダー
         */
        public Builder setOnHandshakingListener(
                OnHandshakingListener onHandshakingListener) {
            // This form leaves the listener thread at its default, Worker.
            instance.mOnHandshakingListener = onHandshakingListener;
            return this;
        }

        /**
         * クライアント接続時のイベントリスナーを指定します。
         * @param onHandshakingListener クライアント接続時のイベントリスナー
         * @param invokingThread        リスナー通知スレッド
         * @return このビルダー
         */
        public Builder setOnHandshakingListener(
                OnHandshakingListener onHandshakingListener,
                InvokingThread invokingThread) {
            instance.mOnHandshakingListener = onHandshakingListener;
            instance.mOnHandshakingListenerThread = invokingThread;
            return this;
        }

        /**
         * Each thread is started before its looper is read, because HandlerThread.getLooper
         * returns null for a thread that has not started and otherwise waits until the looper
         * exists.
         */
        public ExternalServiceStub build()  {
            {
                instance.mMainWorkerHandlerThread = new HandlerThread("FunctionStore : main worker thread");
                instance.mMainWorkerHandlerThread.start();
            }

            {
                instance.mSubWorkerHandlerThread = new HandlerThread("FunctionStore : sub worker thread");
                instance.mSubWorkerHandlerThread.start();
            }

            // The three Handlers are created once, so the resolver below always returns the same
            // Handler instances.
            Handler mainThreadHandler = new Handler(instance.mContext.getMainLooper());
            Handler mainWorkerHandler = new Handler(instance.mMainWorkerHandlerThread.getLooper());
            Handler subWorkerHandler  = new Handler(instance.mSubWorkerHandlerThread.getLooper());


            // Main maps to the context's main looper, Worker to the main worker thread and
            // SubWorker to the sub worker thread; any other value throws IllegalArgumentException.
            instance.mThreadResolver = (t) ->
            {
                switch(t)
                {
                    case Main:
                        return mainThreadHandler;
                    case Worker:
                        return mainWorkerHandler;
                    case SubWorker:
                        return subWorkerHandler;
                    default:
                        throw new IllegalArgumentException("不正なデフォルトスレッド指定です");
                }
            };

            // The store gets the same resolver, so registered functions and the handshaking
            // listener run on the same three threads.
            instance.mFunctionStore = new FunctionStore(
                    instance.mContext,
                    instance.mThreadResolver);
            return instance;
        }
    }
}
